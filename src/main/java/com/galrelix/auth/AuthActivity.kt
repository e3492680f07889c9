/*
 * Acts as the sign-in entry screen. It registers itself with App and moves straight to
 * ScrollingActivity when App.check() returns true; otherwise it hosts LoginFragment in the
 * frameLayout container. LOCATION_REQUEST_CODE pairs the location permission request with its
 * result callback, and a two-press back handler closes the screen.
 */
package com.galrelix.auth

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat

import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.cards.CardDetailFragment
import com.galrelix.home.ScrollingActivity

import io.github.inflationx.viewpump.ViewPumpContextWrapper

class AuthActivity : AppCompatActivity() {
    private val TAG = "PermissionDemo"
    /**
     * Ties the request in makeRequest to the matching branch of onRequestPermissionsResult; any
     * other code falls through the when and has no effect.
     */
    private val LOCATION_REQUEST_CODE = 101;

    /**
     * Wraps the incoming context with ViewPump so view inflation in this activity goes through its
     * interceptors; the non-null assertion throws if the framework passes null.
     */
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        App.setContextObj(this)
       var resp=CardDetailFragment().getStructuredCard2("1810 851 3783 890")
        Log.w("CArd",resp)
        if(App.check()){
            startActivity(Intent(this, ScrollingActivity::class.java))
            finish()
        }
        setContentView(R.layout.activity_auth)
        // The container id is read from the inflated FrameLayout, so setContentView must run
        // first, or findViewById returns null and reading its id throws.
        supportFragmentManager.beginTransaction()
            .replace(findViewById<FrameLayout>(R.id.frameLayout).id, LoginFragment())
            .commit()

    }
    private fun setupPermissions() {
        val permission = ContextCompat.checkSelfPermission(this,
            "android.permission-group.LOCATION")

        if (permission != PackageManager.PERMISSION_GRANTED) {
            Log.w(TAG, "Permission to record denied")
            makeRequest()
        }
    }
    private fun makeRequest() {
        ActivityCompat.requestPermissions(this,
            arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION),
            LOCATION_REQUEST_CODE)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        when (requestCode) {
            LOCATION_REQUEST_CODE -> {

                // Android delivers an empty grantResults when the request is interrupted, and that
                // counts as denied here; only the first entry is checked, so the outcome follows
                // ACCESS_COARSE_LOCATION alone.
                if (grantResults.isEmpty() || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                    Log.w(TAG, "Permission has been denied by user")
                } else {
                    Log.w(TAG, "Permission has been granted by user")
                }
            }
        }
    }
    /**
     * The first back press sets this flag and it is cleared 2000 ms later; a second press while it
     * is still true finishes the activity. For example, presses at 0 s and 1.5 s close the screen,
     * while presses at 0 s and 2.5 s only show the toast twice.
     */
    private var doubleBackToExitPressedOnce = false
    override fun onBackPressed() {
        if (doubleBackToExitPressedOnce) {
            finish()
        }
        this.doubleBackToExitPressedOnce = true
        Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()
        Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
    }

}
