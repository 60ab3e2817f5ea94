/*
 * Holds one report line; net is gross minus vat, so gross 1200 and vat 200 give net 1000.
 */
package com.welriro.nativeapp

import java.time.LocalDate

data class NativeReportEntry(
  val kind: String,
  val reference: String,
  val date: LocalDate,
  val gross: Long,
  val vat: Long,
  val cost: Long,
) { val net: Long get() = Math.subtractExact(gross, vat) }
