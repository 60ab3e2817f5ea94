/*
 * Carries a failure message plus an optional numeric status, defaulting to 0.
 */
package com.welriro.nativeapp

class NativeCloudFailure(message: String, val status: Int = 0) : IllegalStateException(message)
