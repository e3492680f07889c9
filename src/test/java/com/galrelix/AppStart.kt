package com.galrelix

import android.content.Intent
import android.os.Looper
import com.galrelix.splash.SplashActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

/**
 * The app's start on its host here, Robolectric: App from the manifest, then the launcher's
 * SplashActivity; after its 3 s delay, the screen it opens is started and its texts printed.
 * Run by the README's start command (`-Dtest=AppStart`).
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {

    @Test
    fun start() {
        TestSupport.startServer()
        println("Server: " + System.getProperty("api.base_url"))
        val splash = Robolectric.buildActivity(SplashActivity::class.java,
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        val next = shadowOf(splash).nextStartedActivity
        @Suppress("UNCHECKED_CAST")
        val screenClass = Class.forName(next.component!!.className) as Class<android.app.Activity>
        val screen = Robolectric.buildActivity(screenClass, next).setup().get()
        shadowOf(Looper.getMainLooper()).idle()
        println("Screen: " + screen.javaClass.simpleName)
        TestSupport.visibleTexts(screen).forEach { println("  " + it) }
    }
}
