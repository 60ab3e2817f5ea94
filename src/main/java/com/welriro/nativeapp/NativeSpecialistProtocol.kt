/*
 * Checks workspace descriptors and workspace lists from the shop host against the device's pairing
 * and signed-in actor, and builds scope keys and command arrays for it. Both validate and
 * validateLocal pass their inputs to validateDescriptor, and validateLocal first works out from
 * the local client whether protected workspaces may be shown. Each check throws
 * IllegalArgumentException, while JSONException from missing keys is rewrapped only in validate
 * and validateList. On success, the same JSONObject or JSONArray that was passed in is returned.
 */
package com.welriro.nativeapp

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** Validates native specialist workspace descriptors and builds command payloads for the shop host. */
object NativeSpecialistProtocol {
  /**
   * A descriptor must carry exactly this string in adapterVersion, or validateDescriptor rejects
   * it.
   */
  const val ADAPTER_VERSION = "2026.10.23-1"

  fun validate(
    value: JSONObject,
    id: String,
    pairing: JSONObject,
    actor: JSONObject,
  ): JSONObject = try {
    // privateLocalAccess is fixed to false here, so any descriptor with sensitive set to true
    // fails on this path.
    validateDescriptor(
      value = value,
      id = id,
      pairing = pairing,
      actor = actor,
      privateLocalAccess = false,
    )
  } catch (error: JSONException) {
    throw IllegalArgumentException(
      "The host returned an incomplete workspace. Refresh its records.",
      error,
    )
  }

  internal fun validateLocal(
    value: JSONObject,
    id: String,
    client: NativeLocalBusinessClient,
  ): JSONObject {
    // The result is discarded; the call only runs before the vault and session reads below.
    client.status()
    // All four conditions must hold. A non-sensitive descriptor gets false here, which does no
    // harm because the sensitive check only applies when sensitive is true.
    val privateLocalAccess = value.optBoolean("sensitive") &&
      client.privacyVaultUnlocked() &&
      client.session()?.optString("role") == "owner" &&
      value.optString("privacyMode") == "LOCAL_ENCRYPTED"
    return validateDescriptor(
      value = value,
      id = id,
      pairing = client.pairing(),
      actor = client.session() ?: error("Sign in again"),
      privateLocalAccess = privateLocalAccess,
    )
  }

  /**
   * If an optional key is absent or JSON null, this returns "". A present value that is not a
   * String, such as 5, throws. The length cap applies either way, and only required text must be
   * non-blank, so a description of "   " passes but a title of "   " fails.
   */
  private fun JSONObject.boundedText(key: String, max: Int, required: Boolean = true): String {
    val raw = opt(key)
    if (!required && (raw == null || raw == JSONObject.NULL)) return ""
    val text = raw as? String
      ?: throw IllegalArgumentException("Invalid workspace $key.")
    require(text.length <= max && (!required || text.isNotBlank())) {
      "Invalid workspace $key."
    }
    return text
  }

  /**
   * The depth count starts at 0 for the value passed in, so containers nested seven levels below
   * it fail. Strings are capped at 10,000 chars, numbers must be finite (NaN is rejected), arrays
   * may hold up to 10,000 items, and objects up to 1,000 keys.
   */
  private fun Any?.safeValue(depth: Int = 0) {
    require(depth <= 6) { "Workspace data is nested too deeply." }
    when (this) {
      null, JSONObject.NULL -> Unit
      is String -> require(length <= 10_000)
      is Boolean -> Unit
      is Number -> require(toDouble().isFinite())
      is JSONArray -> {
        require(length() <= 10_000)
        for (index in 0 until length()) get(index).safeValue(depth + 1)
      }
      is JSONObject -> {
        require(length() <= 1_000)
        keys().forEach { key -> get(key).safeValue(depth + 1) }
      }
      else -> throw IllegalArgumentException("Unsupported workspace value.")
    }
  }

