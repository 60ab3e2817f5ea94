/*
 * Runs the cloud backup screens through Driver against a local cloud over TLS, and simulates two
 * devices by swapping the app's data directories. The tests cover account sign-in, sign-out and
 * deletion, failed and retried uploads, restoring a backup as a new business, joining a synced
 * business, and two-way sync with a conflict. They also check that the store refuses sample
 * businesses, incomplete history and stale sync snapshots. Helpers wait for screen text and fill
 * whichever dialog is showing.
 */
package com.welriro.nativeapp

import android.app.AlertDialog
import android.widget.EditText
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowAlertDialog

/** Cloud backups, restore, sync and join against the cloud stand-in, on one or two devices. */
@RunWith(RobolectricTestRunner::class)
class CloudBackupTest {
    /**
     * The cloud accepts INVITE as its one activation invitation, which only a first sign-in needs.
     */
    private val cloud = StandInCloud(setOf(INVITE))
    /**
     * Name of the device whose data currently sits in the live directories; on() uses it to label
     * the directories it moves aside.
     */
    private var device = "first"

    @Before
    fun point() {
        StandInTls.trust()
        // The app finds the cloud through this system property. It is cleared after each test, so
        // the next test starts with no endpoint set.
        System.setProperty(ENDPOINT, cloud.endpoint)
    }

    @After
    fun stop() {
        cloud.close()
        System.clearProperty(ENDPOINT)
    }

    private fun Driver.await(text: String) {
        // Polls for up to 60 seconds, sleeping 20 ms and then idling the main looper between
        // checks.
        val end = System.currentTimeMillis() + 60_000
        while (!sees(text)) {
            assertTrue("No '$text' in ${texts()}", System.currentTimeMillis() < end)
            Thread.sleep(20)
            idle()
        }
    }

