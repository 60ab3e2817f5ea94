/*
 * A single-method transport seam that sends a token and body and returns the cloud response.
 */
package com.welriro.nativeapp

internal fun interface NativeOrganizationLicenseTransport {
    fun request(token: String, body: ByteArray): NativeCloudResponse
}
