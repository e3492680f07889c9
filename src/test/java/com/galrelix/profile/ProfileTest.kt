/*
 * Checks the profile screen and its edit form as seed user 74. The stored user starts with only an
 * id, a token and a balance. The test waits for the app to fill in the name, then opens the
 * profile through the bottom navigation and the edit form from it. A refused update with a short
 * password must keep the stored user. An accepted update must replace the name and address, keep
 * the token, and return to the profile showing the new values. answer() handles each
 * SweetAlertDialog step by title.
 */
package com.galrelix.profile

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.TextView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.TestSupport.waitFor
import com.galrelix.app.App
import com.galrelix.home.ScrollingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Profile and its edit, as seed user 74 (only this test changes it). */
@RunWith(RobolectricTestRunner::class)
class ProfileTest {

    @Before
    fun server() = TestSupport.startServer()

    private fun answer(a: ScrollingActivity, title: String, content: String? = null) {
        // Matches only a showing dialog with the expected title, so an earlier dialog still in
        // ShadowDialog cannot satisfy the wait.
        waitFor { (ShadowDialog.getLatestDialog() as? SweetAlertDialog)?.let { it.isShowing && it.titleText == title } == true }
        val d = ShadowDialog.getLatestDialog() as SweetAlertDialog
        // Content is checked only when the caller passes it; the confirmation question is checked
        // by its title alone.
        if (content != null) assertEquals(content, d.contentText)
        d.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
        waitFor { true }
    }

    @Test
    fun profileEditStoresReturnedUserAndProfileShowsIt() {
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", Context.MODE_PRIVATE).edit()
            .putString("auth_user", JSONObject().put("id", "74").put("tocken", "tok-wprofile").put("balance", "0").toString()).commit()
        val a = Robolectric.buildActivity(ScrollingActivity::class.java).setup().get()
        // The stored user has no name, so a non-empty name shows the user reply has been stored.
        waitFor { App.user()!!.name.isNotEmpty() }
        a.findViewById<View>(R.id.accountFragment).performClick()
        waitFor { a.findViewById<View>(R.id.profile_edit) != null }
        assertEquals("Paula Profile", a.findViewById<TextView>(R.id.profile_name).text.toString())
        a.findViewById<View>(R.id.profile_edit).performClick()
        waitFor { a.findViewById<View>(R.id.profile_update_button) != null }
        assertEquals("Kiosk 3", a.findViewById<EditText>(R.id.profile_address).text.toString())
        a.findViewById<EditText>(R.id.profile_name).setText("Paula Pro")
        a.findViewById<EditText>(R.id.profile_address).setText("Dock 9")

        // a refused update keeps the stored user and the edit screen
        a.findViewById<EditText>(R.id.profile_password).setText("abc")
        a.findViewById<View>(R.id.profile_update_button).performClick()
        answer(a, "Are you sure!")
        // The server rejects the three-letter password, and confirming the failure leaves the edit
        // form open.
        answer(a, "FAILURE", "Password too short")
        assertEquals("Paula Profile", App.user()!!.name)
        // Clearing the password means the second update does not send the rejected short password
        // again.
        a.findViewById<EditText>(R.id.profile_password).setText("")

        a.findViewById<View>(R.id.profile_update_button).performClick()
        answer(a, "Are you sure!")
        answer(a, "SUCCESS", "Profile updated")
        waitFor { a.supportFragmentManager.findFragmentById(R.id.container) is ProfileFragment && a.findViewById<View>(R.id.profile_edit) != null }
        assertEquals(listOf("Paula Pro", "paula@wallet.test", "Dock 9"),
            listOf(R.id.profile_name, R.id.profile_email, R.id.profile_address).map { a.findViewById<TextView>(it).text.toString() })
        // Name and address come from the returned user, while the token stays the one stored at
        // the start.
        assertEquals(listOf("Paula Pro", "Dock 9", "tok-wprofile"), App.user()!!.let { listOf(it.name, it.address, it.tocken) })
    }
}
