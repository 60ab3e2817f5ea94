/*
 * Orders RestoreEntry values by the prior_return_quantity field of each row, parsed through
 * DomainRules.quantity.
 */
package com.welriro.nativeapp

import java.util.Comparator

internal class PriorReturnComparator<T>: Comparator<T> {
    override fun compare(a: T, b: T) = compareValues(
        DomainRules.quantity((a as RestoreEntry).row.get("prior_return_quantity")),
        DomainRules.quantity((b as RestoreEntry).row.get("prior_return_quantity")),
    )
}
