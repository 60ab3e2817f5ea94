package com.welriro.nativeapp

import android.content.Context
import android.util.AtomicFile
import java.io.ByteArrayOutputStream
import java.io.File
import java.math.BigDecimal
import java.time.Instant
import java.util.Base64
import java.util.Locale
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * The local businesses of this device. Each business is one JSON document shaped like the sync
 * snapshot (profile, branches, users, records, domains). The signed-in business is held in
 * memory; every change copies it, edits the copy, writes the whole copy with AtomicFile and only
 * then swaps it in, so a change is saved completely or not at all.
 *
 * The store object is its own lock. Every member synchronizes on it, and callers may hold it
 * across several calls; JVM monitors are reentrant, so a member may call another.
 */
class NativeStore(context: Context) {
    private val folder = File(context.applicationContext.filesDir, "native-business-v1").also {
        check(it.isDirectory || it.mkdirs())
    }
    // Summaries of every business on the device, so profiles() never loads whole businesses.
    private val registry = AtomicFile(File(folder, "profiles.json"))

    // The signed-in business, user and branch. All three are null when nobody is signed in.
    private var business: JSONObject? = null
    private var userId: String? = null
    private var branchId: String? = null
    // In memory only, so a restart always locks the vault again.
    private var vaultUnlocked = false

    /**
     * What a workspace command may change besides its own state. Every change lands in the same
     * commit as the command, or not at all.
     */
    interface DomainEffects {
        fun product(itemId: String): JSONObject
        fun business(): JSONObject
        fun cashSale(command: JSONObject): JSONObject
        fun produce(inputs: JSONArray, itemId: String, quantity: BigDecimal, operationId: String): JSONObject
        fun specialistSale(handoff: JSONObject, review: JSONObject, tenderedCents: Long): JSONObject
        fun specialistInvoice(handoff: JSONObject, review: JSONObject, customerId: String): JSONObject
    }

    private fun JSONArray.objects(): List<JSONObject> = (0 until length()).map { getJSONObject(it) }
    private fun JSONArray.strings(): List<String> = (0 until length()).map { getString(it) }
    /**
     * A deep copy through the text form, so nothing handed out can change the stored document.
     */
    private fun JSONObject.copy() = JSONObject(toString())
    private fun now() = Instant.now().toString()
    private fun newId() = UUID.randomUUID().toString()


    private fun file(profileId: String): AtomicFile {
        // Real ids are lowercase UUIDs and samples add the SAMPLE- prefix, so an id can never
        // name a path outside the folder.
        require(Regex("(?:${NativeSampleData.PROFILE_PREFIX})?[a-f0-9]{8}(?:-[a-f0-9]{4}){3}-[a-f0-9]{12}").matches(profileId)) {
            "This local business is not on this device"
        }
        return AtomicFile(File(folder, "business-$profileId.json"))
    }

    private fun read(file: AtomicFile): String? {
        if (!file.present) return null
        return file.openRead().use { stream ->
            val output = ByteArrayOutputStream()
            val block = ByteArray(65_536)
            while (true) {
                val read = stream.read(block)
                if (read < 0) break
                require(output.size() + read <= MAX_DOCUMENT) { "Local business storage is too large" }
                output.write(block, 0, read)
            }
            String(output.toByteArray(), Charsets.UTF_8)
        }
    }

    private fun write(file: AtomicFile, text: String) {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // The limit keeps every business within the size a snapshot may have.
        require(bytes.size <= MAX_DOCUMENT) { "This business has reached the local storage limit" }
        file.replace(bytes)
    }

    private fun registryRows(): List<JSONObject> = read(registry)?.let { JSONArray(it).objects() }.orEmpty()

    private fun register(doc: JSONObject) {
        val profile = doc.getJSONObject("profile")
        val summary = JSONObject().put("id", profile.getString("id")).put("name", profile.getString("name"))
            .put("industry", profile.getString("industry")).put("sample", profile.optBoolean("sample"))
        val rows = registryRows().filter { it.getString("id") != summary.getString("id") } + summary
        write(registry, JSONArray(rows).toString())
    }

    /**
     * Writes a changed copy of a business, then swaps it in when it is the signed-in one. The
     * caller's copy becomes the stored document, so it must not be changed afterwards.
     */
    private fun commit(next: JSONObject) {
        require(next.getJSONArray("records").length() <= MAX_RECORDS) { "This business has reached the local record limit" }
        val id = next.getJSONObject("profile").getString("id")
        write(file(id), next.toString())
        if (business?.getJSONObject("profile")?.getString("id") == id) business = next
    }


    private fun doc(): JSONObject = business ?: error("Sign in to a local business first")

    private fun users(doc: JSONObject) = doc.getJSONArray("users").objects()

    private fun branchRows(doc: JSONObject) = doc.getJSONArray("branches").objects()

    /**
     * Only branches that still exist count, whatever the login row lists.
     */
    private fun assigned(doc: JSONObject, user: JSONObject): List<JSONObject> {
        val ids = user.getJSONArray("branch_ids").strings().toSet()
        return branchRows(doc).filter { it.getString("id") in ids }
    }

    private fun rows(doc: JSONObject, type: String, branch: String): List<JSONObject> =
        doc.getJSONArray("records").objects()
            .filter { it.getString("type") == type }
            .map { it.getJSONObject("data") }
            .filter { it.getString("branch_id") == branch }

    private fun find(doc: JSONObject, type: String, id: String, branch: String): JSONObject? =
        rows(doc, type, branch).singleOrNull { it.getString("id") == id }

    private fun insert(doc: JSONObject, type: String, row: JSONObject) {
        doc.getJSONArray("records").put(JSONObject().put("type", type).put("data", row))
    }

    private fun domain(doc: JSONObject, branch: String, module: String): JSONObject? =
        doc.getJSONArray("domains").objects().singleOrNull {
            it.getString("branch_id") == branch && it.getString("module") == module
        }

    /**
     * A workspace is private when the caller says so, when it was ever saved as private, or when
     * it is the legal trust workspace.
     */
    private fun isPrivate(module: String, sensitive: Boolean, domain: JSONObject?) =
        sensitive || domain?.optBoolean("sensitive") == true || module == "legal_trust"

    private fun requireVault(session: JSONObject) {
        require(session.getString("role") == "owner" && vaultUnlocked) {
            "Unlock the Privacy Vault with the owner password to open these private records"
        }
    }

    /**
     * An operation id may be used once in the whole business: by one workspace command or by one
     * saved record.
     */
    private fun operationUsed(doc: JSONObject, operationId: String): Boolean =
        doc.getJSONArray("domains").objects().any { domain ->
            domain.getJSONArray("receipts").objects().any { it.getString("operation_id") == operationId }
        } || doc.getJSONArray("records").objects().any {
            it.getJSONObject("data").optString("operation_id") == operationId
        }

    private fun info(doc: JSONObject, branch: String): JSONObject {
        val profile = doc.getJSONObject("profile")
        return JSONObject()
            .put("tenant_id", profile.getString("id"))
            .put("branch_id", branch)
            .put("business_name", profile.getString("name"))
            .put("name", profile.getString("name"))
            .put("industry", profile.getString("industry"))
            .put("country_code", profile.getString("country_code"))
            .put("timezone", profile.getString("timezone"))
            .put("currency", profile.getString("currency"))
            .put("currency_source", "business")
    }


    private fun encode(bytes: ByteArray) = Base64.getEncoder().encodeToString(bytes)

    private fun credential(row: JSONObject) = LoginCredential(
        id = row.getString("id"),
        role = row.getString("role"),
        salt = Base64.getDecoder().decode(row.getString("salt")),
        hash = Base64.getDecoder().decode(row.getString("hash")),
        iterations = row.getInt("iterations"),
        active = row.getBoolean("active"),
        failures = row.getInt("failures"),
        until = row.getLong("until"),
        credentialVersion = row.getLong("credential_version"),
    )

    private fun userRow(credential: LoginCredential, username: String, branchIds: List<String>) = JSONObject()
        .put("id", credential.id)
        .put("username", username)
        .put("role", credential.role)
        .put("branch_ids", JSONArray(branchIds))
        .put("salt", encode(credential.salt))
        .put("hash", encode(credential.hash))
        .put("iterations", credential.iterations)
        .put("active", credential.active)
        .put("failures", credential.failures)
        .put("until", credential.until)
        .put("credential_version", credential.credentialVersion)

    private fun newCredential(id: String, role: String, password: CharArray): LoginCredential {
        DomainRules.validatePassword(password)
        val salt = DomainRules.newSalt()
        val hash = DomainRules.hashPassword(password, salt, DomainRules.PASSWORD_ITERATIONS)
        return LoginCredential(id, role, salt, hash, DomainRules.PASSWORD_ITERATIONS, true, 0, 0L, 1L)
    }

    /**
     * Checks a password and counts failures. From the MAX_FAILURES-th wrong password in a row the
     * login is locked for LOCKOUT_MILLIS, doubling with each further failure up to a day; while
     * locked no password is tried at all. The counters are saved before the answer is given, so
     * restarting the app does not reset them. The caller still owns and clears the password.
     */
    private fun checkPassword(doc: JSONObject, userId: String, password: CharArray) {
        val credential = credential(users(doc).single { it.getString("id") == userId })
        val clock = System.currentTimeMillis()
        require(credential.active) { "This login is disabled" }
        check(credential.until <= clock) {
            "Too many wrong passwords. Try again after ${Instant.ofEpochMilli(credential.until)}"
        }
        val matched = DomainRules.matchesPassword(password, credential.salt, credential.hash, credential.iterations)
        val failures = if (matched) 0 else credential.failures + 1
        val until = if (failures >= MAX_FAILURES) {
            clock + minOf(MAX_LOCKOUT_MILLIS, LOCKOUT_MILLIS shl minOf(failures - MAX_FAILURES, 10))
        } else 0L
        if (failures != credential.failures || until != credential.until) {
            val next = doc.copy()
            users(next).single { it.getString("id") == userId }.put("failures", failures).put("until", until)
            commit(next)
        }
        require(matched) { WRONG_LOGIN }
    }

