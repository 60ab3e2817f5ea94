/*
 * Holds one report period's lists and totals; the derived amounts use the stored totals, not the
 * lists.
 */
package com.welriro.nativeapp

import java.time.LocalDate

data class NativeReportResult(
  val from: LocalDate,
  val to: LocalDate,
  val zone: String,
  val entries: List<NativeReportEntry>,
  val days: List<NativeReportDay>,
  val products: List<NativeReportProduct>,
  val sales: Long,
  val refunds: Long,
  val vat: Long,
  val cost: Long,
  val businessName: String,
  val businessId: String,
  val branchName: String,
  val branchId: String,
) {
  val received: Long get() = Math.subtractExact(sales, refunds)
  val net: Long get() = Math.subtractExact(received, vat)
  /**
   * For example, sales 1000, refunds 100, vat 150 and cost 500 give received 900, net 750 and
   * profit 250.
   */
  val grossProfit: Long get() = Math.subtractExact(net, cost)
  /**
   * Kinds must match exactly, including case, and any other kind falls in neither count.
   */
  val saleCount: Int get() = entries.count { it.kind == "Sale" }
  val refundCount: Int get() = entries.count { it.kind == "Refund" }
}
