/*
 * Drives the login, PIN, splash and drawer screens with Robolectric against the stub server that
 * setUp starts through TestSupport. Helpers store the seed user and an optional PIN in the
 * auth_user prefs, type into fields and then idle the main looper, and hand a finished child's
 * result back to its parent. Each test follows one path to its end and checks prefs, started
 * intents, toasts and SweetAlert dialogs.
 */
package com.galrelix.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.home.ScrollingActivity
import com.galrelix.splash.SplashActivity
import com.google.android.material.navigation.NavigationView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import java.time.Duration
import cn.pedant.SweetAlert.R as SR

/** Signing in against the stand-in server (seed user "agent"), the PIN screen, splash and drawer. */
@RunWith(RobolectricTestRunner::class)
class AuthFlowTest {
    /**
     * These are getters, so each use reads the application of the current test run.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("auth_user", Context.MODE_PRIVATE)
    /**
     * The stored user JSON; tok-agent is also the token the login test expects to find in prefs
     * after a real sign-in.
     */
    private val agent = """{"id":"30","name":"Auth Agent","email":"agent@shop.test","balance":"0.00","due":"0.00","role":"2","tocken":"tok-agent"}"""

    @Before
    fun setUp() = TestSupport.startServer()

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Idling after setText lets the screen react to the typed text, since the PIN tests assert
     * right after typing.
     */
    private fun type(a: Activity, id: Int, text: String) { a.findViewById<EditText>(id).setText(text); idle() }
    /**
     * nextStartedActivity consumes the intent, so each call returns the next activity started.
     */
    private fun started(): Intent = shadowOf(app).nextStartedActivity
    private fun pin(intent: Intent?) = Robolectric.buildActivity(PINActivity::class.java, intent).setup().get()
    /**
     * Casts the latest dialog of any kind, and gives null when no dialog has been shown.
     */
    private fun dialog() = ShadowDialog.getLatestDialog() as SweetAlertDialog?
    private fun dialogText(id: Int) = dialog()!!.findViewById<TextView>(id).text.toString()

    /** The finished child's result handed back to its parent's onActivityResult, as the system does. */
    private fun returnResult(parent: Activity, request: Intent, child: Activity) {
        // The child must have finished itself before its result is delivered.
        assertTrue(child.isFinishing)
        shadowOf(parent).receiveResult(request, shadowOf(child).resultCode, shadowOf(child).resultIntent)
        idle()
    }

    private fun store(pin: String?) {
        // commit() puts the user on disk before the next screen starts; the pin key is only
        // written when one is given.
        prefs.edit().putString("auth_user", agent).apply { if (pin != null) putString("pin", pin) }.commit()
    }

    /** The splash with a stored user: after its 3 s it asks for the PIN. */
    private fun splashToPin(): Pair<SplashActivity, Intent> {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Idles the full 3 s of the splash delay before reading the started intent.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val request = started()
        assertEquals(PINActivity::class.java.name, request.component!!.className)
        return splash to request
    }

    @Test
    fun loginStoresUserAndOpensHomeOncePinIsSet() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        type(auth, R.id.email, "agent")
        type(auth, R.id.password, "agent123")
        auth.findViewById<Button>(R.id.login).performClick()
        // The sign-in reply arrives on the main looper, so waitFor keeps idling it until the PIN
        // screen has been requested for a result.
        TestSupport.waitFor { shadowOf(app).peekNextStartedActivityForResult() != null }
        val request = shadowOf(app).nextStartedActivityForResult
        assertEquals(PINActivity::class.java.name, request.intent.component!!.className)
        assertTrue(prefs.getString("auth_user", "")!!.contains("tok-agent"))
        // The password must never appear in the log output.
        assertFalse(ShadowLog.getLogs().any { it.msg.contains("agent123") })

