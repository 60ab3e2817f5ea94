/*
 * Carries the outcomes of calls to the shop host. LanFailure keeps the HTTP status and whether the
 * text came from the host, so only a host-written 4xx counts as a definite refusal: for example,
 * 409 from the host gives true, while 503, or a 404 without host text, gives false.
 * LanUncertainException names an operation whose fate must be looked up first.
 */
package com.welriro.nativeapp

/**
 * status is the HTTP status, or 0 when there is none. hostMessage is true when message is the
 * host's own error text.
 */
class LanFailure(message: String, val status: Int = 0, val hostMessage: Boolean = false) : IllegalStateException(message) {
    /**
     * Only a 4xx refusal written by the host proves the request was not queued.
     */
    fun definitePreEnqueueRefusal(): Boolean = hostMessage && status in 400..499
}

/**
 * The host may have recorded the operation; its saved result must be checked before trying again.
 */
class LanUncertainException(val operationId: String) :
    IllegalStateException("The shop may have recorded operation $operationId. Check its saved result before trying again.")

data class LanLogoutResult(val remoteConfirmed: Boolean, val message: String)
