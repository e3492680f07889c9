/*
 * Shows a splash screen for 3000 ms and then routes the user. If App.check() is true, it opens
 * PINActivity in mode 1 with request code 1212 and moves to ScrollingActivity only when that
 * returns RESULT_OK. Otherwise it opens AuthActivity and finishes.
 */
package com.galrelix.splash

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import androidx.appcompat.app.AppCompatActivity
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import com.galrelix.home.ScrollingActivity
import org.jetbrains.anko.intentFor

class SplashActivity : AppCompatActivity() {
    /**
     * The no-argument Handler binds to the creating thread's looper, so the delayed routing runs
     * on the main thread.
     */
    private val handler = Handler()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        App.setContextObj(this)

        setContentView(R.layout.activity_splash)

        handler.postDelayed({

            // The splash is not finished here, because the PIN result must come back to
            // onActivityResult.
            if (App.check()) {
                startActivityForResult(
                    intentFor<PINActivity>(
                        "mode" to 1
                    ), 1212
                )
            } else {

                startActivity(Intent(this, AuthActivity::class.java))

                finish()
            }

        }, 3000)


    }

    override fun onDestroy() {
        // A splash left before its 3000 ms opens nothing.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Any other result, such as a cancelled PIN entry, leaves the splash open, since finish is
        // not called.
        if (resultCode == RESULT_OK && requestCode == 1212) {
            startActivity(Intent(this, ScrollingActivity::class.java))

            finish()
        }
    }
}
