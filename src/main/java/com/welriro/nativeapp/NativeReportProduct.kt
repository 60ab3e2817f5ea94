/*
 * Holds per-product totals, with sold and returned quantities as BigDecimal and the received
 * amount as Long.
 */
package com.welriro.nativeapp

import java.math.BigDecimal

data class NativeReportProduct(
  val name: String,
  val sold: BigDecimal,
  val returned: BigDecimal,
  val received: Long,
)
