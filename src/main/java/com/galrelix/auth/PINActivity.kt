/*
 * Runs the PIN step after login. If a 4-character PIN is stored under "pin" in the auth_user
 * preferences, the user must verify it; otherwise they enter a new one twice. The pin_1 watcher
 * drives verification and the pin_2 watcher drives setup, which saves the PIN and launches a
 * second PINActivity that verifies it. That child's RESULT_OK is passed back through
 * onActivityResult, so the caller sees success only after a PIN has been checked.
 */
package com.galrelix.auth

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.textfield.TextInputLayout
import com.galrelix.R
import com.galrelix.app.App

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import org.jetbrains.anko.internals.AnkoInternals

class PINActivity : AppCompatActivity() {
    /**
     * Counts wrong entries in verify mode; the fourth wrong entry closes the screen.
     */
    var counter = 0
    /**
     * 0 means setup and 1 means verify; onCreate decides this from the stored PIN alone.
     */
    var mode = 0
    var oldPin = ""
    override fun attachBaseContext(newBase: Context?) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase!!))
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_pin)
        val sp = getSharedPreferences("auth_user", Context.MODE_PRIVATE)
        // A missing key yields the empty default, which has length 0 and selects setup mode.
        oldPin = sp.getString("pin", "")!!
        // a stored 4-digit PIN means verify, otherwise set up a new one
        mode = if (oldPin.length == 4) 1 else 0
        if (mode == 1)
            // In verify mode the confirm field is hidden, so only pin_1 is shown for input.
            findViewById<TextInputLayout>(R.id.pin_2_layout).visibility = View.GONE
        findViewById<Button>(R.id.logout).setOnClickListener {
            App.logout()
        }
        Log.w("MODE",mode.toString())
       findViewById<EditText>(R.id.pin_1).addTextChangedListener(object : TextWatcher {
           override fun afterTextChanged(p0: Editable?) {}
           override fun beforeTextChanged(p0: CharSequence?,p1: Int,p2: Int,p3: Int) {}

           override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
               if(s?.length != null) {
                   // onTextChanged fires on every edit, so this acts only when the text reaches
                   // exactly 4 characters; deleting one character and retyping runs the check
                   // again.
                   if (s.length == 4) {
                       if(mode == 1){
                           if(oldPin == s.toString()){
                               setResult(Activity.RESULT_OK)
                               finish()
                           } else{
                               // Counter trace: wrong entries one to three raise counter from 0 to
                               // 3, each with a mismatch toast. The fourth wrong entry finds 3 and
                               // finishes without setResult, so the caller receives
                               // RESULT_CANCELED.
                               if (counter == 3){
                                   Toast.makeText(this@PINActivity,"Maximum Wrong PIN limit Exceeded.",Toast.LENGTH_LONG).show()
                                   finish()
                               }else{
                                   counter++
                                   Toast.makeText(this@PINActivity,"PIN Doesn't Match",Toast.LENGTH_LONG).show()
                               }
                           }
                       }else{
                           // In setup mode a complete first entry only moves focus to the confirm
                           // field; saving happens in the pin_2 watcher.
                           this@PINActivity.findViewById<EditText>(R.id.pin_2).requestFocus()
                       }
                   }
               }
           }
       })
        findViewById<EditText>(R.id.pin_2).addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {}
            override fun beforeTextChanged(p0: CharSequence?,p1: Int,p2: Int,p3: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                if(s?.length != null) {
                    if (s.length == 4) {
                        if(this@PINActivity.findViewById<EditText>(R.id.pin_1).text.toString() == s.toString()) {
                            // commit writes the PIN synchronously before the child PINActivity
                            // starts; the child reads it back in onCreate and enters verify mode.
                            val editor = sp?.edit()
                            editor?.putString("pin",s.toString())
                            editor?.commit()
                            startActivityForResult(
                                    AnkoInternals.createIntent(this@PINActivity, PINActivity::class.java, arrayOf("mode" to 1))
                                    , 1212)
                        }else{
                            // A mismatch saves nothing; editing the confirm field back to 4
                            // characters runs the comparison again.
                            Toast.makeText(this@PINActivity,"Confirm PIN Doesn't Match",Toast.LENGTH_LONG).show()
                        }
                    }
                }
            }
        })
        // The banner is not stored in the disk cache, and R.drawable.icon shows until it loads.
        Glide.with(this).load("https://shop.example/uploads/banner/android_banner.png").diskCacheStrategy(DiskCacheStrategy.NONE).apply( RequestOptions().placeholder(R.drawable.icon)).into(findViewById<ImageView>(R.id.banner_image))

    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only RESULT_OK from the verifying child is forwarded; any other result leaves this setup
        // screen open.
        when (resultCode) {
            Activity.RESULT_OK -> {
              setResult(Activity.RESULT_OK)
                finish()
            }
        }
    }
    // back navigation is disabled on the PIN screen
    override fun onBackPressed() {
    }

}