  private fun validateDescriptor(
    value: JSONObject,
    id: String,
    pairing: JSONObject,
    actor: JSONObject,
    privateLocalAccess: Boolean,
  ): JSONObject {
    value.boundedText("title", 300)
    value.boundedText("description", 4_000, required = false)
    // opt returns the raw value, so the string "true" fails this check; only a real JSON boolean
    // passes.
    require(value.opt("canWrite") is Boolean) {
      "Workspace write permissions are unavailable."
    }
    // optInt yields 0 when schemaVersion is missing, so a missing version fails as well.
    require(value.optInt("schemaVersion") == 1 &&
      value.optString("adapterVersion") == ADAPTER_VERSION &&
      value.optString("kind") == "ivb.native.specialist") {
      "Update the shop host with the native Android descriptor adapter before using this workspace."
    }
    // The id must be 1 to 80 chars: a lowercase letter, then lowercase letters, digits or
    // underscores. For example, "sales_2" passes but "Sales" fails.
    require(value.getString("id") == id &&
      Regex("[a-z][a-z0-9_]{0,79}").matches(id)) { "The host returned another workspace." }
    require(!value.optBoolean("sensitive") || privateLocalAccess) {
      "This protected workspace requires an unlocked local Privacy Vault or the private host workstation."
    }
    // The revision is only range-checked here; it is not kept.
    value.getLong("revision").also { require(it >= 0) { "Invalid workspace revision." } }
    val context = value.getJSONObject("context")
    val tenant = context.getJSONObject("tenant")
    val descriptorActor = context.getJSONObject("actor")
    require(tenant.getString("tenant_id") == pairing.getString("tenant_id")) {
      "The workspace belongs to another business."
    }
    // If the top-level branch_id is blank, the device's branch_id is used instead; scope applies
    // the same fallback.
    val pairedBranch = pairing.optString("branch_id")
      .ifBlank { pairing.optJSONObject("device")?.optString("branch_id").orEmpty() }
    // The workspace must name a branch; a blank or "*" paired branch accepts any of them.
    require(tenant.optString("branch_id").isNotBlank() &&
      (pairedBranch.isBlank() || pairedBranch == "*" || tenant.getString("branch_id") == pairedBranch)) {
      "The workspace belongs to another branch."
    }
    // Usernames are compared ignoring case, while roles must match exactly. If neither side has a
    // role, both read as "" and the check passes.
    descriptorActor.getString("username")
      .equals(actor.getString("username"), ignoreCase = true).also {
        require(it) { "The shop login changed. Sign in again." }
      }
    require(descriptorActor.optString("role") == actor.optString("role")) {
      "Shop permissions changed. Sign in again and refresh."
    }
    // Any of these keys being present fails the check, whatever its value.
    require(!value.has("state") && !context.has("inventory") && !context.has("users")) {
      "The host did not return a projected native view."
    }
    val actions = value.getJSONArray("actions")
    require(actions.length() <= 80)
    val actionIds = mutableSetOf<String>()
    for (index in 0 until actions.length()) {
      val action = actions.getJSONObject(index)
      val actionId = action.getString("id")
      action.boundedText("label", 300)
      // add returns false for a repeated id, so a second action with the id "save" fails here.
      require(Regex("[a-z][a-z0-9_]{0,79}").matches(actionId) && actionIds.add(actionId)) {
        "Invalid or duplicated workspace action."
      }
      val fields = action.getJSONArray("fields")
      require(fields.length() <= 80)
      for (fieldIndex in 0 until fields.length()) {
        val field = fields.getJSONObject(fieldIndex)
        field.boundedText("key", 80)
        field.boundedText("label", 300)
        field.boundedText("help", 4_000, required = false)
        if (field.has("options")) {
          val options = field.getJSONArray("options")
          require(options.length() <= 10_000)
          for (optionIndex in 0 until options.length()) {
            // An object option needs String value and label entries, which may be empty. A bare
            // string option is capped at 2,000 chars, and any other type throws.
            when (val option = options.get(optionIndex)) {
              is JSONObject -> {
                option.boundedText("value", 500, required = false).also {
                  require(option.opt("value") is String)
                }
                option.boundedText("label", 2_000, required = false).also {
                  require(option.opt("label") is String)
                }
              }
              is String -> require(option.length <= 2_000)
              else -> throw IllegalArgumentException("Failed requirement.")
            }
          }
        }
        // min, max and step may be strings or numbers that parse as decimals, such as "0.5" or 3.
        // Only step also accepts "any", and an explicit null is skipped.
        listOf("min", "max", "step").forEach { key ->
          if (field.has(key) && !field.isNull(key)) {
            val raw = field.get(key)
            require(raw is String || raw is Number)
            require((key == "step" && raw.toString() == "any") ||
              raw.toString().toBigDecimalOrNull() != null)
          }
        }
        if (field.has("maxLength")) {
          field.getInt("maxLength").also {
            require(it in 0..100_000)
          }
        }
        if (field.has("defaultValue")) {
          field.get("defaultValue").safeValue()
        }
      }
      // This second pass checks the parsed NativeField list. Its key pattern also allows uppercase
      // letters, and parsed keys and option values must each be distinct.
      val parsedFields = NativeCatalogue.parseFields(fields)
      require(parsedFields.size <= 80 &&
        parsedFields.map(NativeField::key).distinct().size == parsedFields.size)
      parsedFields.forEach { field ->
        require("""[a-zA-Z][a-zA-Z0-9_]{0,79}""".toRegex().matches(field.key) &&
          field.key !in setOf("constructor", "prototype", "__proto__"))
        require(field.type in setOf(
          "text", "textarea", "select", "number", "checkbox", "date",
          "time", "datetime-local", "email", "tel", "url",
        )) { "This field needs a newer native control." }
        require(!field.dynamicOptions && !field.dynamicDefault) {
          "Refresh the workspace; the host has not resolved its current choices."
        }
        require(field.options.size <= 10_000 &&
          field.options.map(NativeOption::value).distinct().size == field.options.size) {
          "Ambiguous workspace choices."
        }
      }
    }
    // Rows are only checked with safeValue; their keys are not compared with the declared column
    // keys.
    val tables = value.getJSONArray("tables")
    require(tables.length() <= 40)
    for (index in 0 until tables.length()) {
      val table = tables.getJSONObject(index)
      table.boundedText("title", 300)
      val rows = table.getJSONArray("rows")
      val columns = table.getJSONArray("columns")
      require(rows.length() <= 500 && columns.length() <= 80)
      val columnKeys = mutableSetOf<String>()
      for (columnIndex in 0 until columns.length()) {
        val column = columns.getJSONObject(columnIndex)
        val key = column.boundedText("key", 80)
        require(Regex("[a-zA-Z][a-zA-Z0-9_]{0,79}").matches(key) && columnKeys.add(key))
        column.boundedText("label", 300)
      }
      for (rowIndex in 0 until rows.length()) rows.getJSONObject(rowIndex).safeValue()
    }
    // notes is optional, but when present, every entry must be a String of at most 4,000 chars.
    if (value.has("notes")) {
      val notes = value.getJSONArray("notes")
      require(notes.length() <= 200)
      for (index in 0 until notes.length()) {
        require(notes.get(index) is String && notes.getString(index).length <= 4_000)
      }
    }
    return value
  }

