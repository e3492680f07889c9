/*
 * Robolectric tests of where the splash screen leads. With empty prefs it opens the login form;
 * with a user stored under auth_user it opens the PIN screen with mode 1. launch() drives the main
 * looper past the splash delay and returns the intent that the splash started.
 */
package com.galrelix

import android.content.Context
import android.content.Intent
import android.os.Looper
import org.robolectric.RuntimeEnvironment
import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import com.galrelix.splash.SplashActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class LaunchTest {

    private fun launch(): Intent? {
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // Nothing may start within the first 2 s, and one more second must bring the next screen,
        // so the delay lies between 2 s and 3 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2))
        assertNull(shadowOf(splash).peekNextStartedActivity())
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        return shadowOf(splash).nextStartedActivity
    }

    @Test
    fun withoutStoredUserSplashOpensLoginForm() {
        val next = launch()!!
        assertEquals(AuthActivity::class.java.name, next.component!!.className)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(TestSupport.visibleTexts(auth).containsAll(listOf("Username", "Password", "Login")))
    }

    @Test
    fun withStoredUserSplashAsksForPin() {
        // commit() writes synchronously, so the user is stored before the splash reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", Context.MODE_PRIVATE)
            .edit().putString("auth_user", "{\"id\":\"1\",\"name\":\"Rana\"}").commit()
        val next = launch()!!
        assertEquals(PINActivity::class.java.name, next.component!!.className)
        assertEquals(1, next.getIntExtra("mode", 0))
    }
}
