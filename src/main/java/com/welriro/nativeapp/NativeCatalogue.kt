/*
 * Holds the app's module catalogue and checks form input against its field definitions. The
 * built-in inventory, customer and supplier modules are defined in code, and further modules come
 * from the bundled "native-modules.json" asset, which modules() parses and appends on every call.
 * parseModules and parseFields turn that JSON into NativeModule, NativeAction and NativeField
 * values. validate then checks one submitted value against one NativeField and returns an error
 * message, or null when the value is accepted.
 */
package com.welriro.nativeapp

import android.content.Context
import java.io.BufferedReader
import java.time.format.DateTimeParseException
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

object NativeCatalogue {
    /**
     * Shorthand for a plain text field whose length limit defaults to 200 characters.
     */
    private fun text(key: String, label: String, required: Boolean = false, max: Int = 200) =
        NativeField(key, label, required = required, maxLength = max)

    /**
     * Returns a new list on each call, so customers and suppliers each get their own field
     * instances with identical definitions.
     */
    private fun contactFields() = listOf(
        text("name", "Name", true),
        NativeField("email", "Email", "email", maxLength = 254),
        NativeField("phone", "Phone", "tel", maxLength = 80),
        text("address", "Address", max = 1000),
        NativeField("notes", "Notes", "textarea", maxLength = 2000),
        NativeField("active", "Active", "checkbox", defaultValue = true),
        NativeField("version", "Record version", "number", readOnly = true)
    )

    /**
     * Built-in modules that name a storage table, such as "inventory_items". Prices are whole
     * cents, while stock quantities use step "any" so fractional amounts like kilograms are
     * allowed.
     */
    val coreTables = listOf(
        NativeModule(
            "inventory", "Products & stock", "Sales and stock", "Local product catalogue with integer-cent pricing and decimal quantities.", "inventory_items",
            listOf(
                text("name", "Product name", true), text("sku", "SKU"), text("barcode", "Barcode"), text("category", "Category"),
                NativeField("price_cents", "Selling price (cents)", "number", true, min = "0", step = "1"),
                NativeField("cost_cents", "Cost (cents)", "number", min = "0", step = "1"),
                NativeField("stock_quantity", "Stock quantity", "number", true, min = "0", step = "any"),
                NativeField("unit", "Unit", "select", true, options = listOf(NativeOption("each", "Each"), NativeOption("kg", "Kilogram"), NativeOption("litre", "Litre"))),
                NativeField("tax_code", "VAT category", "select", true, defaultValue = "STANDARD", options = listOf(NativeOption("STANDARD", "Standard rate"), NativeOption("ZERO", "Zero rated"), NativeOption("EXEMPT", "Exempt"))),
                NativeField("active", "Active", "checkbox", defaultValue = true),
                NativeField("version", "Record version", "number", readOnly = true)
            ),
            routes = listOf("retail_inventory.html"), status = "native_partial"
        ),
        NativeModule("customers", "Customers", "People", "Local customer contact records. Account balances and settlement are separate workflows.", "customers", contactFields(), routes = listOf("retail_customers.html"), status = "native_partial"),
        NativeModule("suppliers", "Suppliers", "People", "Local supplier contact records. Purchase orders and payables are separate workflows.", "suppliers", contactFields(), routes = listOf("retail_suppliers.html"), status = "native_partial")
    )

    /**
     * Reads the asset on every call, with no caching. Core modules come first, so module() finds a
     * core id before any parsed module with the same id.
     */
    fun modules(context: Context): List<NativeModule> {
        val catalogue = context.assets.open("native-modules.json").bufferedReader().use(BufferedReader::readText)
        return coreTables + parseModules(catalogue)
    }
    /**
     * Rebuilds the whole list on every lookup and returns null when no module has the id.
     */
    fun module(context: Context, id: String) = modules(context).firstOrNull { it.id == id }
    fun coverage(context: Context) = JSONObject(context.assets.open("native-coverage.json").bufferedReader().use(BufferedReader::readText))

    /**
     * Throws on a missing or wrong schemaVersion, on a missing required key such as id or title,
     * and on duplicate ids.
     */
    fun parseModules(json: String): List<NativeModule> {
        val document = JSONObject(json)
        require(document.getInt("schemaVersion") == 1) { "Unsupported native catalogue." }
        val array = document.getJSONArray("modules")
        val modules = (0 until array.length()).map { index ->
            val value = array.getJSONObject(index)
            // isNull is also true when the key is missing, so only modules without a "table" key,
            // or with it set to JSON null, are accepted.
            require(value.isNull("table")) { "Specialist metadata cannot authorize direct table writes." }
            val actionArray = value.optJSONArray("actions") ?: JSONArray()
            NativeModule(
                id = value.getString("id"), title = value.getString("title"), group = value.optString("group", "Specialist workspaces"), description = value.optString("description"),
                actions = (0 until actionArray.length()).map { actionIndex ->
                    val action = actionArray.getJSONObject(actionIndex)
                    // Fields and permissions are optional, and a missing array gives an empty
                    // list.
                    NativeAction(action.getString("id"), action.getString("label"), parseFields(action.optJSONArray("fields") ?: JSONArray()), strings(action.optJSONArray("permissions")))
                },
                routes = strings(value.optJSONArray("routes")), sectors = strings(value.optJSONArray("sectors")), status = value.optString("status", "metadata_only"),
                notes = strings(value.optJSONArray("notes")), sensitive = value.optBoolean("sensitive")
            )
        }
        // Compares only the parsed modules with each other. The coreTables ids are added later, in
        // modules().
        require(modules.map(NativeModule::id).distinct().size == modules.size) { "Duplicate native module identity." }
        return modules
    }

