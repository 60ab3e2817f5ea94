/*
 * Keeps the owner's local record of recurring collection drafts, the cached statement and
 * unconfirmed provider actions, and runs the two-step handshake with a remote client. Every write
 * goes through change, which locks the store, checks the owner again and applies a mutation
 * through the store's revisioned domain command. submit and action write an unconfirmed marker
 * before calling the client and confirm it afterwards, so an interrupted call leaves a visible
 * state that controls any retry.
 */
package com.welriro.nativeapp

import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject

class NativeRecurringLocal(private val store: NativeStore) {
    /**
     * Captured once at construction; authorize compares each later session against this owner.
     */
    private val owner = NativeExportScope.owner(store.session())

    fun authorize() = owner.requireCurrentOwner(store.session())

    fun state(): JSONObject {
        synchronized(store) {
            authorize()
            return store.domainRead("recurring_collections").getJSONObject("state")
        }
    }

    /**
     * Reads the current revision and passes it to domainCommand with a fresh key; the callback
     * checks the owner again, lets the mutation edit state in place and stores its return value as
     * result.
     */
    private fun change(kind: String, mutation: (JSONObject) -> JSONObject): JSONObject {
        synchronized(store) {
            authorize()
            val current = store.domainRead("recurring_collections")
            val key = NativeRecurringProtocol.freshKey()
            val request = JSONObject().put("kind", kind)
            return store.domainCommand(
                "recurring_collections", key, request, current.getLong("revision"),
                "staff"
            ) { state, _, _ ->
                authorize()
                JSONObject().put("state", state).put("result", mutation(state))
            }
        }
    }

    fun drafts(): JSONArray = state().optJSONArray("drafts") ?: JSONArray()

    fun save(input: JSONObject): JSONObject {
        // Validated before locking, so malformed input fails without touching the store.
        val request = NativeRecurringProtocol.schedule(input)
        return change("save_draft") { state ->
            val drafts = state.optJSONArray("drafts") ?: JSONArray().also {
                state.put("drafts", it)
            }
            // With 199 drafts a save still succeeds; with 200 the next save fails.
            require(drafts.length() < 200) { "Review existing draft schedules before adding more." }
            // A repeated request_key is rejected, which keeps the draft lookup below unique.
            for (index in 0 until drafts.length()) {
                require(drafts.getJSONObject(index).getJSONObject("request")
                    .getString("request_key") != request.getString("request_key")
                )
            }
            val draft = JSONObject().put("request", request).put("state", "LOCAL_DRAFT")
                .put("created_at", Instant.now().toString())
            drafts.put(draft)
            // Returns a copy, so the caller cannot alter the stored draft.
            JSONObject(draft.toString())
        }
    }

    private fun draft(state: JSONObject, key: String): JSONObject {
        val drafts = state.getJSONArray("drafts")
        val matches = (0 until drafts.length()).map { drafts.getJSONObject(it) }.filter {
            it.getJSONObject("request").getString("request_key") == key
        }
        // Exactly one draft may carry the request key; duplicates fail closed.
        return matches.singleOrNull()
            ?: throw IllegalStateException("The draft is not in this business branch.")
    }

    @Throws(Exception::class)
    fun submit(key: String, client: NativeRecurringClient): JSONObject {
        authorize()
        store.requireRealBusiness("Submitting a hosted collection schedule")
        val draft = draft(state(), key)
        // SUBMISSION_UNCONFIRMED is accepted, so a submit whose outcome was lost can be sent again
        // with the same stored request.
        require(draft.getString("state") in setOf("LOCAL_DRAFT", "SUBMISSION_UNCONFIRMED")) {
            "This draft was already submitted. Read its cloud schedule."
        }
        val request = JSONObject(draft.getJSONObject("request").toString())
        // Marked before the client call: if create throws, the draft stays SUBMISSION_UNCONFIRMED
        // rather than returning to LOCAL_DRAFT.
        change("begin_submission") { state ->
            draft(state, key).put("state", "SUBMISSION_UNCONFIRMED")
            JSONObject().put("request_key", key)
        }
        authorize()
        val result = client.create(request)
        authorize()
        // Reached only when create returns; the returned id becomes the draft's mandate_id.
        change("confirm_submission") { state ->
            draft(state, key).put("state", "SUBMITTED").put("mandate_id", result.getString("id"))
                .put("confirmed_at", Instant.now().toString())
            JSONObject().put("mandate_id", result.getString("id"))
        }
        return result
    }

    fun cache(email: String, ledger: JSONObject) {
        authorize()
        store.requireRealBusiness("Caching a hosted collections statement")
        // Stores a copy of the ledger with the time and cloud email, replacing any earlier one.
        change("cache_ledger") { state ->
            state.put("ledger", JSONObject(ledger.toString()))
                .put("ledger_at", Instant.now().toString()).put("cloud_email", email)
            JSONObject().put("cached", true)
        }
    }

    fun action(
        client: NativeRecurringClient, id: String, action: String,
        extra: JSONObject = JSONObject()
    ): JSONObject {
        authorize()
        store.requireRealBusiness("Requesting a provider collection action")
        NativeRecurringProtocol.mandate(id)
        val key = NativeRecurringProtocol.freshKey()
        change("begin_provider_action") { state ->
            val pending = state.optJSONObject("pending_actions") ?: JSONObject().also {
                state.put("pending_actions", it)
            }
            val earlier = pending.optJSONObject(id)
            // While an earlier action on this mandate is unconfirmed, only refresh, a repeated
            // link, or an allocate whose extra serialises identically may proceed; for example,
            // pause after an unconfirmed cancel fails.
            require(
                earlier == null || action == "refresh" ||
                    action == "link" && earlier.optString("action") == "link" ||
                    action == "allocate" && earlier.optString("action") == "allocate" &&
                    earlier.optJSONObject("extra")?.toString() == extra.toString()
            ) {
                "An earlier request is unconfirmed. Refresh provider status before another action."
            }
            // Overwrites any earlier entry, so a retry replaces the older request_key.
            pending.put(id, JSONObject().put("request_key", key).put("action", action)
                .put("extra", JSONObject(extra.toString())).put("created_at", Instant.now().toString()))
            JSONObject().put("request_key", key)
        }
        authorize()
        // The request_key travels in the body alongside the caller's extra fields.
        val body = JSONObject(extra.toString()).put("request_key", key)
        val result = client.action(id, action, body)
        authorize()
        change("confirm_provider_action") { state ->
            val pending = state.getJSONObject("pending_actions")
            // Fails if another call replaced the pending entry in the meantime, which leaves that
            // newer entry in place.
            require(pending.getJSONObject(id).getString("request_key") == key)
            pending.remove(id)
            JSONObject().put("confirmed", true)
        }
        return result
    }
}