  /**
   * This builds a JSON array string of endpoint, authority, epoch, tenant, branch, username and
   * role. optString turns a missing entry into "", so a pairing with no epoch puts "" in the third
   * slot. A missing username throws JSONException, which is not wrapped here.
   */
  fun scope(pairing: JSONObject?, actor: JSONObject?): String {
    val p = requireNotNull(pairing) { "Pair with a shop first." }
    val a = requireNotNull(actor) { "Sign in to the paired shop first." }
    return JSONArray()
      .put(p.optString("endpoint"))
      .put(p.optString("authority_id"))
      .put(p.optString("epoch"))
      .put(p.optString("tenant_id"))
      .put(p.optString("branch_id").ifBlank { p.optJSONObject("device")?.optString("branch_id").orEmpty() })
      .put(a.getString("username"))
      .put(a.optString("role"))
      .toString()
  }

  /**
   * Up to 200 items are allowed, and each id follows the descriptor id pattern and must be unique.
   * A non-object entry raises JSONException, which is rewrapped below.
   */
  fun validateList(items: JSONArray): JSONArray {
    try {
      require(items.length() <= 200)
      val ids = mutableSetOf<String>()
      for (index in 0 until items.length()) {
        val item = items.getJSONObject(index)
        val id = item.boundedText("id", 80)
        require(Regex("[a-z][a-z0-9_]{0,79}").matches(id) && ids.add(id))
        item.boundedText("title", 300)
        item.boundedText("description", 4_000, required = false)
      }
      return items
    } catch (error: JSONException) {
      throw IllegalArgumentException("The host returned an incomplete workspace list.", error)
    }
  }

  fun command(
    module: String,
    action: String,
    input: JSONObject,
    operationId: String,
    revision: Long,
  ): JSONArray {
    // operationId must be 16 to 100 chars of uppercase letters, digits, underscores or hyphens.
    // For example, "ABCD1234EFGH5678" passes, while a lowercase id fails. input is not inspected.
    require(Regex("[a-z][a-z0-9_]{0,79}").matches(module) &&
      Regex("[a-z][a-z0-9_]{0,79}").matches(action) &&
      Regex("[A-Z0-9_-]{16,100}").matches(operationId) && revision >= 0)
    // The order is fixed: module, action, input, operationId, revision.
    return JSONArray().put(module).put(action).put(input).put(operationId).put(revision)
  }
}
