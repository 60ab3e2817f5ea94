/*
 * Exercises the rules and wire formats behind the camera screen with fixed inputs. It covers
 * address checks and channel templates in NativeCameraRules, digest answers from
 * NativeCameraDigest, DVRIP framing and replies in NativeDvripProtocol, chunk reassembly in
 * NativeDvripFrames, and the RTSP rewriting that NativeRtspReplay applies to a recorded interval.
 */
package com.welriro.nativeapp

import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Instant
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class CameraRulesTest {
    /**
     * Passes only when the work throws IllegalArgumentException; returning normally or throwing
     * any other type fails the assertion.
     */
    private fun refused(work: () -> Unit) = assertTrue(runCatching(work).exceptionOrNull() is IllegalArgumentException)

    @Test
    fun endpointsStayOnThePrivateCameraHost() {
        assertEquals("127.0.0.1", NativeCameraRules.endpoint("http://127.0.0.1:8080/onvif/device_service").host)
        // Refused: user credentials in the URL, a public address, a scheme other than http, a host
        // name instead of a literal private address, and port 0.
        listOf("http://admin:pw@192.168.1.5/onvif", "http://8.8.8.8/onvif", "ftp://192.168.1.5/", "http://camera.local/", "http://192.168.1.5:0/")
            .forEach { refused { NativeCameraRules.endpoint(it) } }
        // Even a private address is refused when it differs from the expectedHost of the device in
        // use, for ONVIF endpoints and RTSP streams alike.
        refused { NativeCameraRules.endpoint("http://192.168.1.6/onvif/media", expectedHost = "192.168.1.5") }
        refused { NativeCameraRules.stream("rtsp://192.168.1.6/live", "192.168.1.5") }
        // A link-local IPv6 host is replaced by fallbackHost, while the port and path are kept.
        assertEquals("http://192.168.1.5:8000/onvif/device_service",
            NativeCameraRules.endpoint("http://[fe80::1]:8000/onvif/device_service", fallbackHost = "192.168.1.5").toString())
        // With the flag true, channel 3 in this template gives stream 02 under channel 3; with the
        // flag false, the next template gives s0 for channel 1.
        assertEquals("rtsp://192.168.1.5:554/Streaming/Channels/302", NativeCameraRules.manual("192.168.1.5", 3, "Hikvision", 554, true))
        assertEquals("rtsp://192.168.1.5:554/unicast/c1/s0/live", NativeCameraRules.manual("192.168.1.5", 1, "Uniview", 554, false))
        // Channel 256 with the DVRIP template becomes target channel 255 with stream Extra1,
        // keeping the given host and port.
        assertEquals(NativeDvripProtocol.Target("192.168.1.5", 34567, 255, "Extra1"),
            NativeDvripProtocol.target(NativeCameraRules.manual("192.168.1.5", 256, "XMEye / iCSee (DVRIP)", 34567, true), "192.168.1.5"))
        // 257 is one past the 1–256 channel range, so it is refused.
        refused { NativeCameraRules.manual("192.168.1.5", 257, "Dahua", 554, true) }
    }

    @Test
    fun digestAnswersFollowRfc7616() {
        val challenge = "Digest realm=\"http-auth@example.org\", qop=\"auth, auth-int\", algorithm=%s, nonce=\"7ypf/xlj9XXwfDPEoM4URrv/xwf94BcCAzFZH4GiTo0v\", opaque=\"FQhe/qaU925kfnzjCev0ciny7QMkPqMAFRtzCUYo5tdS\""
        // The client nonce is passed in fixed so the digest is reproducible, and only the quoted
        // response value is compared.
        fun response(algorithm: String) = NativeCameraDigest.authorization(challenge.format(algorithm), "GET", "/dir/index.html", "Mufasa", "Circle of Life",
            "f2/wE4q74E6zIJEtWaHKaf5wv/H5QzzpXusqGemxURZJ").substringAfter("response=\"").substringBefore('"')
        assertEquals("8ca523f5e9506fed4657c9700eebdbec", response("MD5"))
        assertEquals("753927fa0e85d155564e2e272a28d1802ca10daf4496794697cf8db5856cb6c1", response("SHA-256"))
    }

    @Test
    fun dvripFramingLoginAndMedia() {
        assertEquals("tlJwpbo6", NativeDvripProtocol.sofiaHash(""))
        val command = NativeDvripProtocol.command(1413, 0x0B, 2, JSONObject().put("Name", "OPMonitor"))
        val header = ByteBuffer.wrap(command).order(ByteOrder.LITTLE_ENDIAN)
        // The header reads back 0xFF at byte 0, session 0x0B at 4, sequence 2 at 8, message id
        // 1413 at 14, and at 16 the payload length, which is everything after the 20-byte header.
        assertEquals(listOf(0xFF, 0x0B, 2, 1413, command.size - 20), listOf(command[0].toInt() and 0xff, header.getInt(4), header.getInt(8), header.getShort(14).toInt(), header.getInt(16)))
        assertEquals(listOf<Byte>(0x0A, 0x00), command.takeLast(2))
        // Builds a reply frame in the same layout, with message id 1001 and a payload of the JSON
        // plus its two-byte trailer, and parses it back with read.
        fun reply(session: Int, json: String) = NativeDvripProtocol.read((ByteBuffer.allocate(20).order(ByteOrder.LITTLE_ENDIAN).put(0xff.toByte()).put(ByteArray(3))
            .putInt(session).putInt(0).putShort(0).putShort(1001).putInt(json.length + 2).array() + json.toByteArray() + byteArrayOf(0x0A, 0)).inputStream())
        // This reply is accepted: Ret is 100 and the hex SessionID equals the header session. Each
        // refusal below changes one of these.
        NativeDvripProtocol.acknowledged(reply(0x0B, """{"Ret":100,"SessionID":"0x0000000B"}"""), 1001)
        refused { NativeDvripProtocol.acknowledged(reply(0x0B, """{"Ret":100,"SessionID":"0x0000000C"}"""), 1001) }
        refused { NativeDvripProtocol.acknowledged(reply(0x0B, """{"Ret":203}"""), 1001) }
        // Three start-code units whose first bytes have low five bits 7, 8 and 5, the H.264
        // parameter sets and an IDR slice, which together form one key frame.
        val key = byteArrayOf(0, 0, 0, 1, 0x67, 1, 0, 0, 0, 1, 0x68, 2, 0, 0, 0, 1, 0x65, 3)
        // A 0x1FA chunk that yields no frame, then a 0x1FC key chunk with a 16-byte header whose
        // last field is the key's length, then a 0x1FD chunk with a four-byte length of 6.
        val media = byteArrayOf(0, 0, 1, 0xFA.toByte(), 0, 0, 2, 0, 9, 9) + ByteBuffer.allocate(16).order(ByteOrder.LITTLE_ENDIAN)
            .put(byteArrayOf(0, 0, 1, 0xFC.toByte(), 2, 15)).put(ByteArray(6)).putInt(key.size).array() + key +
            byteArrayOf(0, 0, 1, 0xFD.toByte(), 6, 0, 0, 0, 0, 0, 0, 1, 0x41, 7)
        val frames = NativeDvripFrames()
        // The first push ends 20 bytes in, inside the key chunk's header, so NativeDvripFrames
        // must hold the partial header until the second push completes it.
        val out = frames.push(media.copyOf(20)) + frames.push(media.copyOfRange(20, media.size))
        assertEquals(listOf(true to key.toList(), false to listOf<Byte>(0, 0, 0, 1, 0x41, 7)), out.map { it.keyFrame to it.bytes.toList() })
        // The 0x1FD chunk carries no codec or rate of its own, yet it reports video/avc at 15 fps,
        // taken over from the key chunk before it.
        assertEquals(listOf("video/avc" to 15, "video/avc" to 15), out.map { it.codec to it.fps })
    }

    @Test
    fun replayRewritesNptToTheChosenClockRange() {
        val range = NativeCameraReplayRange(Instant.parse("2026-01-02T10:00:00Z"), Instant.parse("2026-01-02T10:05:00Z"))
        val replay = NativeRtspReplay("192.168.1.5", 554, range)
        fun request(text: String) = String(replay.request(text.toByteArray()))
        fun response(text: String) = String(replay.response(text.toByteArray()))
        request("DESCRIBE rtsp://192.168.1.5/replay/1 RTSP/1.0\r\nCSeq: 2\r\nAccept: application/sdp\r\n\r\n")
        val sdp = "v=0\r\ns=x\r\na=range:npt=now-\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\n"
        val described = response("RTSP/1.0 200 OK\r\nCSeq: 2\r\nContent-Base: rtsp://192.168.1.5:554/replay/1/\r\nContent-Type: application/sdp\r\nContent-Length: ${sdp.length}\r\n\r\n$sdp")
        // The camera's open-ended range in the SDP is replaced by the length of the five-minute
        // interval, 0.000-300.000.
        assertTrue(described, described.endsWith("\r\ns=x\r\na=range:npt=0.000-300.000\r\nm=video 0 RTP/AVP 96\r\na=control:trackID=1\r\n"))
        assertTrue(request("SETUP rtsp://192.168.1.5:554/replay/1/trackID=1 RTSP/1.0\r\nCSeq: 3\r\n\r\n").contains("\r\nRequire: onvif-replay\r\n"))
        response("RTSP/1.0 200 OK\r\nCSeq: 3\r\nSession: 7\r\n\r\n")
        // npt 30 becomes a clock range that starts 30 seconds after the interval's start and ends
        // at its end, with the replay headers added.
        assertTrue(request("PLAY rtsp://192.168.1.5/replay/1/ RTSP/1.0\r\nCSeq: 4\r\nRange: npt=30.000-\r\n\r\n")
            .contains("\r\nRequire: onvif-replay\r\nRange: clock=20260102T100030Z-20260102T100500Z\r\nRate-Control: yes\r\nScale: 1.0\r\nImmediate: yes\r\n"))
        // The camera confirms a clock start 31.5 s in, which is reported back as the npt range
        // that was asked for, 30.000-300.000.
        assertTrue(response("RTSP/1.0 200 OK\r\nCSeq: 4\r\nRange: clock=20260102T100031.5Z-20260102T100500Z\r\nRTP-Info: url=rtsp://192.168.1.5/replay/1/trackID=1;seq=1;rtptime=0\r\n\r\n")
            .contains("\r\nRange: npt=30.000-300.000\r\n"))
        request("PLAY rtsp://192.168.1.5/replay/1/ RTSP/1.0\r\nCSeq: 5\r\nRange: npt=0.000-\r\n\r\n")
        // Media of the confirmed playback that is still arriving after a seek request passes through.
        val frame = byteArrayOf('$'.code.toByte(), 0, 0, 2, 7, 8)
        assertEquals(frame.toList(), replay.input(frame.inputStream()).readBytes().toList())
        // A confirmed clock start that falls before the chosen interval is refused.
        refused { response("RTSP/1.0 200 OK\r\nCSeq: 5\r\nRange: clock=20260102T090000Z-\r\n\r\n") }
        request("PLAY rtsp://192.168.1.5/replay/1/ RTSP/1.0\r\nCSeq: 6\r\nRange: npt=0.000-\r\n\r\n")
        // RTP-Info that names a different host than the replay's is refused.
        refused { response("RTSP/1.0 200 OK\r\nCSeq: 6\r\nRange: clock=20260102T100000Z-\r\nRTP-Info: url=rtsp://192.168.1.9/replay/1;seq=1\r\n\r\n") }
    }
}