    /** Fills the fields of the dialog now showing, in order, and taps its positive button. */
    private fun Driver.confirm(vararg values: String) {
        idle()
        val dialog = ShadowAlertDialog.getLatestAlertDialog() as AlertDialog
        // zip pairs the fields, in view order, with the values and stops at the shorter list, so
        // confirm() with no values only presses the positive button.
        views(dialog.window!!.decorView).filterIsInstance<EditText>().zip(values).forEach { (field, value) -> field.setText(value) }
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun Driver.business() = apply {
        createBusiness(password = OWNER)
        // One inventory item gives backups, restores and syncs a record to check.
        activity.store.saveRecord("inventory_items", JSONObject().put("name", "Bread").put("price_cents", 1500).put("stock_quantity", "4").put("unit", "each"))
    }

    private fun Driver.cloudSignIn(invite: String = "") {
        type("Cloud account email", EMAIL)
        type("Cloud password", CLOUD)
        // Later sign-ins pass an empty invitation.
        type("Activation invitation (first sign-in only)", invite)
        tap("Sign in to cloud")
        await("Signed in: ")
    }

    private fun Driver.signIn() {
        await("Username")
        type("Username", "thandi")
        type("Password", OWNER)
        tap("Sign in")
    }

    private fun Driver.syncNow(expect: String = "Sync confirmed") {
        tap("Sync now")
        confirm(OWNER)
        await(expect)
    }

    /** Each device has its own app data: switching moves the other device's files aside. */
    private fun on(name: String) {
        val app = RuntimeEnvironment.getApplication()
        // Each data directory is renamed to carry the current device's name. Then the target
        // device's copy is moved back, or a fresh empty directory is made. For example, the first
        // switch to "second" leaves files.first behind and creates an empty files directory. A
        // failed rename or mkdirs fails the test through check.
        listOf(app.filesDir, app.noBackupFilesDir).forEach { dir ->
            check(dir.renameTo(File("${dir.path}.$device")))
            File("${dir.path}.$name").let { if (it.exists()) check(it.renameTo(dir)) else check(dir.mkdirs()) }
        }
        device = name
    }

    /** The first device syncs a new business; a second device with no local session joins it. */
    private fun paired(): Pair<Driver, Driver> {
        val first = Driver().business()
        first.tap("Cloud backups")
        first.cloudSignIn(INVITE)
        first.tap("Sync this business")
        first.syncNow()
        // The second device starts with empty data, so it has no local session.
        on("second")
        val second = Driver()
        second.tap("Cloud backups")
        second.cloudSignIn()
        second.tap("Join a synced business")
        second.tap("Find my synced businesses")
        second.await("Join this business")
        second.tap("Join this business")
        // The join confirmation takes no fields; the second device then signs in with a login from
        // the joined business.
        second.confirm()
        second.signIn()
        return first to second
    }

    private fun customer(store: NativeStore, field: String, value: String) {
        val row = store.records("customers").getJSONObject(0)
        // Sending the row's id and current version updates the first customer in place. Only its
        // name and the one given field are sent.
        store.saveRecord("customers", JSONObject().put("id", row.getString("id")).put("version", row.getLong("version")).put("name", row.getString("name")).put(field, value))
    }

    @Test
    fun cloudAccountIsRegisteredSignedOutAndDeletedOnlyWithItsPassword() {
        val app = Driver()
        app.tap("Cloud backups")
        app.cloudSignIn(INVITE)
        // A local login that appeared since the list was drawn shows the failure screen.
        app.activity.store.createBusiness("Corner Shop", NativeIndustries.options.first().value, "thandi", OWNER.toCharArray())
        app.tap("Join a synced business")
        app.await("Cloud backup needs attention")
        app.activity.store.signOut()
        app.tap("Return to cloud backups")
        app.await("Signed in: ")
        app.tap("Sign out of cloud")
        app.await("Sign in to cloud")
        app.cloudSignIn()
        app.tap("Delete cloud account and cloud copies")
        // A wrong cloud password with the right confirmation phrase deletes nothing.
        app.confirm("Wrong-Password-99", "DELETE ALL CLOUD DATA")
        app.await("Nothing was deleted")
        app.tap("Return to cloud backups")
        app.cloudSignIn()
        app.tap("Delete cloud account and cloud copies")
        app.confirm(CLOUD, "DELETE ALL CLOUD DATA")
        app.await("Cloud account deleted")
        app.tap("Back to local business")
        app.tap("Cloud backups")
        app.type("Cloud account email", EMAIL)
        app.type("Cloud password", CLOUD)
        app.tap("Sign in to cloud")
        // After deletion, the old cloud credentials no longer sign in.
        app.await("The cloud email or password is incorrect.")
    }

    @Test
    fun businessIsBackedUpAfterItsUnconfirmedUploadIsCheckedAndRetried() {
        val app = Driver().business()
        app.tap("Cloud backups")
        app.cloudSignIn(INVITE)
        // With the cloud stopped, the upload cannot be confirmed and is kept as a pending upload.
        cloud.stop()
        app.tap("Upload this business")
        app.confirm(OWNER)
        app.await("Cloud backup needs attention")
        cloud.start()
        // The endpoint of the restarted cloud is set again before returning to the screen.
        System.setProperty(ENDPOINT, cloud.endpoint)
        app.tap("Return to cloud backups")
        app.await("Check pending upload")
        app.tap("Check pending upload")
        // Checking alone leaves the backup unconfirmed; retrying the saved upload confirms it as
        // revision 1.
        app.await("This backup is still unconfirmed")
        app.tap("Return to cloud backups")
        app.await("Retry saved upload")
        app.tap("Retry saved upload")
        app.confirm(OWNER)
        app.await("Revision 1 is confirmed")
        app.tap("View cloud backups")
        app.await("Revision 1 ·")
        assertTrue(app.sees("Upload this business"))
        // A local login change since the list was drawn shows the failure screen, for syncing and deleting too.
        val profile = app.activity.store.session()!!.getString("profile_id")
        // The profile id kept above lets the loop sign the owner back in before each action is
        // tried while signed out.
        app.activity.store.signOut()
        app.tap("Upload this business")
        app.await("Cloud backup needs attention")
        listOf("Sync this business", "Delete cloud account and cloud copies").forEach { action ->
            app.activity.store.signIn(profile, "thandi", OWNER.toCharArray())
            app.tap("Return to cloud backups")
            app.await(action)
            app.activity.store.signOut()
            app.tap(action)
            app.await("Cloud backup needs attention")
        }
    }

    @Test
    fun backupIsRestoredAsANewBusinessAndSignedInWithALoginFromIt() {
        val app = Driver().business()
        val original = app.activity.store.session()!!.getString("profile_id")
        app.tap("Cloud backups")
        app.cloudSignIn(INVITE)
        app.tap("Upload this business")
        app.confirm(OWNER)
        app.await("Revision 1 is confirmed")
        app.tap("Back")
        app.tap("Sign out")
        app.tap("Cloud backups")
        app.cloudSignIn()
        app.tap("Review and restore")
        app.await("Review cloud restore")
        assertTrue(app.sees("Business: Corner Shop") && app.sees("Records: 1"))
        app.tap("Restore as a new local business")
        app.confirm()
        app.signIn()
        val session = app.activity.store.session()!!
        // The restore becomes a second profile with a new id, and its inventory item is owned by
        // that new id.
        assertNotEquals(original, session.getString("profile_id"))
        assertEquals(2, app.activity.store.profiles().length())
        val bread = app.activity.store.records("inventory_items").getJSONObject(0)
        assertEquals("Bread" to session.getString("profile_id"), bread.getString("name") to bread.getString("profile_id"))
    }

    @Test
    fun syncedBusinessIsJoinedOnADeviceWithoutALocalSession() {
        val (first, second) = paired()
        assertTrue(second.sees("Corner Shop"))
        // Joining keeps the first device's profile id rather than creating a new one.
        assertEquals(first.activity.store.session()!!.getString("profile_id"), second.activity.store.session()!!.getString("profile_id"))
        assertEquals("Bread", second.activity.store.records("inventory_items").getJSONObject(0).getString("name"))
    }

    @Test
    fun twoDevicesSyncEachOthersChangesAndAConflictingChangeIsReported() {
        val (first, second) = paired()
        second.activity.store.saveRecord("customers", JSONObject().put("name", "Ayanda"))
        second.tap("Cloud backups")
        second.cloudSignIn()
        second.tap("Sync this business")
        second.syncNow()
        on("first")
        first.activity.store.saveRecord("suppliers", JSONObject().put("name", "Mills"))
        first.tap("Review sync")
        // The first device's sync pulls the customer added on the second device and pushes its
        // supplier as cloud revision 3.
        first.syncNow("Cloud revision 3")
        assertEquals("Ayanda", first.activity.store.records("customers").getJSONObject(0).getString("name"))
        on("second")
        second.tap("Review sync")
        // The second device has no new changes, so its sync stays at revision 3 while pulling in
        // the supplier.
        second.syncNow("Cloud revision 3")
        assertEquals("Mills", second.activity.store.records("suppliers").getJSONObject(0).getString("name"))
        // Both devices now edit the same customer, and the first device syncs its edit as revision
        // 4.
        customer(second.activity.store, "phone", "0821234567")
        on("first")
        customer(first.activity.store, "email", "ayanda@example.com")
        first.tap("Review sync")
        first.syncNow("Cloud revision 4")
        on("second")
        second.tap("Review sync")
        val id = second.activity.store.records("customers").getJSONObject(0).getString("id")
        // The second device's sync stops for reconciliation, names the customer record, and keeps
        // its local phone edit.
        second.syncNow("Sync needs reconciliation")
        assertTrue(second.sees("customers/$id"))
        assertEquals("0821234567", second.activity.store.records("customers").getJSONObject(0).getString("phone"))
    }

    @Test
    fun sampleBusinessIsRefusedCloudBackups() {
        val app = Driver()
        app.tap("Explore ${NativeIndustries.options.first().label}")
        app.tap("Cloud backups")
        assertTrue(app.sees("Cloud backup is unavailable in a sample business."))
        app.activity.store.unlockDomainVault(NativeSampleData.PASSWORD.toCharArray())
        // Even with the sample's vault unlocked, exporting the business fails.
        assertTrue(runCatching { app.activity.store.exportBusiness() }.isFailure)
    }

    @Test
    fun restoreRefusesAnArchiveWithIncompleteWorkspaceHistory() {
        val store = Driver().business().activity.store
        store.unlockDomainVault(OWNER.toCharArray())
        val snapshot = store.exportBusiness()
        // Adds a workspace at revision 1 with empty receipts and effects. Import rejects it, and
        // the profile count stays at 1.
        snapshot.getJSONArray("domains").put(
            JSONObject().put("branch_id", store.session()!!.getString("branch_id")).put("module", "restaurant").put("revision", 1)
                .put("sensitive", false).put("state", JSONObject()).put("receipts", org.json.JSONArray()).put("effects", org.json.JSONArray()),
        )
        val refused = runCatching { store.importBusiness(snapshot) }.exceptionOrNull()
        assertEquals("Workspace revision has incomplete command history", refused?.message)
        assertEquals(1, store.profiles().length())
    }

    @Test
    fun mergedSnapshotIsRefusedWhenTheBusinessChangedDuringSync() {
        val store = Driver().business().activity.store
        store.unlockDomainVault(OWNER.toCharArray())
        val captured = store.exportBusiness()
        store.saveRecord("customers", JSONObject().put("name", "Ayanda"))
        // The snapshot taken before the new customer is applied with its own fingerprint. It is
        // refused because the business has changed since, and the customer stays.
        val refused = runCatching { store.applySyncSnapshot(captured, NativeSyncProtocol.fingerprint(captured)) }.exceptionOrNull()
        assertTrue(refused?.message.orEmpty().contains("changed while it synced"))
        assertEquals(1, store.records("customers").length())
    }

    /**
     * Shared settings: the endpoint property name, the accepted invitation, the cloud credentials
     * and the owner's local password.
     */
    private companion object {
        const val ENDPOINT = "native.cloud.endpoint"
        const val INVITE = "corner-shop-invite"
        const val EMAIL = "thandi@cornershop.example"
        const val CLOUD = "Cloud-Password-42"
        const val OWNER = "Correct-Horse-42"
    }
}
