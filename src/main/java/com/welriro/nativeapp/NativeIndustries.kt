/*
 * Holds the ordered list of industry choices and turns typed or label-form industry text into
 * stored keys. normalize uses its own hard-coded aliases rather than reading the list.
 */
package com.welriro.nativeapp

import java.util.Locale

internal object NativeIndustries {
    /**
     * The key retail appears twice, so a key alone cannot tell Supermarket from Retail shop.
     */
    val options = listOf(
        NativeOption("retail", "Supermarket"),
        NativeOption("retail", "Retail shop"),
        NativeOption("retail_trade", "Trade counter"),
        NativeOption("restaurant", "Restaurant / takeaway"),
        NativeOption("hospitality", "Hotel / guesthouse"),
        NativeOption("salon", "Salon / beauty"),
        NativeOption("automotive", "Automotive workshop"),
        NativeOption("repair", "Repairs"),
        NativeOption("hardware", "Hardware store"),
        NativeOption("wholesale", "Wholesale"),
        NativeOption("butchery", "Butchery"),
        NativeOption("liquor", "Liquor store"),
        NativeOption("trades", "Trade services / contractors"),
        NativeOption("construction", "Construction"),
        NativeOption("manufacturing", "Manufacturing"),
        NativeOption("agriculture", "Agriculture"),
        NativeOption("logistics", "Logistics"),
        NativeOption("petrol", "Fuel / forecourt"),
        NativeOption("carwash", "Car wash"),
        NativeOption("property", "Property management"),
        NativeOption("rentals", "Equipment / vehicle rentals"),
        NativeOption("events", "Events"),
        NativeOption("fitness", "Fitness / memberships"),
        NativeOption("professional", "Professional / legal services"),
        NativeOption("freelancer", "Freelancer"),
        NativeOption("education", "Education"),
        NativeOption("healthcare", "Healthcare administration"),
        NativeOption("funeral", "Funeral services"),
        NativeOption("nonprofit", "Nonprofit"),
        NativeOption("other", "Other business"),
    )

    /**
     * Trims and lowercases with Locale.ROOT so the device locale cannot change the result, then
     * maps known labels and aliases to keys. Anything else is returned trimmed and lowercased, so
     * an existing key passes through. For example " Hotel " becomes "hospitality", "trade" becomes
     * "retail_trade", and "Logistics" becomes "logistics".
     */
    fun normalize(value: String): String = when (
        val raw = value.trim().lowercase(Locale.ROOT)
    ) {
        "supermarket" -> "retail"
        "retail shop" -> "retail"
        "trade", "trade counter" -> "retail_trade"
        "restaurant / takeaway" -> "restaurant"
        "hotel / guesthouse", "hotel", "guesthouse" -> "hospitality"
        else -> raw
    }
}