        val setUp = pin(request.intent)
        // Two equal entries store the PIN and then start a verify screen.
        type(setUp, R.id.pin_1, "2468")
        type(setUp, R.id.pin_2, "2468")
        assertEquals("2468", prefs.getString("pin", ""))
        val verifyRequest = started()
        val verify = pin(verifyRequest)
        type(verify, R.id.pin_1, "2468")
        // The same PIN in the verify screen finishes it; its result goes back to the set-up
        // screen, which then finishes with RESULT_OK.
        returnResult(setUp, verifyRequest, verify)
        assertTrue(setUp.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(setUp).resultCode)
        // The fragment asked through the activity's result registry: answer there.
        (auth as AppCompatActivity).activityResultRegistry.dispatchResult(request.requestCode, Activity.RESULT_OK, null)
        idle()
        assertEquals(ScrollingActivity::class.java.name, started().component!!.className)
    }

    @Test
    fun shortFieldsAreMarkedAndWrongPasswordShowsServerFailure() {
        val auth = Robolectric.buildActivity(AuthActivity::class.java).setup().get()
        // A too-short name and password mark both fields and send nothing, so no dialog appears.
        type(auth, R.id.email, "ag")
        type(auth, R.id.password, "123")
        auth.findViewById<Button>(R.id.login).performClick()
        assertNotNull(auth.findViewById<EditText>(R.id.email).error)
        assertNotNull(auth.findViewById<EditText>(R.id.password).error)
        assertNull(dialog())

        type(auth, R.id.email, "agent")
        type(auth, R.id.password, "wrong-pass")
        auth.findViewById<Button>(R.id.login).performClick()
        // The server's FAILURE status and description appear as the title and body of an error
        // dialog.
        TestSupport.waitFor { dialog()?.alertType == SweetAlertDialog.ERROR_TYPE && dialog()!!.isShowing }
        assertEquals("FAILURE", dialogText(SR.id.title_text))
        assertEquals("Invalid username or password", dialogText(SR.id.content_text))
        assertFalse(prefs.contains("auth_user"))
        assertNull(shadowOf(app).peekNextStartedActivityForResult())
    }

    @Test
    fun pinSetUpRejectsUnequalEntries() {
        val setUp = pin(null)
        type(setUp, R.id.pin_1, "1234")
        type(setUp, R.id.pin_2, "1243")
        assertEquals("Confirm PIN Doesn't Match", ShadowToast.getTextOfLatestToast())
        assertFalse(prefs.contains("pin"))
        assertFalse(setUp.isFinishing)
    }

    @Test
    fun wrongPinsToastThenCloseAtTheLimit() {
        store("1234")
        val verify = pin(null)
        // With a PIN stored, the screen is in verify mode and the confirm field is hidden.
        assertEquals(View.GONE, verify.findViewById<View>(R.id.pin_2_layout).visibility)
        // The wrong PINs 0000, 0001 and 0002 only show a toast; the fourth wrong entry hits the
        // limit, closes the screen and returns RESULT_CANCELED.
        repeat(3) {
            type(verify, R.id.pin_1, "000$it")
            assertEquals("PIN Doesn't Match", ShadowToast.getTextOfLatestToast())
            assertFalse(verify.isFinishing)
        }
        type(verify, R.id.pin_1, "9999")
        assertEquals("Maximum Wrong PIN limit Exceeded.", ShadowToast.getTextOfLatestToast())
        assertTrue(verify.isFinishing)
        assertEquals(Activity.RESULT_CANCELED, shadowOf(verify).resultCode)
    }

    @Test
    fun splashWithStoredUserAsksPinThenOpensHome() {
        store("1234")
        val (splash, request) = splashToPin()
        val verify = pin(request)
        // The right PIN finishes the verify screen; handing its result to the splash makes the
        // splash open home and finish.
        type(verify, R.id.pin_1, "1234")
        returnResult(splash, request, verify)
        assertEquals(ScrollingActivity::class.java.name, started().component!!.className)
        assertTrue(splash.isFinishing)
    }

    @Test
    fun pinScreenLogoutClearsUserAndOpensLogin() {
        store("1234")
        val verify = pin(splashToPin().second)
        // Logout on the PIN screen removes both the user and the PIN, then starts the login
        // screen.
        verify.findViewById<Button>(R.id.logout).performClick()
        assertFalse(prefs.contains("auth_user"))
        assertFalse(prefs.contains("pin"))
        assertEquals(AuthActivity::class.java.name, started().component!!.className)
    }

    /** Home for the stored user; a drawer item picked, its confirmation checked and confirmed. */
    private fun drawerConfirm(item: Int, message: String) {
        store("1234")
        val home = Robolectric.buildActivity(ScrollingActivity::class.java).setup()
        // news and categories answered first, so no reply is left to land in a later test
        TestSupport.waitFor { home.get().news_pager.adapter != null &&
            home.get().findViewById<RecyclerView>(R.id.cat_rv)?.adapter != null }
        // performIdentifierAction runs the drawer item as if it had been picked, which shows a
        // confirmation dialog.
        home.get().findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(item, 0)
        idle()
        assertEquals(message, dialogText(SR.id.content_text))
        dialog()!!.findViewById<View>(SR.id.confirm_button).performClick()
        idle()
        // The home activity is taken down so that it does not linger into the next test.
        home.pause().stop().destroy()
    }

    @Test
    fun drawerSetNewPinClearsPinAndOpensPinSetUp() {
        // nav_settings asks to set a new PIN: the PIN is removed, the user is kept, and the PIN
        // screen opens in set-up mode with its confirm field shown.
        drawerConfirm(R.id.nav_settings, "to set NEW PIN")
        assertFalse(prefs.contains("pin"))
        assertTrue(prefs.contains("auth_user"))
        val setUp = pin(started())
        assertEquals(View.VISIBLE, setUp.findViewById<View>(R.id.pin_2_layout).visibility)
    }

    @Test
    fun drawerLogoutClearsUserAndOpensLogin() {
        drawerConfirm(R.id.nav_logout, "to logout")
        assertFalse(prefs.contains("auth_user"))
        assertEquals(AuthActivity::class.java.name, started().component!!.className)
    }
}
