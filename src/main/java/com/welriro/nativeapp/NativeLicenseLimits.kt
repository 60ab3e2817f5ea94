/*
 * Maps a plan name to fixed limits on products, staff, branches and tills; "mini", "medium" and
 * "large" get their own values, and any other string falls back to Solo.
 */
package com.welriro.nativeapp

data class NativeLicenseLimits(
    val activeProducts: Int?,
    val staff: Int?,
    val branches: Int,
    val tills: Int,
    val plan: String,
) {
    companion object {
        val Solo = NativeLicenseLimits(50, 0, 1, 1, "solo")
        fun forPlan(plan: String): NativeLicenseLimits = when (plan) {
            "mini" -> NativeLicenseLimits(5000, 2, 1, 2, plan)
            "medium" -> NativeLicenseLimits(null, 20, 1, 5, plan)
            "large" -> NativeLicenseLimits(null, null, 2, 10, plan)
            else -> Solo
        }
    }
}
