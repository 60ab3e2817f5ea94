/*
 * Adapts the screen's money formatting to a plain function from cents to text.
 */
package com.welriro.nativeapp

internal class MoneyFormat(private val screen: NativeRestaurantScreen) : (Long) -> String {
    override fun invoke(cents: Long) = screen.money(cents)
}