    fun parseFields(array: JSONArray): List<NativeField> = (0 until array.length()).map { index ->
        val value = array.getJSONObject(index)
        val optionsJson = value.optJSONArray("options") ?: JSONArray()
        // Uses the "defaultValue" key if it is present and not null, otherwise "default",
        // otherwise null. A non-integer maxLength makes getInt throw.
        NativeField(
            key = value.getString("key"), label = value.getString("label"), type = value.optString("type", "text"), required = value.optBoolean("required"),
            options = (0 until optionsJson.length()).map { optionIndex ->
                val option = optionsJson.get(optionIndex)
                // An option can be an object or a bare value. A bare 5 becomes value "5" with
                // label "5".
                if (option is JSONObject) NativeOption(option.getString("value"), option.getString("label")) else NativeOption(option.toString(), option.toString())
            },
            readOnly = value.optBoolean("readOnly"), min = value.optional("min"), max = value.optional("max"), step = value.optional("step"),
            maxLength = if (value.has("maxLength")) value.getInt("maxLength") else null, help = value.optional("help"),
            defaultValue = when { value.has("defaultValue") && !value.isNull("defaultValue") -> value.get("defaultValue"); value.has("default") && !value.isNull("default") -> value.get("default"); else -> null },
            dynamicOptions = value.optBoolean("dynamicOptions"), dynamicDefault = value.optBoolean("dynamicDefault")
        )
    }
    /**
     * Stores the value as text, so a JSON number 0 becomes "0". A missing key or JSON null gives
     * null.
     */
    private fun JSONObject.optional(key: String) = if (has(key) && !isNull(key)) get(key).toString() else null
    private fun strings(array: JSONArray?) = if (array == null) emptyList() else (0 until array.length()).map(array::getString)

    /**
     * Checks run in a fixed order, and the first failure returns its message.
     */
    fun validate(field: NativeField, value: Any?): String? {
        // Read-only fields, such as the record version, skip every check.
        if (field.readOnly) return null
        // Needs a real Boolean, so the string "true" is rejected.
        if (field.type == "checkbox") return if (value is Boolean) null else "${field.label} must be yes or no."
        // Null and blank input count as empty. All later checks use the trimmed text.
        val text = value?.toString()?.trim().orEmpty()
        if (text.isEmpty()) return if (field.required) "${field.label} is required." else null
        // The limit applies to the trimmed text.
        field.maxLength?.let { if (text.length > it) return "${field.label} is too long (maximum $it)." }
        if (field.type == "select") {
            // Any non-empty value for a dynamic-options field is rejected, because its option list
            // is not held here.
            if (field.dynamicOptions) return "Refresh ${field.label.lowercase(Locale.ROOT)} from the connected host before choosing."
            if (field.options.orEmpty().none { it.value == text }) return "Choose a listed ${field.label.lowercase(Locale.ROOT)}."
        }
        if (field.type == "number") {
            // Rejects leading zeros, a plus sign, exponents and a trailing dot. For example, "007"
            // and "1." fail, while "-0.50" passes.
            if (!Regex("-?(?:0|[1-9][0-9]*)(?:\\.[0-9]+)?").matches(text)) return "${field.label} must be a decimal number."
            val number = try { java.math.BigDecimal(text) } catch (_: NumberFormatException) { return "${field.label} is invalid." }
            field.min?.let { if (number < java.math.BigDecimal(it)) return "${field.label} must be at least $it." }
            field.max?.let { if (number > java.math.BigDecimal(it)) return "${field.label} must be at most $it." }
            // A step of "any", or one that cannot be parsed, turns off the increment check.
            val step = field.step?.takeUnless { it == "any" }?.toBigDecimalOrNull()
            if (step != null && step > java.math.BigDecimal.ZERO) {
                // Increments count from min, or from zero when min is missing. With min 0 and step
                // 1, "2.5" leaves remainder 0.5 and fails. compareTo ignores scale, so "3.00"
                // passes.
                val origin = field.min?.toBigDecimalOrNull() ?: java.math.BigDecimal.ZERO
                val remainder = number.subtract(origin).remainder(step)
                if (remainder.compareTo(java.math.BigDecimal.ZERO) != 0) return "${field.label} must use increments of $step."
            }
        }
        // The date pattern only checks the shape, so day 30 in month 02 passes the regex.
        // LocalDate.parse then throws, and the catch below handles it. A time has no regex and
        // relies on LocalTime.parse alone.
        try {
            when (field.type) {
                "date" -> { if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}").matches(text)) return "Use YYYY-MM-DD for ${field.label}."; java.time.LocalDate.parse(text) }
                "time" -> java.time.LocalTime.parse(text)
                "datetime-local" -> { if (!Regex("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}").matches(text)) return "Use YYYY-MM-DDTHH:MM for ${field.label}."; java.time.LocalDateTime.parse(text) }
                "email" -> if (!Regex("[^\\s@]+@[^\\s@]+\\.[^\\s@]+").matches(text)) return "Enter a valid email address."
            }
        } catch (_: DateTimeParseException) {
            // Turns any date or time parse failure into a single user-facing message.
            return "${field.label} is not a valid calendar date or time."
        }
        // Types without checks of their own, such as text and textarea, pass once the length and
        // required checks succeed.
        return null
    }
}