    /**
     * Creates a local business with its first branch and its owner login, then signs the owner
     * in. A sample business gets a SAMPLE- id, which licences and hosted collections refuse.
     */
    fun createBusiness(
        name: String,
        industry: String,
        username: String,
        password: CharArray,
        sample: Boolean = false,
    ): JSONObject = synchronized(this) {
        val businessName = DomainRules.text(name, "Business name", 120, required = true)
        require(NativeIndustries.options.any { it.value == industry }) { "Choose a listed industry" }
        val owner = DomainRules.username(username)
        val credential = newCredential(newId(), "owner", password)
        val id = (if (sample) NativeSampleData.PROFILE_PREFIX else "") + UUID.randomUUID()
        val created = now()
        val branch = JSONObject().put("id", newId()).put("name", "Main branch")
        val doc = JSONObject()
            .put("format", "ivb-native-business")
            .put("schema_version", 2)
            .put("created_at", created)
            .put(
                "profile",
                JSONObject().put("id", id).put("name", businessName).put("industry", industry)
                    .put("country_code", "ZA").put("timezone", "Africa/Johannesburg").put("currency", "ZAR")
                    .put("vat_registered", false).put("sample", sample).put("created_at", created),
            )
            .put("branches", JSONArray().put(branch))
            .put("users", JSONArray().put(userRow(credential, owner, listOf(branch.getString("id")))))
            .put("records", JSONArray())
            .put("domains", JSONArray())
        // The business file is written before the registry, so a listed business always exists.
        write(file(id), doc.toString())
        register(doc)
        vaultUnlocked = false
        business = doc
        userId = credential.id
        branchId = branch.getString("id")
        session()!!
    }

    /**
     * Signs in to a business of this device with the first branch assigned to the login.
     */
    fun signIn(profileId: String, username: String, password: CharArray): JSONObject = synchronized(this) {
        val doc = business?.takeIf { it.getJSONObject("profile").getString("id") == profileId }
            ?: read(file(profileId))?.let(::JSONObject)
            ?: error("This local business is not on this device")
        val name = DomainRules.username(username)
        val user = users(doc).singleOrNull { it.getString("username") == name }
            ?: throw IllegalArgumentException(WRONG_LOGIN)
        checkPassword(doc, user.getString("id"), password)
        // checkPassword may have saved new counters, so the stored copy is read again.
        val current = business?.takeIf { it.getJSONObject("profile").getString("id") == profileId }
            ?: read(file(profileId))?.let(::JSONObject)
            ?: error("This local business is not on this device")
        val branch = assigned(current, user).firstOrNull() ?: error("This login has no branch assigned")
        vaultUnlocked = false
        business = current
        userId = user.getString("id")
        branchId = branch.getString("id")
        session()!!
    }

    fun signOut() {
        synchronized(this) {
            vaultUnlocked = false
            business = null
            userId = null
            branchId = null
        }
    }


    /**
     * A fresh object on every call. Null when nobody is signed in, or when the login was disabled
     * or lost its branch.
     */
    fun session(): JSONObject? = synchronized(this) {
        val doc = business ?: return null
        val user = users(doc).singleOrNull { it.getString("id") == userId } ?: return null
        if (!user.getBoolean("active")) return null
        val branch = assigned(doc, user).singleOrNull { it.getString("id") == branchId } ?: return null
        val profile = doc.getJSONObject("profile")
        JSONObject()
            .put("profile_id", profile.getString("id"))
            .put("branch_id", branch.getString("id"))
            .put("branch_name", branch.getString("name"))
            .put("user_id", user.getString("id"))
            .put("username", user.getString("username"))
            .put("role", user.getString("role"))
            .put("credential_version", user.getLong("credential_version"))
            .put("business_name", profile.getString("name"))
            .put("industry", profile.getString("industry"))
            .put("country_code", profile.getString("country_code"))
            .put("timezone", profile.getString("timezone"))
            .put("currency", profile.getString("currency"))
            .apply { if (profile.optBoolean("sample")) put("sample_mode", true) }
    }

    private fun requireSession(): JSONObject = session() ?: error("Sign in to a local business first")

    fun profiles(): JSONArray = synchronized(this) { JSONArray(registryRows()) }

    fun isSampleProfile(profileId: String): Boolean = profileId.startsWith(NativeSampleData.PROFILE_PREFIX)

    fun requireRealBusiness(action: String) {
        val session = synchronized(this) { requireSession() }
        require(!isSampleProfile(session.getString("profile_id"))) { "$action is unavailable in a sample business." }
    }

    fun localBusinessInfo(): JSONObject = synchronized(this) {
        info(doc(), requireSession().getString("branch_id"))
    }


