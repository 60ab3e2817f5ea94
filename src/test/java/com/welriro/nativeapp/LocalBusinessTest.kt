/*
 * Tests the local business lifecycle through a Driver wrapped around a Robolectric activity.
 * Creating a business signs its owner in, while a short password is refused before any profile is
 * stored. Sign-in rejects a wrong password and locks after repeated failures. Product saving is
 * checked for its required-name rule and its version count, and a sample with several branches is
 * checked for branch switching. Each test builds its own Driver, so no state carries over between
 * tests.
 */
package com.welriro.nativeapp

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocalBusinessTest {
    /**
     * Creates a business with createBusiness's defaults and fails at once if the business name
     * does not appear, listing every visible text, so a broken setup is reported here rather than
     * by a later assertion.
     */
    private fun created(): Driver = Driver().apply {
        createBusiness()
        assertTrue(texts().toString(), sees("Corner Shop"))
    }

    @Test
    fun createBusinessSignsTheOwnerIn() {
        val app = created()
        assertEquals("owner", app.activity.store.session()!!.getString("role"))
        // No industry is passed, so the session must record the value of the first configured
        // industry option.
        assertEquals(NativeIndustries.options.first().value, app.activity.store.session()!!.getString("industry"))
    }

    @Test
    fun weakPasswordIsRefused() {
        val app = Driver()
        app.createBusiness(password = "short")
        assertTrue(app.dialog() != null)
        // A refused password must leave the profile list empty, with no half-created account.
        assertEquals(0, app.activity.store.profiles().length())
    }

    @Test
    fun signInRefusesAWrongPasswordAndAcceptsTheRightOne() {
        val app = created()
        app.tap("Sign out")
        assertNull(app.activity.store.session())
        app.tap("Sign in to a business")
        app.type("Username", "thandi")
        app.type("Password", "Wrong-Horse-42")
        app.tap("Sign in")
        assertTrue(app.dialog() != null)
        // The null session shows that the failed sign-in left nobody signed in.
        assertNull(app.activity.store.session())
        // Only the password is retyped; the username typed earlier is still in its field.
        app.type("Password", "Correct-Horse-42")
        app.tap("Sign in")
        assertTrue(app.sees("Products & stock"))
    }

    @Test
    fun repeatedWrongPasswordsLockTheLogin() {
        val app = created()
        val profile = app.activity.store.session()!!.getString("profile_id")
        app.activity.store.signOut()
        // Calls the store directly, and runCatching swallows each refusal so that all five
        // attempts run.
        repeat(5) { runCatching { app.activity.store.signIn(profile, "thandi", "Wrong-Horse-42".toCharArray()) } }
        val locked = runCatching { app.activity.store.signIn(profile, "thandi", "Correct-Horse-42".toCharArray()) }
        // Even the right password now fails, so the lock applies to the login itself and not only
        // to wrong passwords.
        assertTrue(locked.isFailure)
    }

    @Test
    fun productIsAddedAfterARequiredFieldIsFilledAndThenEdited() {
        val app = created()
        app.tap("Products & stock")
        app.tap("Add")
        app.type("Selling price (cents) *", "1500")
        app.type("Stock quantity *", "4")
        app.tap("Save")
        assertTrue(app.dialog()!!.contains("Product name"))
        // The save is refused and nothing is written until the name is filled.
        assertEquals(0, app.activity.store.records("inventory_items").length())
        app.type("Product name *", "Bread")
        app.tap("Save")
        assertTrue(app.sees("Bread"))
        app.tap("Edit")
        app.type("Product name *", "Brown bread")
        app.tap("Save")
        val saved = app.activity.store.records("inventory_items").getJSONObject(0)
        assertEquals("Brown bread", saved.getString("name"))
        // One save plus one edit gives version 2.
        assertEquals(2, saved.getLong("version"))
        app.tap("‹ Back")
        app.tap("Sign out")
        assertFalse(app.sees("Products & stock"))
    }

    @Test
    fun aLoginWithSeveralBranchesChoosesAnother() {
        val app = Driver()
        app.tap("Explore ${NativeSampleData.industries.first().label}")
        app.tap("Choose branch")
        app.tap("Sample second branch")
        assertEquals("Sample second branch", app.activity.store.session()!!.getString("branch_name"))
        assertTrue(app.sees("Sample second branch"))
    }
}
