/*
 * Fills a store that has an active session with fictional practice data for a chosen industry.
 * seed takes the session's branch and adds a second branch, then creates one staff account for
 * each non-owner role, with access to both branches. For each branch in turn it selects that
 * branch and saves two inventory items, a customer, a supplier and three services. For restaurants
 * it also maps each item into the restaurant configuration. It finishes by selecting the first
 * branch again.
 */
package com.welriro.nativeapp

import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

internal object NativeSampleData {
    const val PROFILE_PREFIX = "SAMPLE-"
    const val PASSWORD = "IVB-Sample-Only-2026!"
    /**
     * distinctBy keeps the first option for each value.
     */
    val industries: List<NativeOption> = NativeIndustries.options.distinctBy { it.value }
    /**
     * Restaurants get eight roles, and every other industry gets three.
     */
    fun roles(industry: String) = listOf("owner", "manager", "cashier") +
        if (industry == "restaurant") listOf("waiter", "kitchen", "bartender", "head_chef", "driver")
        else emptyList()

    fun seed(store: NativeStore, industry: String) {
        // The !! throws if there is no session. The first branch is the session's current one.
        val first = store.session()!!.getString("branch_id")
        val second = store.createBranch("Sample second branch").getString("id")
        // Owner is left out, so accounts are created as sample_manager, sample_cashier and so on.
        // All of them share PASSWORD and both branch ids.
        roles(industry).filter { it != "owner" }.forEach { role ->
            store.createStaff("sample_$role", PASSWORD.toCharArray(), role, listOf(first, second))
        }
        listOf(first, second).forEach { branch ->
            store.selectBranch(branch)
            // This collects what saveRecord returns, so that the restaurant step can read each
            // item's "id".
            val products = JSONArray()
            listOf(
                Triple("SAMPLE-001", if (industry == "restaurant") "Sample meal" else "Sample product", 2_500L),
                Triple("SAMPLE-002", if (industry == "restaurant") "Sample drink" else "Sample accessory", 1_500L)
            ).forEach { (sku, name, price) ->
                products.put(store.saveRecord("inventory_items", JSONObject().put("name", name)
                    .put("sku", sku).put("barcode", sku).put("price_cents", price)
                    .put("cost_cents", price / 2).put("stock_quantity", "20")
                    .put("unit", "each").put("tax_code", "STANDARD")))
            }
            store.saveRecord("customers", JSONObject().put("name", "Sample customer — fictional")
                .put("email", "customer@example.invalid")
                .put("notes", "Practice data only; no real person or payment."))
            store.saveRecord("suppliers", JSONObject().put("name", "Sample supplier — fictional")
                .put("email", "supplier@example.invalid")
                .put("notes", "Practice data only."))
            listOf(
                Triple("NIGHT", "Sample overnight stay", "FEE"),
                Triple("LABOUR", "Sample labour", "LABOUR"),
                Triple("DELIVERY", "Sample delivery", "DELIVERY")
            ).forEach { (code, name, kind) ->
                store.saveService(JSONObject().put("name", name).put("code", code)
                    .put("price_cents", if (code == "NIGHT") 100_000 else 5_000).put("kind", kind)
                    .put("pricing", "FIXED").put("tax_code", "STANDARD"))
            }
            if (industry == "restaurant") {
                val restaurant = NativeLocalRestaurant(store)
                for (index in 0 until products.length()) {
                    // The snapshot is read again on each pass, so the second configure call builds
                    // on the configuration left by the first.
                    val snapshot = restaurant.read("snapshot", JSONArray()) as JSONObject
                    // The first item is mapped as Meals at KITCHEN, the second as Drinks at BAR,
                    // and both are placed on tables 1 and 2.
                    val mapping = JSONObject().put("tables", JSONArray().put("1").put("2"))
                        .put("item_id", products.getJSONObject(index).getString("id"))
                        .put("category", if (index == 0) "Meals" else "Drinks")
                        .put("station", if (index == 0) "KITCHEN" else "BAR")
                        .put("enabled", true).put("groups", JSONArray())
                    restaurant.call(
                        UUID.randomUUID().toString(), "nativeCommand",
                        JSONArray().put("configure").put(
                            JSONArray().put(mapping)
                        ).put(NativeRestaurantProtocol.configuration(snapshot))
                    )
                }
            }
        }
        // The loop leaves the second branch selected, so the first branch is selected again here.
        store.selectBranch(first)
    }
}
