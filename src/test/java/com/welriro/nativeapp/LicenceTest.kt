/*
 * Checks the subscription licence page and the licence, trial and entitlement objects behind
 * MainActivity. It covers the local Medium trial, activation requests, refused signed licences,
 * and organisation licences and hosted collections behind a cloud sign-in. Cloud-backed tests
 * start a StandInCloud and a service behind it and point the app at them through system
 * properties; stop() closes every service and clears those properties. Trial timing is tested
 * directly on NativeLicenseTrial with pairs of wall-clock and elapsed times. The trial file on
 * disk is also edited to check that a changed body is refused rather than reset.
 */
package com.welriro.nativeapp

import android.app.Activity
import android.app.AlertDialog
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import java.time.LocalDate
import java.time.ZoneOffset
import java.util.Base64
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class LicenceTest {
    private val services = mutableListOf<AutoCloseable>()

    /** The cloud stand-in, with the organisation's existing account, and a stand-in behind its sign-in, both set as the app's endpoints. */
    private fun <T : AutoCloseable> behindCloud(setting: String, service: (StandInCloud) -> T, endpoint: (T) -> String): T {
        // Trusts StandInTls first, then registers the cloud and the service in services so that
        // stop() closes both. The properties are set before any Driver is built.
        StandInTls.trust()
        val cloud = StandInCloud(setOf(INVITE)).also(services::add)
        System.setProperty("native.cloud.endpoint", cloud.endpoint)
        return service(cloud).also { services += it; System.setProperty(setting, endpoint(it)) }
    }

    @After
    fun stop() {
        services.forEach { it.close() }
        // System properties are process-wide, so if they stayed set, later tests would be pointed
        // at closed services.
        listOf("native.cloud.endpoint", "native.organization.endpoint", "native.collections.endpoint").forEach(System::clearProperty)
    }

    /**
     * Signs in to the cloud with the invite, creating the account that the refusal and collections
     * tests expect to exist.
     */
    private fun Driver.cloud() = NativeCloudClient(NativeCloudHttp(), NativeCloudDiskJournal(activity)).apply { signIn(EMAIL, PASSWORD.toCharArray(), INVITE) }
    private fun Driver.create(name: String) {
        // Creating another business needs the start page, so a signed-in owner is signed out
        // first.
        if (sees("Sign out")) tap("Sign out")
        createBusiness(name)
    }

    private fun Driver.until(text: String, done: () -> Boolean = { sees(text) }) {
        val end = System.currentTimeMillis() + 30_000
        // Polls done for up to 30 seconds, 25 ms apart, draining the main looper before each
        // check; the failure lists the visible texts.
        while (true) { idle(); if (done()) return; if (System.currentTimeMillis() > end) break; Thread.sleep(25) }
        throw AssertionError("'$text' never showed in ${texts()}")
    }

    private fun Driver.session() = activity.store.session()!!
    /**
     * The tenant is the signed-in business's profile id.
     */
    private fun Driver.tenant() = JSONObject().put("tenant_id", session().getString("profile_id"))

    @Test
    fun trialOpensTheMediumPlanOncePerInstallation() {
        val app = Driver().apply { create("Corner Shop") }
        assertFalse("vision" in app.activity.entitlements.capabilities(app.session(), app.tenant()))
        app.tap("Subscription licence")
        assertTrue(app.sees("Plan: Solo"))
        // The tap opens a confirmation dialog, and its positive button starts the trial.
        app.tap("Start free five-day Medium trial")
        (ShadowAlertDialog.getLatestAlertDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.until("Your five-day local trial has started.")
        assertTrue(app.sees("Plan: Medium"))
        assertFalse(app.sees("Start free five-day Medium trial"))
        assertTrue("vision" in app.activity.entitlements.capabilities(app.session(), app.tenant()))
        assertEquals(NativeLicenseLimits.forPlan("medium"), app.activity.licence.limits(app.session(), app.tenant()))
        app.tap("Back")
        // This is the same installation with a new business, and the trial does not come back for
        // it.
        app.create("Second Shop")
        app.tap("Subscription licence")
        assertTrue(app.sees("Plan: Solo"))
        assertFalse(app.sees("Start free five-day Medium trial"))
        // Calling startTrial directly goes around the hidden button and is still refused.
        val again = runCatching { app.activity.licence.startTrial(app.session()) }
        assertTrue(again.exceptionOrNull()!!.message!!.contains("already used"))
    }

    @Test
    fun activationRequestIsCopiedAndForgedLicencesAreRefused() {
        val app = Driver().apply { create("Corner Shop") }
        app.tap("Subscription licence")
        app.tap("Copy activation request")
        val clip = (app.activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!.getItemAt(0).text.toString()
        // After the prefix, the copied request is base64url-encoded JSON carrying the tenant and
        // installation ids.
        val request = JSONObject(String(Base64.getUrlDecoder().decode(clip.removePrefix("IVREQ1."))))
        assertEquals(app.session().getString("profile_id"), request.getString("tenant_id"))
        assertEquals(app.activity.licence.installationId(), request.getString("installation_id"))
        app.type("Signed licence", "not a licence")
        app.tap("Verify and install licence")
        app.until("Use a signed IVB licence file.")
        // Builds a well-formed v1 token for the large plan whose 64-byte signature is a constant
        // fill, so only the signature check can refuse it.
        val payload = JSONObject().put("version", 2).put("tenant_id", request.getString("tenant_id")).put("plan", "large")
        val forged = "v1." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toString().toByteArray()) +
            "." + Base64.getUrlEncoder().withoutPadding().encodeToString(ByteArray(64) { 7 })
        val file = File(app.activity.cacheDir, "shop.ivlicense.json").apply { writeText(JSONObject().put("license", JSONObject().put("token", forged)).toString()) }
        app.tap("Choose licence file")
        val picker = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.intent.action)
        // The picker covers the app: the result comes back before the app is resumed.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(app.activity)
        shadowOf(app.activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(file)))
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(app.activity)
        app.until("The licence signature could not be verified.")
        // The refused licence leaves the plan unchanged.
        assertTrue(app.sees("Plan: Solo"))
    }

    @Test
    fun organisationLicenceIsRefusedBehindTheCloudSignIn() {
        val organisation = behindCloud("native.organization.endpoint", { StandInOrganizationLicence(it::account) }, { it.endpoint })
        val app = Driver().apply { create("Corner Shop") }
        // Signs in once so that the organisation account exists on the cloud, then closes that
        // client.
        app.cloud().close()
        app.tap("Subscription licence")
        app.tap("Sign in for supplied licence")
        app.type("Organisation cloud email", EMAIL)
        app.type("Organisation cloud password", PASSWORD)
        app.tap("Sign in and activate supplied licence")
        app.until(REFUSAL)
        assertTrue(app.sees("Signed in: $EMAIL"))
        app.tap("Refresh supplied licence")
        // Waits until the service has refused twice, once for the sign-in activation and once for
        // the refresh.
        app.until(REFUSAL) { organisation.refused.get() == 2 && app.sees(REFUSAL) }
        app.tap("Lock organisation account")
        assertTrue(app.sees("Sign in for supplied licence"))
        assertTrue(app.sees("Plan: Solo"))
    }

    @Test
    fun hostedCollectionsKeepDraftsAndRefusePaidCallsWithoutASignedLicence() {
        val collections = behindCloud("native.collections.endpoint", { StandInCollections(it::account) }, { it.endpoint })
        val app = Driver().apply { create("Corner Shop") }
        app.activity.licence.startTrial(app.session())
        val local = NativeRecurringLocal(app.activity.store)
        // The amount is given as 250.5 and the billing date is seven days ahead in UTC.
        local.save(JSONObject().put("request_key", "rent-2027-01").put("reference", "RENT-1").put("customer", "Sipho Dube")
            .put("email", "sipho@example.com").put("description", "Monthly rent").put("terms", "Collected on the billing date.")
            .put("amount", "250.5").put("frequency", 3).put("billing_date", LocalDate.now(ZoneOffset.UTC).plusDays(7).toString()))
        // Saving pads 250.5 to two decimals, giving 250.50.
        assertEquals("250.50", local.drafts().getJSONObject(0).getJSONObject("request").getString("amount"))
        val cloud = app.cloud()
        val http = NativeRecurringHttp()
        // The authenticated status call shows that the cloud session works before the licence
        // check is tested.
        val status = cloud.withAuthenticatedToken { http.request("/native/v1/status", "GET", it, null, emptyMap()) }
        assertEquals(200, status.status)
        // Licence headers for online_checkout are built on each call from the current session.
        val client = NativeRecurringClient(cloud, http, local::authorize, NativeRecurringProtocol.scope(app.session())) {
            app.activity.licence.requestHeaders(app.session(), "online_checkout")
        }
        assertNull(client.connect())
        // Counts the requests so far; an unchanged count after register shows the refusal came
        // before any request reached the collections service.
        val sent = collections.requests.get()
        val refused = runCatching { client.register("Corner Shop", "help@corner.example") }.exceptionOrNull()!!
        assertEquals("This action requires a valid signed subscription for this business and device.", refused.message)
        assertEquals(sent, collections.requests.get())
        client.close()
    }

    @Test
    fun trialLastsFiveDaysAndSettingTheClockBackCannotStretchIt() {
        val start = 1_800_000_000_000L
        val hour = 3_600_000L
        val profile = "PROFILE-1"
        val device = "INSTALL-" + "0".repeat(8) + "-0000-0000-0000-" + "0".repeat(12)
        // The trial begins at wall time start with an elapsed time of 1000 ms.
        val begun = NativeLicenseTrial.start(profile, device, start, 1_000)
        // After 96 hours on both clocks, four days in, the trial is still active.
        val day4 = NativeLicenseTrial.observe(begun, profile, device, start + 96 * hour, 1_000 + 96 * hour)
        assertTrue(day4.getBoolean("active"))
        // Moving the wall clock back to start while elapsed time advances to 97 hours is refused.
        val refused = runCatching { NativeLicenseTrial.observe(day4, profile, device, start, 1_000 + 97 * hour) }
        assertTrue(refused.exceptionOrNull()!!.message!!.contains("clock moved backwards"))
        // The wall clock held still for a day while the device kept running: the elapsed time still ends the trial.
        val held = NativeLicenseTrial.observe(day4, profile, device, start + 96 * hour, 1_000 + 120 * hour)
        assertFalse(held.getBoolean("active"))
        // Resetting elapsed time to 0 with the wall clock just under 120 hours does not revive an
        // ended trial.
        assertFalse(NativeLicenseTrial.observe(held, profile, device, start + 120 * hour - 1, 0).getBoolean("active"))
    }

    @Test
    fun editedTrialStorageIsRefusedRatherThanReset() {
        val app = Driver().apply { create("Corner Shop") }
        app.activity.licence.startTrial(app.session())
        val file = File(app.activity.noBackupFilesDir, "native-licensing-v1/trial.json")
        val envelope = JSONObject(file.readText())
        val body = JSONObject(envelope.getString("body"))
        // Shifts the start one trial length later and the end one more length after that, leaving
        // the envelope's other fields as they were.
        val later = body.getLong("started_at") + NativeLicenseTrial.DURATION_MS
        file.writeText(envelope.put("body", body.put("started_at", later).put("expires_at", later + NativeLicenseTrial.DURATION_MS).toString()).toString())
        // The changed body fails the integrity check instead of being read.
        assertTrue(runCatching { app.activity.licence.status(app.session()) }.exceptionOrNull()!!.message!!.contains("integrity failed"))
        assertFalse("vision" in app.activity.entitlements.capabilities(app.session(), app.tenant()))
        // A new trial cannot be started over the edited file either.
        assertTrue(runCatching { app.activity.licence.startTrial(app.session()) }.isFailure)
    }

    private companion object {
        const val INVITE = "ORG-INVITE-2026"
        const val EMAIL = "admin@organisation.example"
        const val PASSWORD = "Organisation-Pass-2026"
        const val REFUSAL = "No organisation licence is available for this account."
    }
}
