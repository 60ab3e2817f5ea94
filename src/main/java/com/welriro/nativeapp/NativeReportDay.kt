/*
 * Holds one day's totals; received subtracts refunds from sales and throws ArithmeticException on
 * Long overflow.
 */
package com.welriro.nativeapp

import java.time.LocalDate

data class NativeReportDay(
  val date: LocalDate,
  val sales: Long,
  val refunds: Long,
) { val received: Long get() = Math.subtractExact(sales, refunds) }
