// Stands in for a camera's video encoder: real H.264 (Annex-B, SPS+PPS in every key frame) made by
// jcodec's encoder from a picture drawn from the time it shows, for the stand-in camera's RTSP and
// DVRIP streams.
package standin

import java.nio.ByteBuffer
import java.time.Instant
import org.jcodec.codecs.h264.H264Encoder
import org.jcodec.common.model.ColorSpace
import org.jcodec.common.model.Picture

class StandInVideo(private val width: Int = 160, private val height: Int = 96) {
    private val encoder = H264Encoder.createH264Encoder()

    /** The next access unit (a key frame first) and whether it is a key frame. */
    fun frame(at: Instant): Pair<ByteArray, Boolean> {
        val picture = Picture.create(width, height, ColorSpace.YUV420J)
        // A bright bar whose place follows the clock's tenths of a second on a dark ground.
        val bar = ((at.toEpochMilli() / 100) % (width / 8)).toInt() * 8
        val luma = picture.getPlaneData(0)
        for (y in 0 until height) for (x in 0 until width) luma[y * width + x] = if (x in bar until bar + 8) 100 else -100
        val encoded = encoder.encodeFrame(picture, ByteBuffer.allocate(encoder.estimateBufferSize(picture)))
        val data = encoded.data
        return ByteArray(data.remaining()).also { data.get(it) } to encoded.isKeyFrame
    }

    companion object {
        /** Splits an Annex-B access unit into NAL units without start codes. */
        fun units(frame: ByteArray): List<ByteArray> {
            val starts = ArrayList<IntArray>()
            var index = 0
            while (index + 3 <= frame.size) {
                if (frame[index].toInt() == 0 && frame[index + 1].toInt() == 0 && frame[index + 2].toInt() == 1) {
                    starts += intArrayOf(if (index > 0 && frame[index - 1].toInt() == 0) index - 1 else index, index + 3)
                    index += 3
                } else index++
            }
            return starts.mapIndexed { slot, start -> frame.copyOfRange(start[1], starts.getOrNull(slot + 1)?.get(0) ?: frame.size) }
        }
    }
}
