/*
 * Serves one signed-in local business through NativeBusinessClient, answering reads and commands
 * from NativeStore. The constructor snapshots the session as binding. Every scoped call runs under
 * the store's monitor and rechecks, before and after the work, that profile, branch, user, role
 * and credential version still match. Requests are dispatched by service name to restaurant,
 * specialist or store. close makes later scoped calls fail.
 */
package com.welriro.nativeapp

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

internal class NativeLocalBusinessClient(
    context: Context,
    private val store: NativeStore,
    entitlements: NativeEntitlements = NativeEntitlements.denyAll
) : NativeBusinessClient {
    override val isLocal = true
    /**
     * The session is captured at construction, and construction fails if nobody is signed in.
     */
    private val binding = store.session()
        ?: error("Sign in to a local business first")
    private val restaurant = NativeLocalRestaurant(store)
    val specialist = NativeLocalSpecialistEngine(context, store, entitlements)
    private var closed = false

    /**
     * Fields are compared by their string form, so an Int on one side and a Long of equal value on
     * the other still match.
     */
    private fun checked(): JSONObject {
        check(!closed) { "This workspace has closed" }
        val current = store.session() ?: error("Sign in to this business again")
        for (field in listOf("profile_id", "branch_id", "user_id", "role", "credential_version")) {
            require(current.get(field).toString() == binding.get(field).toString()) {
                "Business, branch or permissions changed. Reopen this workspace"
            }
        }
        return current
    }

    private fun <T> scoped(action: () -> T): T = synchronized(store) {
        checked()
        // The second check runs after action, so a session change during it throws and drops the
        // result, but nothing here reverts what the action already did.
        action().also { checked() }
    }

    /**
     * Returns null rather than throwing when the workspace is closed, signed out or rebound.
     */
    override fun session(): JSONObject? = synchronized(store) { runCatching { checked() }.getOrNull() }
    override fun pairing(): JSONObject = scoped {
        val current = checked()
        val business = store.localBusinessInfo()
        JSONObject()
            .put("mode", "LOCAL_NATIVE")
            .put("endpoint", "local://business")
            .put("authority_id", "local:${current.getString("profile_id")}")
            .put("epoch", current.getLong("credential_version"))
            .put("tenant_id", current.getString("profile_id"))
            .put("branch_id", current.getString("branch_id"))
            .put("business_name", business.getString("business_name"))
    }
    override fun status(): JSONObject = scoped { JSONObject().put("ok", true)
        .put("mode", "LOCAL_NATIVE").put("online_required", false) }
    override fun businessInfo(): JSONObject = scoped { store.localBusinessInfo() }
    /**
     * Inventory, order and payment rows are reshaped row by row through NativeLocalRecordAdapter,
     * and other tables pass through as stored.
     */
    override fun records(table: String): JSONArray = scoped {
        val rows = store.records(table)
        when (table) {
            "inventory_items" -> JSONArray((0 until rows.length()).map {
                NativeLocalRecordAdapter.inventory(rows.getJSONObject(it))
            })
            "orders" -> JSONArray((0 until rows.length()).map {
                NativeLocalRecordAdapter.order(rows.getJSONObject(it))
            })
            "payments" -> JSONArray((0 until rows.length()).map {
                NativeLocalRecordAdapter.payment(rows.getJSONObject(it))
            })
            else -> rows
        }
    }
    fun localReceipt(id: String): JSONObject = scoped {
        store.record("orders", id) ?: error("The saved sale is not in this branch")
    }
    override fun pendingOperations(): JSONArray = scoped { JSONArray() }
    /**
     * Falls back to a not_found reply when the store has no record of the operation.
     */
    override fun queryIntent(operationId: String): JSONObject = scoped {
        store.domainOperation(operationId) ?: JSONObject()
            .put("ok", true)
            .put("state", "not_found")
            .put("operation_id", operationId)
    }
    override fun cancel() {}

    override fun serviceRead(service: String, method: String, params: JSONArray): JSONObject = scoped {
        val result: Any? = when (service) {
            "IVSpecialist" -> when (method) {
                "list" -> {
                    require(params.length() == 0)
                    specialist.list()
                }
                "describe" -> {
                    require(params.length() == 1)
                    specialist.describe(params.getString(0))
                }
                "commandStatus" -> {
                    // Uses the last parameter as the operation id, so the one- and two-argument
                    // forms query the same way.
                    require(params.length() in 1..2)
                    queryIntent(params.getString(params.length() - 1))
                }
                else -> error("Unsupported local workspace view")
            }
            "IVCashup" -> when (method) {
                "shifts" -> store.shifts()
                "expectedCash" -> store.expectedCash(params.getString(0))
                else -> error("Unsupported shift view")
            }
            "IVRestaurant" -> restaurant.read(method, params)
            else -> error("Unsupported local business service")
        }
        JSONObject().put("ok", true).put("state", "done").put("result", result)
    }

    override fun serviceCall(
        operationId: String,
        service: String,
        method: String,
        params: JSONArray
    ): JSONObject = scoped {
        if (service == "IVRestaurant") {
            restaurant.call(operationId, method, params)
        } else {
            check(service == "IVSpecialist") { "Unsupported local business command" }
            // params must hold five items: strings at 0 and 1, an object at 2, the operation id
            // repeated at 3 and a long at 4.
            require(method == "execute" &&
                params.length() == 5 && params.getString(3) == operationId) {
                "Use a reviewed workspace action"
            }
            specialist.execute(
                params.getString(0), params.getString(1), params.getJSONObject(2),
                operationId, params.getLong(4)
            )
        }
    }

    /**
     * The finally clears the caller's array even when the session check or the unlock throws.
     */
    fun unlockPrivacyVault(password: CharArray): JSONObject = try {
        scoped { store.unlockDomainVault(password) }
    } finally {
        password.fill('\u0000')
    }

    fun privacyVaultUnlocked(): Boolean = scoped { store.domainVaultUnlocked() }
    /**
     * This is not scoped, so the vault can still be locked after close or sign-out.
     */
    fun lockPrivacyVault() = synchronized(store) { store.lockDomainVault() }
    /**
     * closed is set last, after which scoped calls throw and session() returns null.
     */
    override fun close() = synchronized(store) {
        specialist.close()
        store.lockDomainVault()
        closed = true
    }
}