    fun createBranch(name: String): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "branch")
        val label = DomainRules.text(name, "Branch name", 120, required = true)
        val next = doc().copy()
        val branches = next.getJSONArray("branches")
        require(branches.length() < MAX_BRANCHES) { "A business can have at most $MAX_BRANCHES branches" }
        require(branches.objects().none { it.getString("name").equals(label, ignoreCase = true) }) {
            "A branch with this name already exists"
        }
        val branch = JSONObject().put("id", newId()).put("name", label)
        branches.put(branch)
        // Owners are assigned every branch.
        users(next).filter { it.getString("role") == "owner" }.forEach { it.getJSONArray("branch_ids").put(branch.getString("id")) }
        commit(next)
        branch.copy()
    }

    fun createStaff(username: String, password: CharArray, role: String, branchIds: List<String>): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "staff")
        val name = DomainRules.username(username)
        val staffRole = DomainRules.role(role)
        require(staffRole in DomainRules.staffRoles) { "A staff login cannot be an owner" }
        val current = doc()
        val known = branchRows(current).map { it.getString("id") }.toSet()
        require(branchIds.isNotEmpty() && branchIds.distinct().size == branchIds.size && branchIds.all(known::contains)) {
            "Choose the branches of this business for the login"
        }
        require(users(current).none { it.getString("username") == name }) { "This username is already in use" }
        require(users(current).size < MAX_USERS) { "A business can have at most $MAX_USERS logins" }
        val credential = newCredential(newId(), staffRole, password)
        val next = current.copy()
        next.getJSONArray("users").put(userRow(credential, name, branchIds))
        commit(next)
        JSONObject().put("id", credential.id).put("username", name).put("role", staffRole).put("branch_ids", JSONArray(branchIds))
    }

    fun selectBranch(branchId: String) {
        synchronized(this) {
            val session = requireSession()
            val doc = doc()
            val user = users(doc).single { it.getString("id") == session.getString("user_id") }
            require(assigned(doc, user).any { it.getString("id") == branchId }) { "This branch is not assigned to your login" }
            // A branch change is a session change, so the vault locks like on sign-out.
            if (branchId != this.branchId) vaultUnlocked = false
            this.branchId = branchId
        }
    }

    /**
     * The business's logins, owner included, each with its username and role.
     */
    fun staff(): JSONArray = synchronized(this) {
        DomainRules.requirePermission(requireSession().getString("role"), "staff")
        JSONArray(users(doc()).map { JSONObject().put("username", it.getString("username")).put("role", it.getString("role")) })
    }

    fun branches(): JSONArray = synchronized(this) {
        val session = requireSession()
        val doc = doc()
        val user = users(doc).single { it.getString("id") == session.getString("user_id") }
        JSONArray(assigned(doc, user).map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) })
    }


    fun unlockDomainVault(password: CharArray): JSONObject = synchronized(this) {
        val session = requireSession()
        require(session.getString("role") == "owner") { "Only the owner can unlock the Privacy Vault" }
        checkPassword(doc(), session.getString("user_id"), password)
        vaultUnlocked = true
        JSONObject().put("ok", true)
    }

    fun lockDomainVault() {
        synchronized(this) { vaultUnlocked = false }
    }

    fun domainVaultUnlocked(): Boolean = synchronized(this) { vaultUnlocked && session() != null }


    private fun readable(session: JSONObject, type: String) {
        require(type in DomainRules.readableTypes) { "This record type cannot be read here" }
        DomainRules.requirePermission(
            session.getString("role"),
            if (type in setOf("journal_entries", "stock_movements", "audit_events")) "audit" else "read",
        )
    }

    /**
     * Current-branch rows of one type, newest first.
     */
    fun records(type: String): JSONArray = synchronized(this) {
        val session = requireSession()
        readable(session, type)
        JSONArray(rows(doc(), type, session.getString("branch_id")).asReversed().map { it.copy() })
    }

    fun record(type: String, id: String): JSONObject? = synchronized(this) {
        val session = requireSession()
        readable(session, type)
        find(doc(), type, id, session.getString("branch_id"))?.copy()
    }

    /**
     * Saves a product, customer or supplier of the current branch. A record without id is
     * inserted at version 1; one with id must carry the stored version and is raised by one.
     * Absent fields take the catalogue default.
     */
    fun saveRecord(type: String, record: JSONObject): JSONObject = synchronized(this) {
        val session = requireSession()
        val table = NativeCatalogue.coreTables.singleOrNull { it.table == type }
            ?: throw IllegalArgumentException("This record type cannot be edited here")
        // The core module ids are also the permission names: inventory, customers, suppliers.
        DomainRules.requirePermission(session.getString("role"), table.id)
        val allowed = table.fields.map { it.key }.toSet() + "id"
        require(record.keys().asSequence().all(allowed::contains)) { "Unsupported record fields" }
        val branch = session.getString("branch_id")
        val next = doc().copy()
        val time = now()
        val existing = if (record.has("id")) {
            find(next, type, record.getString("id"), branch) ?: error("This record is not in the current branch")
        } else null
        if (existing != null) {
            require(record.has("version") && DomainRules.positiveVersion(record.get("version")) == existing.getLong("version")) {
                "This record changed. Refresh it before saving"
            }
        }
        val before = existing?.copy()
        val row = existing ?: JSONObject().put("id", newId()).put("profile_id", session.getString("profile_id"))
            .put("branch_id", branch).put("created_at", time)
        table.fields.filter { !it.readOnly }.forEach { field ->
            val raw = if (record.has(field.key) && !record.isNull(field.key)) record.get(field.key) else field.defaultValue
            NativeCatalogue.validate(field, raw)?.let { throw IllegalArgumentException(it) }
            val text = raw?.toString()?.trim().orEmpty()
            when {
                field.type == "checkbox" -> row.put(field.key, raw as Boolean)
                field.key.endsWith("_cents") -> row.put(field.key, if (text.isEmpty()) 0L else DomainRules.cents(text, field.label))
                field.key == "stock_quantity" -> row.put(field.key, DomainRules.quantityString(DomainRules.quantity(text)))
                else -> row.put(field.key, DomainRules.text(text, field.label, field.maxLength ?: 200))
            }
        }
        if (type == "inventory_items") {
            val quantity = DomainRules.quantity(row.getString("stock_quantity"))
            NativeStockRules.wholeUnits(row.getString("unit"), quantity)
            val sku = row.getString("sku")
            require(sku.isEmpty() || rows(next, type, branch).none { it !== row && it.getString("sku").equals(sku, ignoreCase = true) }) {
                "Another product in this branch uses this SKU"
            }
            // The carrying value is recorded from cost and quantity whenever either is entered
            // or changed here; stock movements keep it up to date otherwise.
            val changed = before == null ||
                DomainRules.quantity(before.getString("stock_quantity")).compareTo(quantity) != 0 ||
                before.getLong("cost_cents") != row.getLong("cost_cents") ||
                !before.has("stock_value_cents")
            if (changed) {
                row.put("stock_value_cents", if (quantity.signum() == 0) 0L else DomainRules.lineTotal(row.getLong("cost_cents"), quantity))
                    .put("valuation_origin", "RECORDED_CARRYING_VALUE")
            }
        }
        row.put("version", (before?.getLong("version") ?: 0L) + 1).put("updated_at", time)
        if (existing == null) insert(next, type, row)
        commit(next)
        row.copy()
    }

    /**
     * Saves a service of the current branch, inserting without id or updating by id and version.
     */
    fun saveService(service: JSONObject): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "inventory")
        require(service.keys().asSequence().all {
            it in setOf("id", "version", "name", "code", "price_cents", "kind", "pricing", "tax_code", "active")
        }) { "Unsupported service fields" }
        val name = DomainRules.text(service.getString("name"), "Service name", 200, required = true)
        val code = DomainRules.text(service.getString("code"), "Service code", 40, required = true).uppercase(Locale.ROOT)
        require(code.none(Char::isWhitespace)) { "Service code cannot contain spaces" }
        val price = DomainRules.cents(service.get("price_cents"), "Service price")
        val kind = service.getString("kind").also { require(it in setOf("FEE", "LABOUR", "DELIVERY")) { "Choose a listed service kind" } }
        val pricing = service.getString("pricing").also { require(it in setOf("FIXED", "HOURLY")) { "Choose a listed pricing basis" } }
        val tax = service.getString("tax_code").also { require(it in setOf("STANDARD", "ZERO", "EXEMPT")) { "Unsupported tax category" } }
        val active = if (service.has("active")) service.getBoolean("active") else true
        val branch = session.getString("branch_id")
        val next = doc().copy()
        val time = now()
        val existing = if (service.has("id")) {
            (find(next, "services", service.getString("id"), branch) ?: error("This service is not in the current branch")).also {
                require(service.has("version") && DomainRules.positiveVersion(service.get("version")) == it.getLong("version")) {
                    "This service changed. Refresh it before saving"
                }
            }
        } else null
        require(rows(next, "services", branch).none { it !== existing && it.getString("code") == code }) {
            "Another service in this branch uses this code"
        }
        val row = existing ?: JSONObject().put("id", newId()).put("profile_id", session.getString("profile_id"))
            .put("branch_id", branch).put("created_at", time).also { insert(next, "services", it) }
        row.put("name", name).put("code", code).put("price_cents", price).put("kind", kind).put("pricing", pricing)
            .put("tax_code", tax).put("active", active)
            .put("version", (existing?.getLong("version") ?: 0L) + 1).put("updated_at", time)
        commit(next)
        row.copy()
    }


    /**
     * The context a workspace sees: business, login, the branch's records and staff, and the
     * branch's saved workspace effects. Rows are copies, so a workspace cannot change them.
     */
    private fun context(doc: JSONObject, session: JSONObject, module: String, hidden: Boolean): JSONObject {
        val branch = session.getString("branch_id")
        val records = JSONObject()
        (listOf("inventory_items", "orders", "order_items", "payments", "customers", "suppliers", "journal_entries", "services") +
            NativeReceivableRules.recordTypes).forEach { type ->
            records.put(type, JSONArray(rows(doc, type, branch).map { it.copy() }))
        }
        val user = users(doc).single { it.getString("id") == session.getString("user_id") }
        val actor = JSONObject()
            .put("username", user.getString("username"))
            .put("role", user.getString("role"))
            .put("user_id", user.getString("id"))
            .put("disabled", false)
        listOf("permissions_grant", "permissions_deny").forEach { key ->
            user.optJSONArray(key)?.let { actor.put(key, JSONArray(it.toString())) }
        }
        val staff = JSONArray(users(doc).filter {
            it.getBoolean("active") && branch in it.getJSONArray("branch_ids").strings()
        }.map {
            JSONObject().put("username", it.getString("username")).put("role", it.getString("role"))
                .put("display", it.getString("username"))
        })
        val domains = doc.getJSONArray("domains").objects().filter { it.getString("branch_id") == branch }
        val modules = JSONObject().apply { domains.forEach { put(it.getString("module"), it.getLong("revision")) } }
        val effects = JSONArray(domains.flatMap { it.getJSONArray("effects").objects() }.map { it.copy() })
        return NativeLocalRecordAdapter.context(
            info(doc, branch), actor, modules, records, staff, effects, now(), if (hidden) module else null,
        )
    }

    /**
     * The saved state of a workspace in the current branch ({} and revision 0 before the first
     * command) with its context. Private workspaces need the owner with an unlocked vault.
     */
    fun domainRead(module: String, sensitive: Boolean = false): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "read")
        NativeLocalDomainRules.module(module)
        val doc = doc()
        val domain = domain(doc, session.getString("branch_id"), module)
        val hidden = isPrivate(module, sensitive, domain)
        if (hidden) requireVault(session)
        JSONObject()
            .put("state", domain?.getJSONObject("state")?.copy() ?: JSONObject())
            .put("context", context(doc, session, module, hidden))
            .put("revision", domain?.getLong("revision") ?: 0L)
    }

    /**
     * Runs one workspace command under the store lock. The mutation gets a copy of the state, the
     * context and the effects view, and returns {state, result, effects?}. The new state, the
     * effects, every record they write and the command receipt are saved in one commit, and the
     * revision rises by one. A repeated operation id returns the saved result when the command is
     * the same, and is refused otherwise.
     */
    fun domainCommand(
        module: String,
        operationId: String,
        command: JSONObject,
        expectedRevision: Long?,
        kind: String,
        sensitive: Boolean = false,
        mutation: (state: JSONObject, context: JSONObject, effects: DomainEffects) -> JSONObject,
    ): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), kind)
        NativeLocalDomainRules.module(module)
        DomainRules.operationId(operationId)
        val current = doc()
        val branch = session.getString("branch_id")
        val domain = domain(current, branch, module)
        val hidden = isPrivate(module, sensitive, domain)
        if (hidden) requireVault(session)
        val payload = JSONObject().put("module", module).put("payload", command.copy())
        NativeLocalDomainRules.validate(payload)
        val hash = NativeLocalDomainRules.fingerprint(payload)
        domain?.getJSONArray("receipts")?.objects()?.singleOrNull { it.getString("operation_id") == operationId }?.let { receipt ->
            require(receipt.getString("payload_hash") == hash) {
                "This operation reference was already used for a different action"
            }
            return receipt.getJSONObject("result").copy()
        }
        require(!operationUsed(current, operationId)) { "This operation reference was already used" }
        val revision = domain?.getLong("revision") ?: 0L
        if (expectedRevision != null && expectedRevision != revision) {
            throw IllegalStateException("This workspace changed. Refresh and review it before continuing")
        }
        require(revision < MAX_REVISION) { "This workspace has reached its command history limit" }
        val context = context(current, session, module, hidden)
        val next = current.copy()
        val effects = Effects(next, session, module, operationId, now())
        val envelope = try {
            val response = mutation(domain?.getJSONObject("state")?.copy() ?: JSONObject(), context, effects)
            val state = response.getJSONObject("state")
            NativeLocalDomainRules.validate(state)
            val actor = context.getJSONObject("actor")
            NativeLocalEffects.apply(
                response.optJSONArray("effects") ?: JSONArray(),
                response.optJSONObject("prepared"),
                context,
                module,
                operationId,
                product = effects::product,
                update = effects::move,
                stockPermission = {
                    require(NativeLocalSpecialistPermissions.has(actor, "stock.adjust")) { "Stock adjustment permission is required" }
                },
                financePermission = {
                    require(NativeLocalSpecialistPermissions.has(actor, "finance.post")) { "Finance posting permission is required" }
                },
                save = effects::save,
            )
            val envelope = JSONObject().put("ok", true).put("state", "done").put("revision", revision + 1)
                .put("operation_id", operationId).put("result", response.opt("result") ?: JSONObject.NULL).copy()
            NativeLocalDomainRules.validate(envelope)
            val target = domain(next, branch, module) ?: JSONObject().put("branch_id", branch).put("module", module)
                .put("receipts", JSONArray()).put("effects", JSONArray()).also { next.getJSONArray("domains").put(it) }
            target.put("revision", revision + 1).put("sensitive", hidden).put("state", state.copy())
            target.getJSONArray("receipts").put(
                JSONObject().put("operation_id", operationId).put("actor_id", session.getString("user_id"))
                    .put("revision", revision + 1).put("payload", payload).put("payload_hash", hash)
                    .put("result", envelope.copy()),
            )
            effects.saved.forEach { target.getJSONArray("effects").put(it) }
            require(target.getJSONArray("effects").length() <= MAX_EFFECTS) { "This workspace has reached its effect history limit" }
            envelope
        } finally {
            effects.closed = true
        }
        commit(next)
        envelope
    }

    /**
     * The saved result of a workspace command of the current branch, or null.
     */
    fun domainOperation(operationId: String): JSONObject? = synchronized(this) {
        val session = requireSession()
        val domain = doc().getJSONArray("domains").objects().filter { it.getString("branch_id") == session.getString("branch_id") }
            .singleOrNull { domain -> domain.getJSONArray("receipts").objects().any { it.getString("operation_id") == operationId } }
            ?: return null
        if (isPrivate(domain.getString("module"), false, domain)) requireVault(session)
        domain.getJSONArray("receipts").objects().single { it.getString("operation_id") == operationId }
            .getJSONObject("result").copy()
    }

    /**
     * The work handed to the till as "specialist:<module>:<id>": the latest command result of
     * that workspace whose handoff carries this reference, as {module, handoff}, or null.
     */
    fun domainHandoff(reference: String): JSONObject? = synchronized(this) {
        val session = requireSession()
        val module = Regex("specialist:([a-z0-9_]+):[A-Za-z0-9_-]+").matchEntire(reference)?.groupValues?.get(1) ?: return null
        val domain = domain(doc(), session.getString("branch_id"), module) ?: return null
        if (isPrivate(module, false, domain)) requireVault(session)
        val handoff = domain.getJSONArray("receipts").objects().asReversed().firstNotNullOfOrNull { receipt ->
            receipt.getJSONObject("result").optJSONObject("result")?.optJSONObject("handoff")
                ?.takeIf { it.optString("reference") == reference }
        } ?: return null
        JSONObject().put("module", module).put("handoff", handoff.copy())
    }

    /**
     * The effects view of one command. It writes into the command's copy of the business, so
     * nothing it does is kept unless the whole command commits.
     */
    private inner class Effects(
        private val next: JSONObject,
        private val session: JSONObject,
        private val module: String,
        private val operation: String,
        private val time: String,
    ) : DomainEffects {
        val saved = ArrayList<JSONObject>()
        var closed = false
        private val branch = session.getString("branch_id")
        private val profile = session.getString("profile_id")
        private val actor = session.getString("user_id")

        private fun requireOpen() = check(!closed) { "This workspace command has finished" }

        private fun stockItem(itemId: String): JSONObject =
            find(next, "inventory_items", itemId, branch) ?: error("The item is not available in this branch")

        /**
         * Ordinary base-unit stock only: packaged and batch-tracked items need their own workflows.
         */
        private fun ordinary(item: JSONObject) {
            require(item.optBoolean("active") && !item.optBoolean("packaging_enabled") && !item.optBoolean("batch_tracked") &&
                (item.optJSONArray("packaging_units")?.length() ?: 0) == 0) {
                "${item.getString("name")} is not available for this stock workflow"
            }
        }

        private fun row() = JSONObject().put("id", newId()).put("profile_id", profile)
            .put("branch_id", branch).put("created_at", time)

        override fun product(itemId: String): JSONObject {
            requireOpen()
            return stockItem(itemId).copy()
        }

        /**
         * Sets an item's stock and carrying value, raises its version by exactly one and records
         * the movement.
         */
        fun move(item: JSONObject, quantity: BigDecimal, value: Long, reason: String, reference: String) {
            requireOpen()
            val row = stockItem(item.getString("id"))
            val before = DomainRules.quantity(row.get("stock_quantity"))
            val after = DomainRules.quantity(DomainRules.quantityString(quantity))
            DomainRules.cents(value)
            require(after.signum() != 0 || value == 0L) { "Empty stock cannot keep a value" }
            row.put("stock_quantity", DomainRules.quantityString(after)).put("stock_value_cents", value)
                .put("version", row.getLong("version") + 1).put("updated_at", time)
            insert(
                next, "stock_movements",
                row().put("item_id", row.getString("id")).put("actor_id", actor).put("reason", reason)
                    .put("reference_id", reference)
                    .put("quantity_before", DomainRules.quantityString(before))
                    .put("quantity_after", DomainRules.quantityString(after))
                    .put("quantity_delta", DomainRules.quantityString(after.subtract(before))),
            )
        }

        fun save(effect: JSONObject) {
            requireOpen()
            saved.add(
                JSONObject(effect.toString()).put("id", newId()).put("tenant_id", profile).put("branch_id", branch)
                    .put("module", module).put("actor_id", actor).put("operation_id", operation).put("created_at", time),
            )
        }

        override fun business(): JSONObject {
            requireOpen()
            val stored = next.getJSONObject("profile")
            return JSONObject().put("business_name", stored.getString("name"))
                .put("vat_registered", stored.optBoolean("vat_registered")).apply {
                    listOf("business_address", "vat_number").forEach { key ->
                        stored.optString(key).takeIf(String::isNotBlank)?.let { put(key, it) }
                    }
                    if (stored.optBoolean("sample")) put("sample_mode", true)
                }
        }

        override fun cashSale(command: JSONObject): JSONObject {
            requireOpen()
            DomainRules.requirePermission(session.getString("role"), "checkout")
            require(command.optString("paymentMethod") == "CASH") { "This action records cash sales only" }
            return sale(command.copy(), account = false)
        }

        override fun specialistSale(handoff: JSONObject, review: JSONObject, tenderedCents: Long): JSONObject {
            requireOpen()
            DomainRules.requirePermission(session.getString("role"), "checkout")
            val command = JSONObject()
                .put("operationId", "$operation-SALE")
                .put("lines", reviewed(review))
                .put("paymentMethod", "CASH")
                .put("tenderedCents", tenderedCents)
                .put("expectedTotalCents", review.getLong("total_cents"))
                .put("expectedVatRegistered", business().getBoolean("vat_registered"))
                .put("specialistReference", review.getString("reference"))
                .put("pricePolicy", policy(review))
            return sale(command, account = false)
        }

        override fun specialistInvoice(handoff: JSONObject, review: JSONObject, customerId: String): JSONObject {
            requireOpen()
            DomainRules.requirePermission(session.getString("role"), "checkout")
            val command = NativeReceivableRules.invoiceCommand(
                JSONObject()
                    .put("operationId", "$operation-INVOICE")
                    .put("customerId", customerId)
                    .put("lines", reviewed(review))
                    .put("expectedTotalCents", review.getLong("total_cents"))
                    .put("expectedVatRegistered", business().getBoolean("vat_registered"))
                    .put("specialistReference", review.getString("reference"))
                    .put("pricePolicy", policy(review)),
            )
            return sale(command, account = true)
        }

        private fun policy(review: JSONObject) =
            review.optString("price_policy", review.optString("pricePolicy", "CATALOGUE"))

        /**
         * Sale lines from the reviewed basket, each expecting the reviewed price, unit and tax and
         * the version the item has in this command.
         */
        private fun reviewed(review: JSONObject) = JSONArray(review.getJSONArray("lines").objects().map { line ->
            val service = line.optString("kind", "PRODUCT") == "SERVICE"
            val itemId = line.optString("item_id").ifEmpty { line.getString("itemId") }
            val stored = find(next, if (service) "services" else "inventory_items", itemId, branch)
                ?: error("A reviewed item is no longer in this branch")
            JSONObject()
                .put("itemId", itemId)
                .put("quantity", (line.opt("quantity") ?: line.get("qty")).toString())
                .put("expectedVersion", line.optLong("version", stored.getLong("version")))
                .put("expectedUnitPriceCents", line.getLong("unit_price_cents"))
                .put("expectedUnit", if (service) "service" else line.optString("unit", stored.getString("unit")))
                .put("expectedTaxCode", line.getString("tax_code"))
                .apply { if (service) put("kind", "SERVICE") }
        })

        /**
         * Posts a cash sale (orders) or a customer account invoice (account_invoices) with its
         * lines, stock movements, tender, journal and audit event. Every expectation in the
         * command is checked against the current catalogue first.
         */
        private fun sale(checkout: JSONObject, account: Boolean): JSONObject {
            val command = DomainRules.saleCommand(checkout, allowAccount = account)
            val method = checkout.getString("paymentMethod")
            require(method == if (account) "ACCOUNT" else "CASH") { "Unsupported payment method for this action" }
            require(!operationUsed(next, command.operationId)) { "This sale reference was already used" }
            val business = business()
            val vat = business.getBoolean("vat_registered")
            require(command.expectedVatRegistered == null || command.expectedVatRegistered == vat) {
                "The VAT registration changed. Review the sale again"
            }
            val agreed = checkout.has("specialistReference") && checkout.optString("pricePolicy") == "AGREED_FOLIO_RATE"
            val type = if (account) "account_invoices" else "orders"
            val source = row()
            val sourceId = source.getString("id")
            val customer = command.customerId?.let { id ->
                find(next, "customers", id, branch)?.takeIf { it.optBoolean("active", true) }
                    ?: error("The customer is not active in this branch")
            }
            val lines = JSONArray()
            var total = 0L
            var net = 0L
            var tax = 0L
            var cost = 0L
            command.lines.forEach { line ->
                val entry = row().put("order_id", sourceId).put("item_id", line.itemId).put("kind", line.kind)
                    .put("quantity", DomainRules.quantityString(line.quantity))
                val price: Long
                val lineCost: Long
                if (line.kind == "SERVICE") {
                    val service = find(next, "services", line.itemId, branch)?.takeIf { it.optBoolean("active", true) }
                        ?: error("A service on this sale is not available in this branch")
                    line.expectedVersion?.let {
                        require(service.getLong("version") == it && line.expectedUnit == "service" &&
                            service.getString("tax_code") == line.expectedTaxCode &&
                            (agreed || service.getLong("price_cents") == line.expectedUnitPriceCents)) {
                            "${service.getString("name")} changed. Review the sale again"
                        }
                    }
                    price = if (agreed) line.expectedUnitPriceCents ?: error("An agreed rate needs its reviewed price")
                    else service.getLong("price_cents")
                    lineCost = 0L
                    entry.put("name", service.getString("name")).put("unit", "service").put("tax_code", service.getString("tax_code"))
                } else {
                    val item = stockItem(line.itemId)
                    ordinary(item)
                    line.expectedVersion?.let {
                        require(item.getLong("version") == it && item.getLong("price_cents") == line.expectedUnitPriceCents &&
                            item.getString("unit") == line.expectedUnit && item.getString("tax_code") == line.expectedTaxCode) {
                            "${item.getString("name")} changed. Review the sale again"
                        }
                    }
                    NativeStockRules.wholeUnits(item.getString("unit"), line.quantity)
                    val available = DomainRules.quantity(item.get("stock_quantity"))
                    require(available >= line.quantity) { "Insufficient stock for ${item.getString("name")}" }
                    val value = stockValue(item)
                    price = item.getLong("price_cents")
                    lineCost = DomainRules.allocateStockValue(value, available, line.quantity)
                    entry.put("name", item.getString("name")).put("unit", item.getString("unit")).put("tax_code", item.getString("tax_code"))
                    move(item, available.subtract(line.quantity), value - lineCost, if (account) "ACCOUNT_INVOICE" else "CASH_SALE", sourceId)
                }
                val lineTotal = DomainRules.lineTotal(price, line.quantity)
                val split = DomainRules.inclusiveTax(lineTotal, entry.getString("tax_code"), vat)
                entry.put("unit_price_cents", price).put("line_total_cents", lineTotal).put("net_cents", split.netCents)
                    .put("vat_cents", split.vatCents).put("cost_cents", lineCost)
                entry.remove("created_at")
                lines.put(entry)
                total = DomainRules.addMoney(total, lineTotal)
                net = DomainRules.addMoney(net, split.netCents)
                tax = DomainRules.addMoney(tax, split.vatCents)
                cost = DomainRules.addMoney(cost, lineCost)
            }
            require(total > 0) { "A sale needs a positive total" }
            require(command.expectedTotalCents == null || command.expectedTotalCents == total) {
                "The sale total changed. Review the sale again"
            }
            require(account || command.tenderedCents >= total) { "Cash received is less than the sale total" }
            val change = if (account) 0L else command.tenderedCents - total
            val shift = if (account) null else rows(next, "cash_shifts", branch)
                .firstOrNull { it.getString("cashier_id") == actor && it.getString("status") == "OPEN" }?.getString("id")
            val prefix = if (account) "INV" else "S"
            source.put("order_number", String.format(Locale.ROOT, "%s-%06d", prefix, rows(next, type, branch).size + 1))
                .put("status", if (account) "POSTED" else "COMPLETED")
                .put("currency", "ZAR")
                .put("payment_method", method)
                .put("total_cents", total).put("net_cents", net).put("vat_cents", tax).put("cost_cents", cost)
                .put("tendered_cents", command.tenderedCents).put("change_cents", change)
                .put("shift_id", shift ?: JSONObject.NULL)
                .put("operation_id", command.operationId)
                .put("actor_id", actor)
                .put("actor_username", session.getString("username"))
                .put("business", business)
                .put("checkout_command", checkout)
                .put("lines", lines)
            customer?.let { source.put("customer_id", it.getString("id")) }
            if (checkout.has("specialistReference")) source.put("specialist_reference", checkout.getString("specialistReference"))
            if (business.optBoolean("sample_mode")) source.put("sample_mode", true)
            insert(next, type, source)
            lines.objects().forEach { insert(next, if (account) "account_invoice_lines" else "order_items", JSONObject(it.toString())) }
            if (!account) {
                insert(
                    next, "payments",
                    row().put("order_id", sourceId).put("payment_method", method).put("status", "RECORDED")
                        .put("amount_cents", total).put("tendered_cents", command.tenderedCents).put("change_cents", change)
                        .put("shift_id", shift ?: JSONObject.NULL).put("actor_id", actor),
                )
            }
            val entries = if (account) NativeReceivableRules.invoiceJournal(total, net, tax, cost)
            else NativeTenderRules.saleJournal(method, total, net, tax, cost)
            insert(
                next, "journal_entries",
                row().put("source_type", if (account) "ACCOUNT_INVOICE" else "SALE").put("source_id", sourceId)
                    .put("status", "POSTED").put("currency", "ZAR").put("actor_id", actor).put("entries", entries)
                    .put("balanced_cents", DomainRules.validateBalancedJournal(entries)),
            )
            insert(
                next, "audit_events",
                row().put("record_id", sourceId).put("record_type", type)
                    .put("event", if (account) "ACCOUNT_INVOICE_POSTED" else "CASH_SALE_COMPLETED").put("actor_id", actor)
                    .put("detail", JSONObject().put("operation_id", command.operationId).put("total_cents", total)),
            )
            return source.copy()
        }

        /**
         * Consumes the inputs and adds their carrying value to the produced item, all at the
         * command's operation id.
         */
        override fun produce(inputs: JSONArray, itemId: String, quantity: BigDecimal, operationId: String): JSONObject {
            requireOpen()
            DomainRules.requirePermission(session.getString("role"), "inventory")
            require(operationId == operation) { "Production must use its command reference" }
            require(inputs.length() in 1..100 && quantity.signum() > 0) { "A production needs 1–100 ingredients" }
            val output = stockItem(itemId)
            ordinary(output)
            NativeStockRules.wholeUnits(output.getString("unit"), quantity)
            val seen = mutableSetOf(itemId)
            var consumed = 0L
            inputs.objects().forEach { input ->
                val ingredient = stockItem(input.getString("item_id"))
                require(seen.add(ingredient.getString("id"))) { "An ingredient occurs more than once" }
                ordinary(ingredient)
                val needed = DomainRules.quantity(input.get("quantity"), allowZero = false)
                NativeStockRules.wholeUnits(ingredient.getString("unit"), needed)
                val available = DomainRules.quantity(ingredient.get("stock_quantity"))
                require(available >= needed) { "Insufficient stock for ${ingredient.getString("name")}" }
                val value = stockValue(ingredient)
                val used = DomainRules.allocateStockValue(value, available, needed)
                consumed = DomainRules.addMoney(consumed, used)
                move(ingredient, available.subtract(needed), value - used, "DOMAIN_PRODUCTION_INPUT", operationId)
            }
            val available = DomainRules.quantity(output.get("stock_quantity"))
            move(output, available.add(quantity), DomainRules.addMoney(stockValue(output), consumed), "DOMAIN_PRODUCTION_OUTPUT", operationId)
            fun line(side: String) = JSONObject().put("account_code", "1200").put("side", side).put("amount", BigDecimal.valueOf(consumed, 2))
            save(
                JSONObject().put("type", "production").put("inputs", JSONArray(inputs.toString())).put("item_id", itemId)
                    .put("output_quantity", DomainRules.quantityString(quantity)).put("carrying_value_cents", consumed)
                    .put("reference", operationId).put("journal", JSONArray().put(line("DEBIT")).put(line("CREDIT"))),
            )
            return JSONObject().put("reference", operationId).put("output_quantity", DomainRules.quantityString(quantity))
                .put("carrying_value_cents", consumed)
        }
    }

    // Trading, stock, services, customer accounts and reports.

    fun shifts(): JSONArray = records("cash_shifts")

    /**
     * The drawer of one shift of the current branch (see expected).
     */
    fun expectedCash(shiftId: String): JSONObject = synchronized(this) {
        expected(doc(), record("cash_shifts", shiftId) ?: error("This cash shift is not in the current branch"))
    }

    /**
     * A shift's drawer: its opening float plus its cash sales, less its cash refunds and cash
     * purchases, plus its cash customer receipts and the cash the cashier's workspaces took in or
     * paid out since it opened. Only cash records carry a shift.
     */
    private fun expected(doc: JSONObject, shift: JSONObject): JSONObject {
        val branch = shift.getString("branch_id")
        fun cash(type: String, field: String) = rows(doc, type, branch).filter { it.optString("shift_id") == shift.getString("id") }
            .fold(0L) { sum, row -> DomainRules.addMoney(sum, row.getLong(field)) }
        val opened = Instant.parse(shift.getString("created_at"))
        val workspaces = doc.getJSONArray("domains").objects().filter { it.getString("branch_id") == branch }
            .flatMap { it.getJSONArray("effects").objects() }
            .filter {
                it.has("cash_delta_cents") && it.optString("actor_id") == shift.getString("cashier_id") &&
                    !Instant.parse(it.getString("created_at")).isBefore(opened)
            }
            .sumOf { it.getLong("cash_delta_cents") }
        val sales = cash("orders", "total_cents")
        val refunds = cash("refunds", "total_cents")
        val purchases = cash("purchases", "total_cents")
        val other = cash("account_receipts", "amount_cents") + workspaces
        return JSONObject().put("opening_cents", shift.getLong("opening_cents")).put("cash_sales_cents", sales)
            .put("cash_refunds_cents", refunds).put("cash_purchase_cents", purchases).put("domain_cash_cents", other)
            .put("expected_cents", shift.getLong("opening_cents") + sales - refunds - purchases + other)
    }

    /**
     * A new row of the session's business in a branch (the session's by default).
     */
    private fun stamped(session: JSONObject, time: String, branch: String = session.getString("branch_id")) = JSONObject()
        .put("id", newId()).put("profile_id", session.getString("profile_id")).put("branch_id", branch).put("created_at", time)

    private fun entry(account: String, debit: Long, credit: Long) =
        JSONObject().put("account", account).put("debit_cents", debit).put("credit_cents", credit)

    /**
     * The same journal with debits and credits swapped, as a reversal posts it.
     */
    private fun reversed(entries: JSONArray) =
        JSONArray(entries.objects().map { entry(it.getString("account"), it.getLong("credit_cents"), it.getLong("debit_cents")) })

    private fun journal(next: JSONObject, session: JSONObject, time: String, type: String, sourceId: String, entries: JSONArray) =
        insert(
            next, "journal_entries",
            stamped(session, time).put("source_type", type).put("source_id", sourceId).put("status", "POSTED")
                .put("currency", "ZAR").put("actor_id", session.getString("user_id")).put("entries", entries)
                .put("balanced_cents", DomainRules.validateBalancedJournal(entries)),
        )

    /**
     * Only retail commands name their operation at the top level, so operationResult finds their
     * results and nothing else.
     */
    private fun audit(next: JSONObject, session: JSONObject, time: String, type: String, row: JSONObject, event: String, detail: JSONObject, operationId: String? = null) =
        insert(
            next, "audit_events",
            stamped(session, time).put("record_id", row.getString("id")).put("record_type", type).put("event", event)
                .put("actor_id", session.getString("user_id")).put("detail", detail)
                .apply { operationId?.let { put("operation_id", it) } },
        )

    /**
     * The recorded carrying value, or cost times quantity for rows saved without one.
     */
    private fun stockValue(item: JSONObject): Long {
        val quantity = DomainRules.quantity(item.get("stock_quantity"))
        return when {
            item.has("stock_value_cents") -> DomainRules.cents(item.get("stock_value_cents"))
            quantity.signum() == 0 -> 0L
            else -> DomainRules.lineTotal(item.getLong("cost_cents"), quantity)
        }
    }

    /**
     * Moves stock in one branch of a command's copy, each move raising the item's version by one.
     */
    private fun mover(next: JSONObject, session: JSONObject, time: String, branch: String = session.getString("branch_id")) =
        Effects(next, session.copy().put("branch_id", branch), "retail", "retail", time)

    private fun openShift(doc: JSONObject, session: JSONObject): String? = rows(doc, "cash_shifts", session.getString("branch_id"))
        .firstOrNull { it.getString("cashier_id") == session.getString("user_id") && it.getString("status") == "OPEN" }?.getString("id")

    private fun commandLines(command: JSONObject) =
        command.getJSONArray("lines").objects().also { require(it.size in 1..200) { "Choose 1–200 lines" } }

    private fun returned(rows: List<JSONObject>, lineId: String): BigDecimal = rows.filter { it.getString("original_line_id") == lineId }
        .fold(BigDecimal.ZERO) { sum, row -> sum.add(DomainRules.quantity(row.get("quantity"))) }

    /**
     * The part of a sold line's amount that returning quantity more, after before was already
     * returned, earns: the
     * cumulative allocation after minus before, so the returns of a line add up to it exactly.
     */
    private fun share(line: JSONObject, field: String, before: BigDecimal, quantity: BigDecimal): Long {
        val sold = DomainRules.quantity(line.get("quantity"), false)
        return DomainRules.cumulativeAllocation(line.getLong(field), sold, before.add(quantity)) -
            DomainRules.cumulativeAllocation(line.getLong(field), sold, before)
    }

    /**
     * The audit event of a retail command of the current branch, with the row it saved.
     */
    private fun outcome(doc: JSONObject, operationId: String): Pair<JSONObject, JSONObject>? {
        val branch = requireSession().getString("branch_id")
        val event = rows(doc, "audit_events", branch).firstOrNull { it.optString("operation_id") == operationId } ?: return null
        return event to (find(doc, event.getString("record_type"), event.getString("record_id"), branch)?.copy() ?: return null)
    }

    fun operationResult(operationId: String): JSONObject? = synchronized(this) { outcome(doc(), operationId)?.second }

    /**
     * Runs one retail command. A repeated operation id returns the saved result, and is refused
     * for a different command; otherwise write adds the command's rows to a copy of the business
     * and returns the type and row of its result, which is committed with its audit event at once.
     */
    private fun retail(
        event: String,
        permission: String,
        command: JSONObject,
        write: (next: JSONObject, session: JSONObject, time: String) -> Pair<String, JSONObject>,
    ): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), permission)
        val operationId = DomainRules.operationId(command.getString("operationId"))
        val hash = DomainRules.fingerprint(event, command)
        val current = doc()
        outcome(current, operationId)?.let { (saved, result) ->
            require(saved.getJSONObject("detail").optString("command_hash") == hash) {
                "This operation reference was already used for a different action"
            }
            return result
        }
        require(!operationUsed(current, operationId)) { "This operation reference was already used" }
        val next = current.copy()
        val time = now()
        val (type, row) = write(next, session, time)
        val detail = JSONObject().put("operation_id", operationId).put("command_hash", hash).put("total_cents", row.optLong("total_cents"))
        audit(next, session, time, type, row, event, detail, operationId)
        commit(next)
        row.copy()
    }

    fun beginShift(command: JSONObject): JSONObject = retail("CASH_SHIFT_OPENED", "shift", command) { next, session, time ->
        val opening = DomainRules.cents(command.get("openingCents"), "Opening cash")
        require(openShift(next, session) == null) { "You already have an open cash shift in this branch" }
        val shift = stamped(session, time).put("cashier_id", session.getString("user_id"))
            .put("cashier_username", session.getString("username")).put("status", "OPEN").put("opening_cents", opening)
            .put("operation_id", command.getString("operationId")).put("version", 1).put("updated_at", time)
        insert(next, "cash_shifts", shift)
        "cash_shifts" to shift
    }

    /**
     * Closes any open shift of the branch, with the expected cash worked out again now.
     */
    fun closeShift(command: JSONObject): JSONObject = retail("CASH_SHIFT_CLOSED", "shift", command) { next, session, time ->
        val counted = DomainRules.cents(command.get("countedCents"), "Counted cash")
        val shift = find(next, "cash_shifts", command.getString("shiftId"), session.getString("branch_id"))
            ?.takeIf { it.getString("status") == "OPEN" } ?: error("This cash shift is not open in this branch")
        val expected = expected(next, shift).getLong("expected_cents")
        shift.put("status", "CLOSED").put("closed_at", time).put("expected_cents", expected).put("counted_cents", counted)
            .put("variance_cents", counted - expected).put("version", shift.optLong("version") + 1).put("updated_at", time)
        "cash_shifts" to shift
    }

    /**
     * Receives delivered stock at its gross cost, paid from cash (counted in the receiver's open
     * shift) or owed to the supplier.
     */
    fun receivePurchase(command: JSONObject): JSONObject = retail("PURCHASE_RECEIVED", "purchase", command) { next, session, time ->
        val branch = session.getString("branch_id")
        val method = command.getString("paymentMethod").also { require(it in setOf("CASH", "CREDIT")) { "Choose cash or supplier credit" } }
        val supplier = if (command.isNull("supplierId")) null else {
            find(next, "suppliers", command.getString("supplierId"), branch)?.takeIf { it.optBoolean("active") }
                ?: error("The supplier is not active in this branch")
        }
        require(method == "CASH" || supplier != null) { "Choose a supplier for a credit purchase" }
        val purchase = stamped(session, time)
        val mover = mover(next, session, time)
        val seen = mutableSetOf<String>()
        val lines = JSONArray(commandLines(command).map { line ->
            val item = find(next, "inventory_items", line.getString("itemId"), branch)?.takeIf { it.optBoolean("active") }
                ?: error("A received product is not active in this branch")
            require(seen.add(item.getString("id"))) { "Combine repeated products into one line" }
            val quantity = DomainRules.quantity(line.get("quantity"), false)
            NativeStockRules.wholeUnits(item.getString("unit"), quantity)
            val cost = DomainRules.cents(line.get("unitCostCents"), "Unit cost")
            val total = DomainRules.lineTotal(cost, quantity)
            require(total > 0L) { "The received line must total at least one cent" }
            mover.move(
                item, DomainRules.quantity(item.get("stock_quantity")).add(quantity),
                DomainRules.addMoney(stockValue(item), total), "PURCHASE_RECEIVED", purchase.getString("id"),
            )
            stamped(session, time).put("purchase_id", purchase.getString("id")).put("item_id", item.getString("id"))
                .put("name", item.getString("name")).put("unit", item.getString("unit"))
                .put("quantity", DomainRules.quantityString(quantity)).put("unit_cost_cents", cost).put("line_total_cents", total)
        })
        val total = lines.objects().fold(0L) { sum, line -> DomainRules.addMoney(sum, line.getLong("line_total_cents")) }
        purchase.put("reference", DomainRules.text(command.getString("reference"), "Supplier reference", 160, true))
            .put("supplier_id", supplier?.getString("id") ?: JSONObject.NULL).put("payment_method", method).put("total_cents", total)
            .put("shift_id", (if (method == "CASH") openShift(next, session) else null) ?: JSONObject.NULL)
            .put("operation_id", command.getString("operationId")).put("actor_id", session.getString("user_id")).put("lines", lines)
        insert(next, "purchases", purchase)
        lines.objects().forEach { insert(next, "purchase_items", it.copy()) }
        val paid = if (method == "CASH") "1000_CASH" else "2100_ACCOUNTS_PAYABLE"
        journal(next, session, time, "PURCHASE", purchase.getString("id"), JSONArray().put(entry("1200_INVENTORY", total, 0)).put(entry(paid, 0, total)))
        "purchases" to purchase
    }

    /**
     * Returns goods of a completed sale at their share of its price, tax and cost. The sale stays
     * as it was; card and EFT refunds carry the reference of the refund already made outside.
     * Restocked goods go back at their sold cost; others stay written off.
     */
    fun refund(command: JSONObject): JSONObject = retail("REFUND_COMPLETED", "refund", command) { next, session, time ->
        val branch = session.getString("branch_id")
        val order = find(next, "orders", command.getString("orderId"), branch)?.takeIf { it.getString("status") == "COMPLETED" }
            ?: error("The original sale is not in this branch")
        val reason = DomainRules.text(command.getString("reason"), "Refund reason", 500, true)
        require(reason.length >= 5) { "Describe the return in at least five characters" }
        val method = order.getString("payment_method")
        val evidence = NativeTenderRules.evidence(method, command)
        val restock = command.optBoolean("restock")
        val refund = stamped(session, time)
        val mover = mover(next, session, time)
        val earlier = rows(next, "refund_items", branch)
        val sold = order.getJSONArray("lines").objects().associateBy { it.getString("id") }
        val seen = mutableSetOf<String>()
        val lines = JSONArray(commandLines(command).map { line ->
            val original = sold[line.getString("lineId")]?.takeIf { seen.add(it.getString("id")) }
                ?: error("Each returned line must be a distinct line of the original sale")
            val quantity = DomainRules.quantity(line.get("quantity"), false)
            if (original.getString("unit") == "each") NativeStockRules.wholeUnits("each", quantity)
            val before = returned(earlier, original.getString("id"))
            val total = share(original, "line_total_cents", before, quantity)
            require(total > 0L) { "Combine the return quantity so its refund is at least one cent" }
            val vat = share(original, "vat_cents", before, quantity)
            val back = restock && original.optString("kind", "PRODUCT") == "PRODUCT"
            val cost = if (back) share(original, "cost_cents", before, quantity) else 0L
            if (back) {
                val item = find(next, "inventory_items", original.getString("item_id"), branch)
                    ?: error("${original.getString("name")} is no longer in this branch")
                mover.move(
                    item, DomainRules.quantity(item.get("stock_quantity")).add(quantity),
                    DomainRules.addMoney(stockValue(item), cost), "REFUND_RESTOCK", refund.getString("id"),
                )
            }
            stamped(session, time).put("refund_id", refund.getString("id")).put("order_id", order.getString("id"))
                .put("original_line_id", original.getString("id")).put("item_id", original.getString("item_id"))
                .put("kind", original.optString("kind", "PRODUCT")).put("name", original.getString("name"))
                .put("unit", original.getString("unit")).put("quantity", DomainRules.quantityString(quantity))
                .put("prior_return_quantity", DomainRules.quantityString(before))
                .put("line_total_cents", total).put("vat_cents", vat).put("net_cents", total - vat).put("cost_cents", cost)
        })
        fun sum(field: String) = lines.objects().fold(0L) { sum, line -> DomainRules.addMoney(sum, line.getLong(field)) }
        val total = sum("line_total_cents")
        val vat = sum("vat_cents")
        val cost = sum("cost_cents")
        require(total == DomainRules.cents(command.get("expectedTotalCents"))) { "The refund total changed. Review the return again" }
        refund.put("status", "COMPLETED").put("currency", "ZAR").put("document_type", "REFUND_RECEIPT")
            .put("refund_number", String.format(Locale.ROOT, "R-%06d", rows(next, "refunds", branch).size + 1))
            .put("order_id", order.getString("id")).put("payment_method", method).put("reason", reason).put("restock", restock)
            .put("total_cents", total).put("net_cents", total - vat).put("vat_cents", vat).put("cost_cents", cost)
            .put("shift_id", (if (method == "CASH") openShift(next, session) else null) ?: JSONObject.NULL)
            .put("operation_id", command.getString("operationId")).put("actor_id", session.getString("user_id"))
            .put("actor_username", session.getString("username")).put("business", order.opt("business")).put("lines", lines)
        NativeTenderRules.attach(refund, evidence)
        insert(next, "refunds", refund)
        lines.objects().forEach { insert(next, "refund_items", it.copy()) }
        journal(next, session, time, "REFUND", refund.getString("id"), reversed(NativeTenderRules.saleJournal(method, total, total - vat, vat, cost)))
        "refunds" to refund
    }

    /**
     * Keeps an external payment or refund whose native action was not posted, for the owner to
     * reconcile. Its id follows from the operation, so a retry returns the saved row.
     */
    fun captureUnmatchedExternalTender(kind: String, command: JSONObject, expectedTotalCents: Long, note: String): JSONObject = synchronized(this) {
        val session = requireSession()
        val branch = session.getString("branch_id")
        val current = doc()
        val row = NativeExternalTenderEvidence.build(kind, command, expectedTotalCents, note, session, now()) { type, id -> find(current, type, id, branch) }
        find(current, NativeExternalTenderEvidence.TYPE, row.getString("id"), branch)?.let { saved ->
            require(saved.getString("command_hash") == row.getString("command_hash")) { "The original capture reference differs" }
            return saved.copy()
        }
        require(!operationUsed(current, row.getString("operation_id"))) { "This operation reference was already used" }
        val next = current.copy()
        insert(next, NativeExternalTenderEvidence.TYPE, row)
        audit(
            next, session, row.getString("created_at"), NativeExternalTenderEvidence.TYPE, row, "EXTERNAL_TENDER_EVIDENCE_KEPT",
            JSONObject().put("total_cents", row.getLong("external_amount_cents")),
        )
        commit(next)
        row.copy()
    }

    /**
     * The branch's unmatched external payments, each with its owner resolution attached for display.
     */
    fun externalTenderEvidence(): JSONArray = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "audit")
        val branch = session.getString("branch_id")
        val resolutions = rows(doc(), NativeExternalTenderEvidence.RESOLUTION_TYPE, branch).associateBy { it.getString("evidence_id") }
        JSONArray(rows(doc(), NativeExternalTenderEvidence.TYPE, branch).asReversed().map { row ->
            row.copy().apply { resolutions[row.getString("id")]?.let { put("resolution", it.copy()) } }
        })
    }

    fun resolveExternalTenderEvidence(evidenceId: String, outcome: String, note: String, outcomeReference: String, linkedRecordId: String): JSONObject =
        synchronized(this) {
            val session = requireSession()
            val branch = session.getString("branch_id")
            val current = doc()
            val evidence = find(current, NativeExternalTenderEvidence.TYPE, evidenceId, branch) ?: error("This payment evidence is not in this branch")
            val row = NativeExternalTenderEvidence.resolve(evidence, outcome, note, outcomeReference, linkedRecordId, session, now()) { type, id ->
                find(current, type, id, branch)
            }
            require(find(current, NativeExternalTenderEvidence.RESOLUTION_TYPE, row.getString("id"), branch) == null) {
                "This payment evidence was already reconciled"
            }
            val next = current.copy()
            insert(next, NativeExternalTenderEvidence.RESOLUTION_TYPE, row)
            audit(next, session, row.getString("created_at"), NativeExternalTenderEvidence.RESOLUTION_TYPE, row, "EXTERNAL_TENDER_RECONCILED", JSONObject().put("outcome", outcome))
            commit(next)
            row.copy()
        }

    /**
     * Sets counted stock. Each product must still be at the version it was counted at; the value
     * follows the count at the recorded carrying value, and gains or losses are journaled.
     */
    fun finaliseStocktake(command: JSONObject): JSONObject {
        val canonical = NativeStockRules.stocktakeCommand(command)
        return retail("STOCKTAKE_FINALISED", "inventory", canonical) { next, session, time ->
            val branch = session.getString("branch_id")
            val take = stamped(session, time)
            val mover = mover(next, session, time)
            var gain = 0L
            var loss = 0L
            val counts = JSONArray(canonical.getJSONArray("counts").objects().map { count ->
                val item = find(next, "inventory_items", count.getString("itemId"), branch) ?: error("A counted product is no longer in this branch")
                require(item.getLong("version") == count.getLong("expectedVersion")) {
                    "${item.getString("name")} changed since it was loaded. Reload and count it again"
                }
                val expected = DomainRules.quantity(item.get("stock_quantity"))
                val counted = DomainRules.quantity(count.get("counted"))
                NativeStockRules.wholeUnits(item.getString("unit"), counted)
                val value = stockValue(item)
                val after = when {
                    counted.signum() == 0 -> 0L
                    counted <= expected -> DomainRules.allocateStockValue(value, expected, counted)
                    else -> DomainRules.addMoney(value, DomainRules.lineTotal(item.getLong("cost_cents"), counted.subtract(expected)))
                }
                if (after > value) gain = DomainRules.addMoney(gain, after - value) else loss = DomainRules.addMoney(loss, value - after)
                if (counted.compareTo(expected) != 0) mover.move(item, counted, after, "STOCKTAKE", take.getString("id"))
                JSONObject().put("item_id", item.getString("id")).put("name", item.getString("name")).put("unit", item.getString("unit"))
                    .put("expected", DomainRules.quantityString(expected)).put("counted", DomainRules.quantityString(counted))
                    .put("variance", DomainRules.quantityString(counted.subtract(expected)))
            })
            val operationId = canonical.getString("operationId")
            take.put("name", canonical.getString("name")).put("reference", operationId).put("operation_id", operationId)
                .put("actor_id", session.getString("user_id")).put("counts", counts)
            insert(next, "stocktakes", take)
            val entries = JSONArray()
            if (gain > 0L) entries.put(entry("4900_INVENTORY_ADJUSTMENT", 0, gain))
            if (loss > 0L) entries.put(entry("5100_STOCK_LOSS", loss, 0))
            if (gain != loss) entries.put(entry("1200_INVENTORY", maxOf(gain - loss, 0L), maxOf(loss - gain, 0L)))
            if (entries.length() > 0) journal(next, session, time, "STOCKTAKE", take.getString("id"), entries)
            "stocktakes" to take
        }
    }

    /**
     * Products of another branch assigned to the login.
     */
    fun stockBranchProducts(branchId: String): JSONArray = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "inventory")
        val doc = doc()
        val user = users(doc).single { it.getString("id") == session.getString("user_id") }
        require(assigned(doc, user).any { it.getString("id") == branchId }) { "This branch is not assigned to your login" }
        JSONArray(rows(doc, "inventory_items", branchId).map { it.copy() })
    }

    /**
     * Moves stock to another branch of the login in one commit, with its carrying value. The
     * destination product must match SKU, unit and VAT category; a new one is made when the
     * destination has none.
     */
    fun transferStock(command: JSONObject): JSONObject {
        val canonical = NativeStockRules.transferCommand(command)
        return retail("STOCK_TRANSFERRED", "inventory", canonical) { next, session, time ->
            val branch = session.getString("branch_id")
            val destination = canonical.getString("destinationBranchId")
            val user = users(next).single { it.getString("id") == session.getString("user_id") }
            require(destination != branch && assigned(next, user).any { it.getString("id") == destination }) {
                "Choose another branch assigned to your login"
            }
            val source = find(next, "inventory_items", canonical.getString("sourceItemId"), branch) ?: error("The product is no longer in this branch")
            require(source.getLong("version") == canonical.getLong("expectedSourceVersion")) {
                "${source.getString("name")} changed since it was loaded. Reload and try again"
            }
            val quantity = DomainRules.quantity(canonical.get("quantity"), false)
            NativeStockRules.wholeUnits(source.getString("unit"), quantity)
            val target = if (canonical.isNull("destinationItemId")) null else {
                find(next, "inventory_items", canonical.getString("destinationItemId"), destination)
                    ?.takeIf { it.getLong("version") == canonical.getLong("expectedDestinationVersion") }
                    ?: error("The destination product changed. Reload and try again")
            }
            val sku = source.getString("sku")
            require(
                if (target == null) sku.isNotEmpty() && rows(next, "inventory_items", destination).none { it.getString("sku").equals(sku, true) }
                else target.getString("sku").equals(sku, true) && target.getString("unit") == source.getString("unit") &&
                    target.getString("tax_code") == source.getString("tax_code"),
            ) { "Source and destination must have matching SKU, unit and VAT category" }
            val sourceQuantity = DomainRules.quantity(source.get("stock_quantity"))
            val destinationQuantity = target?.let { DomainRules.quantity(it.get("stock_quantity")) } ?: BigDecimal.ZERO
            val carrying = source.has("stock_value_cents") && target?.has("stock_value_cents") != false
            val amounts = if (carrying) {
                NativeStockRules.transferCarryingAmounts(
                    sourceQuantity, destinationQuantity, quantity, source.getLong("stock_value_cents"), target?.getLong("stock_value_cents") ?: 0L, source.getLong("cost_cents"),
                )
            } else {
                NativeStockRules.transferAmounts(sourceQuantity, destinationQuantity, quantity, source.getLong("cost_cents"), target?.getLong("cost_cents") ?: 0L)
            }
            val sourceAfter = DomainRules.quantity(amounts.getString("source_after"))
            val destinationAfter = DomainRules.quantity(amounts.getString("destination_after"))
            val unitCost = amounts.getLong("destination_unit_cost_cents")
            val transfer = stamped(session, time)
            mover(next, session, time).move(
                source, sourceAfter,
                if (carrying) amounts.getLong("source_value_after_cents") else if (sourceAfter.signum() == 0) 0L else DomainRules.lineTotal(source.getLong("cost_cents"), sourceAfter),
                "TRANSFER_OUT", transfer.getString("id"),
            )
            val arrived = target ?: source.copy().put("id", newId()).put("branch_id", destination).put("created_at", time)
                .put("stock_quantity", "0").put("stock_value_cents", 0L).put("valuation_origin", "RECORDED_CARRYING_VALUE").put("version", 0L)
                .also { insert(next, "inventory_items", it) }
            arrived.put("cost_cents", unitCost)
            mover(next, session, time, destination).move(
                arrived, destinationAfter,
                if (carrying) amounts.getLong("destination_value_after_cents") else DomainRules.lineTotal(unitCost, destinationAfter),
                "TRANSFER_IN", transfer.getString("id"),
            )
            val operationId = canonical.getString("operationId")
            transfer.put("item_id", source.getString("id")).put("item_name", source.getString("name")).put("sku", sku)
                .put("quantity", DomainRules.quantityString(quantity)).put("unit", source.getString("unit"))
                .put("destination_branch_id", destination).put("destination_item_id", arrived.getString("id"))
                .put("source_after", amounts.getString("source_after")).put("destination_after", amounts.getString("destination_after"))
                .put("carrying_value_cents", amounts.getLong("carrying_value_cents")).put("reason", canonical.getString("reason"))
                .put("reference", operationId).put("operation_id", operationId).put("actor_id", session.getString("user_id"))
            insert(next, "branch_transfers", transfer)
            "branch_transfers" to transfer
        }
    }

    /**
     * The branch's posted sales and refunds, the rows NativeSalesReport checks and sums.
     */
    fun salesReport(): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "report")
        val branch = session.getString("branch_id")
        fun posted(type: String) = JSONArray(rows(doc(), type, branch).filter { it.getString("status") == "COMPLETED" }.map { it.copy() })
        JSONObject().put("report_scope", "CURRENT_BRANCH").put("currency", "ZAR")
            .put("profile_id", session.getString("profile_id")).put("branch_id", branch).put("branch_name", session.getString("branch_name"))
            .put("business", JSONObject().put("business_name", session.getString("business_name")))
            .put("orders", posted("orders")).put("refunds", posted("refunds"))
    }

    /**
     * An account invoice's open balance: its total less the credits, receipts and workspace debtor
     * receipts of its branch.
     */
    private fun balance(doc: JSONObject, invoice: JSONObject): Long {
        val branch = invoice.getString("branch_id")
        val payments = doc.getJSONArray("domains").objects().filter { it.getString("branch_id") == branch }
            .flatMap { it.getJSONArray("effects").objects() }.flatMap { it.optJSONArray("payments")?.objects().orEmpty() }
        return NativeReceivableRules.balance(
            invoice, JSONArray(rows(doc, "account_receipts", branch)), JSONArray(rows(doc, "account_credit_notes", branch)), JSONArray(payments),
        )
    }

    /**
     * Customer accounts of the branch: invoices with what was received and credited and what
     * remains, the receipts and the credit notes.
     */
    fun receivables(): JSONObject = synchronized(this) {
        val session = requireSession()
        DomainRules.requirePermission(session.getString("role"), "report")
        val branch = session.getString("branch_id")
        val doc = doc()
        val credits = rows(doc, "account_credit_notes", branch)
        val creditLines = rows(doc, "account_credit_lines", branch)
        val invoices = rows(doc, "account_invoices", branch).map { invoice ->
            val open = balance(doc, invoice)
            val credited = credits.filter { it.getString("invoice_id") == invoice.getString("id") }.sumOf { it.getLong("total_cents") }
            invoice.copy().put("balance_cents", open).put("credited_cents", credited)
                .put("received_cents", invoice.getLong("total_cents") - credited - open).apply {
                    getJSONArray("lines").objects().forEach { line ->
                        val left = DomainRules.quantity(line.get("quantity")).subtract(returned(creditLines, line.getString("id")))
                        line.put("remaining_credit_quantity", DomainRules.quantityString(left))
                    }
                }
        }
        JSONObject().put("total_outstanding_cents", invoices.sumOf { it.getLong("balance_cents") })
            .put("customers", JSONArray(rows(doc, "customers", branch).map { JSONObject().put("id", it.getString("id")).put("name", it.getString("name")) }))
            .put("invoices", JSONArray(invoices))
            .put("receipts", JSONArray(rows(doc, "account_receipts", branch).map { it.copy() }))
            .put("credit_notes", JSONArray(credits.map { it.copy() }))
    }

    /**
     * Records money a customer paid against open invoices. A bank reference may be recorded once
     * in a branch; cash counts in the receiver's open shift.
     */
    fun receiveAccountPayment(command: JSONObject): JSONObject = retail("ACCOUNT_RECEIPT_RECORDED", "checkout", command) { next, session, time ->
        val branch = session.getString("branch_id")
        val payment = NativeReceivableRules.paymentCommand(command)
        val method = payment.getString("paymentMethod")
        val customer = find(next, "customers", payment.getString("customerId"), branch) ?: error("The customer is not in this branch")
        val evidence = payment.getString("evidence")
        require(
            method != "EFT" || (rows(next, "account_receipts", branch) + rows(next, "orders", branch)).none {
                it.optString("payment_method") == "EFT" && it.optString("evidence", it.optString("external_reference")).equals(evidence, true)
            },
        ) { "This bank reference was already recorded in this branch" }
        val allocations = JSONArray(payment.getJSONArray("allocations").objects().map { allocation ->
            val invoice = find(next, "account_invoices", allocation.getString("invoiceId"), branch)
                ?.takeIf { it.getString("customer_id") == customer.getString("id") } ?: error("An allocated invoice is not this customer's")
            require(allocation.getLong("amountCents") <= balance(next, invoice)) { "An allocation exceeds the invoice's outstanding balance." }
            JSONObject().put("invoice_id", invoice.getString("id")).put("amount_cents", allocation.getLong("amountCents"))
        })
        val receipt = stamped(session, time).put("operation_id", payment.getString("operationId")).put("status", "RECORDED")
            .put("currency", "ZAR").put("verification", "OPERATOR_RECORDED").put("bank_verified", false)
            .put("customer_id", customer.getString("id")).put("payment_method", method).put("amount_cents", payment.getLong("amountCents"))
            .put("evidence", evidence).put("allocations", allocations)
            .put("shift_id", (if (method == "CASH") openShift(next, session) else null) ?: JSONObject.NULL)
            .put("actor_id", session.getString("user_id")).put("actor_username", session.getString("username")).put("command", payment)
        insert(next, "account_receipts", receipt)
        journal(next, session, time, "ACCOUNT_RECEIPT", receipt.getString("id"), NativeReceivableRules.receiptJournal(method, payment.getLong("amountCents")))
        "account_receipts" to receipt
    }

    /**
     * Credits quantities of an unpaid invoice at their share of its price, tax and cost. Restocked
     * goods go back at their invoiced cost.
     */
    fun creditAccountInvoice(command: JSONObject): JSONObject = retail("ACCOUNT_CREDIT_POSTED", "refund", command) { next, session, time ->
        val branch = session.getString("branch_id")
        val credit = NativeReceivableRules.creditCommand(command)
        val invoice = find(next, "account_invoices", credit.getString("invoiceId"), branch) ?: error("The invoice is not in this branch")
        val restock = credit.getBoolean("restock")
        val note = stamped(session, time)
        val mover = mover(next, session, time)
        val earlier = rows(next, "account_credit_lines", branch)
        val invoiced = invoice.getJSONArray("lines").objects().associateBy { it.getString("id") }
        val lines = JSONArray(credit.getJSONArray("lines").objects().map { line ->
            val source = invoiced[line.getString("lineId")] ?: error("A credited line is not on this invoice")
            val quantity = DomainRules.quantity(line.get("quantity"), false)
            val before = returned(earlier, source.getString("id"))
            val total = share(source, "line_total_cents", before, quantity)
            require(total > 0L) { "Combine the credit quantity so it is at least one cent" }
            val vat = share(source, "vat_cents", before, quantity)
            val allocated = share(source, "cost_cents", before, quantity)
            val back = restock && source.optString("kind") != "SERVICE"
            if (back) {
                val item = find(next, "inventory_items", source.getString("item_id"), branch) ?: error("${source.getString("name")} is no longer in this branch")
                mover.move(
                    item, DomainRules.quantity(item.get("stock_quantity")).add(quantity),
                    DomainRules.addMoney(stockValue(item), allocated), "ACCOUNT_CREDIT_RESTOCK", note.getString("id"),
                )
            }
            stamped(session, time).put("credit_note_id", note.getString("id")).put("invoice_id", invoice.getString("id"))
                .put("original_line_id", source.getString("id")).put("item_id", source.getString("item_id"))
                .put("kind", source.optString("kind", "PRODUCT")).put("name", source.getString("name"))
                .put("quantity", DomainRules.quantityString(quantity)).put("unit", source.getString("unit"))
                .put("tax_code", source.getString("tax_code")).put("line_total_cents", total).put("vat_cents", vat)
                .put("net_cents", total - vat).put("cost_cents", if (back) allocated else 0L).put("original_cost_allocation_cents", allocated)
        })
        fun sum(field: String) = lines.objects().fold(0L) { sum, line -> DomainRules.addMoney(sum, line.getLong(field)) }
        val total = sum("line_total_cents")
        val vat = sum("vat_cents")
        val cost = sum("cost_cents")
        require(total <= balance(next, invoice)) { "The credit exceeds the invoice's outstanding balance" }
        note.put("operation_id", credit.getString("operationId")).put("status", "POSTED").put("currency", "ZAR")
            .put("invoice_id", invoice.getString("id")).put("customer_id", invoice.getString("customer_id"))
            .put("reason", credit.getString("reason")).put("restock", restock).put("command", credit)
            .put("total_cents", total).put("vat_cents", vat).put("net_cents", total - vat).put("cost_cents", cost)
            .put("actor_id", session.getString("user_id")).put("lines", lines)
        insert(next, "account_credit_notes", note)
        lines.objects().forEach { insert(next, "account_credit_lines", it.copy()) }
        journal(next, session, time, "ACCOUNT_CREDIT", note.getString("id"), reversed(NativeReceivableRules.invoiceJournal(total, total - vat, vat, cost)))
        "account_credit_notes" to note
    }

    // Backups, restore and sync.

    /**
     * The whole signed-in business, private workspaces included, for the owner while the vault
     * is unlocked.
     */
    fun exportBusiness(): JSONObject = synchronized(this) {
        requireRealBusiness("Export")
        requireVault(requireSession())
        doc().copy()
    }

    /**
     * Throws unless the snapshot is a whole, consistent business: its shape and limits, customer
     * accounts, workspaces with their command history and trust ledgers, and tender evidence.
     */
    fun validateSyncSnapshot(snapshot: JSONObject) {
        val value = NativeSyncProtocol.normalize(snapshot)
        val profile = value.getJSONObject("profile").getString("id")
        val records = value.getJSONArray("records")
        val domains = value.optJSONArray("domains") ?: JSONArray()
        val ids = { kind: String -> value.getJSONArray(kind).objects().map { it.getString("id") }.toSet() }
        NativeLocalDomainBackup.validate(domains, profile, ids("branches"), ids("users"), records, NativeReceivableSchema.validate(records, domains))
        val lookup = { type: String, id: String ->
            records.objects().firstOrNull { it.getString("type") == type && it.getJSONObject("data").getString("id") == id }?.getJSONObject("data")
        }
        records.objects().forEach { record ->
            val row = record.getJSONObject("data")
            when (record.getString("type")) {
                NativeExternalTenderEvidence.TYPE -> NativeExternalTenderEvidence.validate(row, lookup)
                NativeExternalTenderEvidence.RESOLUTION_TYPE -> NativeExternalTenderEvidence.validateResolution(
                    row, lookup(NativeExternalTenderEvidence.TYPE, row.getString("evidence_id")) ?: error("Resolved tender evidence is missing"), lookup,
                )
            }
        }
    }

    /**
     * Adds a business that is not yet on this device, as given, and returns its id and name.
     */
    private fun add(snapshot: JSONObject): JSONObject {
        validateSyncSnapshot(snapshot)
        val profile = snapshot.getJSONObject("profile")
        require(registryRows().none { it.getString("id") == profile.getString("id") }) { "This business already exists on this device" }
        write(file(profile.getString("id")), snapshot.toString())
        register(snapshot)
        return JSONObject().put("id", profile.getString("id")).put("name", profile.getString("name"))
    }

    /**
     * Restores a backup as a new business of its own: the business id is replaced everywhere it
     * occurs, so the copy is isolated from the original. Its logins keep their passwords.
     */
    fun importBusiness(snapshot: JSONObject): JSONObject = synchronized(this) {
        val ids = mapOf(snapshot.getJSONObject("profile").getString("id") to newId())
        add(NativeLocalDomainBackup.remap(snapshot, ids) as JSONObject)
    }

    /**
     * Adds a synced business with its own id, on a device that does not have it yet.
     */
    fun joinSyncSnapshot(snapshot: JSONObject): JSONObject = synchronized(this) { add(snapshot.copy()) }

    /**
     * Replaces the signed-in business with a merged snapshot, only while it is still the one the
     * merge started from.
     */
    fun applySyncSnapshot(snapshot: JSONObject, expectedFingerprint: String) {
        synchronized(this) {
            val current = exportBusiness()
            require(snapshot.getJSONObject("profile").getString("id") == current.getJSONObject("profile").getString("id")) {
                "This snapshot belongs to another business"
            }
            check(NativeSyncProtocol.fingerprint(current) == expectedFingerprint) {
                "This business changed while it synced. Sync again to include those changes."
            }
            validateSyncSnapshot(snapshot)
            val next = snapshot.copy()
            commit(next)
            register(next)
        }
    }

    private companion object {
        const val WRONG_LOGIN = "The username or password is incorrect"
        const val MAX_FAILURES = 5
        const val LOCKOUT_MILLIS = 15 * 60 * 1000L
        const val MAX_LOCKOUT_MILLIS = 24 * 60 * 60 * 1000L
        // The sync snapshot limit, so every business stays exportable.
        const val MAX_DOCUMENT = NativeSyncProtocol.MAX_PLAIN
        const val MAX_BRANCHES = 100
        const val MAX_USERS = 500
        const val MAX_RECORDS = 20_000
        const val MAX_REVISION = 20_000L
        const val MAX_EFFECTS = 20_000
    }
}
