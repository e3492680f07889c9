/*
 * Sets up the app process and holds shared helpers used from anywhere through the companion
 * object. On start, onCreate stores the application context, gives AndroidNetworking an OkHttp
 * client that adds version headers to each request, and starts the Sunmi printer service. The
 * companion keeps shared state: the context, a FragmentManager, the latest dialog and preference
 * handles. Helpers use that state to swap fragments in R.id.container, keep the logged-in user as
 * JSON in the "auth_user" preferences, show SweetAlert dialogs and build request parameter maps.
 * setFM must run before any fragment helper, and onCreate must run before the context is used.
 */
package com.galrelix.app

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.provider.Settings
import android.util.Log

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.multidex.MultiDexApplication

import cn.pedant.SweetAlert.SweetAlertDialog

import com.androidnetworking.AndroidNetworking
import com.google.gson.Gson
import com.galrelix.R
import com.galrelix.auth.AuthActivity
import com.galrelix.auth.PINActivity
import com.galrelix.helper.sunmi.SunmiPrintHelper
import com.galrelix.pojos.User

import kotlin.jvm.JvmStatic

import okhttp3.OkHttpClient

class App: MultiDexApplication() {

    companion object {

        /**
         * Each auth helper reassigns sp and ed to the "auth_user" file before using them, so they
         * hold whatever the last call set.
         */
        lateinit var sp: SharedPreferences
        lateinit var ed: SharedPreferences.Editor
        lateinit var context: Context
        lateinit var fm: FragmentManager
        /**
         * Holds the most recently created dialog; showProgress and showConfirmation overwrite it,
         * and hideSwal closes it by default.
         */
        @JvmStatic
        lateinit var sad: SweetAlertDialog

        fun setFM(f:FragmentManager){
            fm = f
        }
        fun setContextObj(cxt:Context){
            context = cxt
        }

        const val GENERAL_CONFIG = "general_configs"
        const val ENABLE_PRINT_1_ARABIC = "print_1_enable_arabic"

        const val ENABLE_BUY_CONFIRMATION = "enable_buy_confirmation"

        var enablePrint1 = false
        var enablePrint2 = false
        var enablePrint3 = false

        /*** Fragment Functions ***/
        fun replaceFragment(frag:Fragment, stack:Boolean = true, remove:Boolean = false){
            // Matching is by simple class name. If the container already shows the same class
            // (CatFragment excepted), that fragment is removed and the back stack popped first, so
            // opening the same screen twice does not stack two copies.
            var currentFragment = fm.findFragmentById(R.id.container)
            currentFragment?.let {
                if(frag.javaClass.simpleName == currentFragment.javaClass.simpleName && frag.javaClass.simpleName != "CatFragment"){
                    Log.w("SAME","FRAG")
                    removeFragment()
                }else{
                    Log.w("NOT","SAME")
                }
            }
            // With remove set, the current container fragment is also removed; the !! throws if
            // the container is empty.
            val transaction = if(remove) fm.beginTransaction().remove(fm.findFragmentById(R.id.container)!!) else fm.beginTransaction()
            if(stack){
                transaction.replace(R.id.container, frag).addToBackStack("").commit()
            }else{
                transaction.replace(R.id.container, frag).commit()
            }

        }

        fun addFragment(frag:Fragment, stack:Boolean = true) {
            if(stack) fm.beginTransaction().addToBackStack("").add(R.id.container, frag).commit()
            else  fm.beginTransaction().add(R.id.container, frag).commit()
        }
        /**
         * popBackStack is asynchronous, so the pop happens after this method returns.
         */
        fun removeFragment() {
            fm.beginTransaction().remove(fm.findFragmentById(R.id.container)!!).commit()
            fm.popBackStack()
        }

        /*** Auth Functions ***/

        fun resetPIN(){
            // Only "pin" is dropped, so the stored user stays logged in while PINActivity asks for
            // a new PIN.
            sp = context.getSharedPreferences("auth_user", MODE_PRIVATE)
            ed = sp.edit()
            ed.remove("pin")
            ed.commit()
            context.startActivity(Intent(context, PINActivity::class.java))

        }

        fun logout(){
            sp = context.getSharedPreferences("auth_user", MODE_PRIVATE)
            ed = sp.edit()
            // clear() wipes the whole "auth_user" file, including the user JSON and the PIN.
            ed.clear().commit()
            context.startActivity(Intent(context, AuthActivity::class.java))

        }

        fun setUser(user:String) {
            sp = context.getSharedPreferences("auth_user", MODE_PRIVATE)
            ed = sp.edit()
            // The raw JSON is saved before parsing, so a parse failure skips only the balance
            // broadcast. The saved string stays.
            ed.putString("auth_user", user).commit()
            try {
                val userObj = Gson().fromJson(user, User::class.java)
                val intent = Intent("balance_updates")
                // The balance is passed through Double, so 12 arrives at "balance_updates"
                // receivers as "12.0".
                intent.putExtra("balance", userObj.balance.toDouble().toString())
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
            }catch (e:Exception){
                e.printStackTrace()
            }
        }
        fun check():Boolean {
            sp = context.getSharedPreferences("auth_user", MODE_PRIVATE)
            // True only when the key exists and holds a non-empty string.
            return sp.contains("auth_user") && sp.getString("auth_user", "")!!.length > 0
        }
        fun user():User? {
            return  if (check()) {
                sp = context.getSharedPreferences("auth_user", MODE_PRIVATE)
                Gson().fromJson(sp.getString("auth_user", ""), User::class.java)
            }else null
        }

        /*** Dialogs ***/
        fun showProgress(title:String? = "Please wait..", msg:String="we are processing...", func: () -> Unit):SweetAlertDialog {
            // func runs right after show() on the same thread, so the dialog stays up until the
            // caller hides it. Any exception is swallowed.
            try {
                sad = SweetAlertDialog(context, SweetAlertDialog.PROGRESS_TYPE).setTitleText(title)
                        .setContentText(msg)
                sad.setCanceledOnTouchOutside(false)
                sad.show()
                func()
            }catch (e:Exception){}
            return sad
        }

        fun showConfirmation(title:String = "Are you sure?", msg:String="", type:Int = SweetAlertDialog.NORMAL_TYPE, cancel:Boolean = false, confirm:Boolean = true, func: () -> Unit){
            sad = SweetAlertDialog(context, type)
                    .setContentText(msg)
                    .setTitleText(title)
            // Labels depend on the flags: both flags give Cancel/Proceed, cancel alone gives Ok,
            // and confirm alone gives Dismiss. func runs only from the confirm button, after the
            // dialog closes.
            if(cancel){
                Log.w("SAD","1")
                sad.setCancelButton(
                        if(confirm) "Cancel" else "Ok",
                        SweetAlertDialog.OnSweetClickListener { sDialog -> sDialog!!.dismiss() })
            }
            if(confirm){
                Log.w("SAD","3")

             sad.setConfirmButton(
                        if(cancel) "Proceed" else "Dismiss",
                        SweetAlertDialog.OnSweetClickListener { sDialog ->
                            sDialog.dismiss()
                            func()
                        })
            }

            sad.setCanceledOnTouchOutside(false)
            sad.show()
        }

        /**
         * The default reads the shared sad at call time. The isShowing check skips dialogs already
         * closed.
         */
        fun hideSwal(anim:Boolean = false, sad:SweetAlertDialog = this.sad){
            if(sad.isShowing){
                if(anim) sad.dismissWithAnimation() else sad.dismiss()
            }
        }

        /*** Uuid & Helping Methods ***/

        val PREF_UNIQUE_ID = "DEVICE_UNIQUE_ID"

        @Synchronized
        private fun getUUID(context: Context): String? {
            // The ID is cached in its own preferences file. The first call stores ANDROID_ID, and
            // later calls return the stored value.
            var uniqueID: String?
            val sharedPrefs = context.getSharedPreferences(PREF_UNIQUE_ID, Context.MODE_PRIVATE)
            uniqueID = sharedPrefs.getString(PREF_UNIQUE_ID, null)
            if (uniqueID == null) {
                 uniqueID = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
                val editor = sharedPrefs.edit()
                editor.putString(PREF_UNIQUE_ID, uniqueID)
                editor.apply()
            }
            return uniqueID
        }

        /**
         * n[i] is paired with p[i] by index, so p must be at least as long as n. An empty n gives
         * the empty range 0..-1. The extra keys are written last and overwrite any same names in
         * n.
         */
        fun toHashMap(n:ArrayList<String>, p:ArrayList<String>):HashMap<String, String> {
            val map = hashMapOf<String,String>()
            for(i in 0..(n.size -1)) map[n[i]] = p[i]
            map["uuid"] = getUUID(context).toString()
            map["version_name"] = "5.0"
            map["version_code"] = "5"

            Log.w("POSTPARAM", map.keys.toString())
            return map
        }
        /**
         * "PENDING" becomes WARNING_TYPE because type is NORMAL_TYPE and pendingType is
         * WARNING_TYPE. "SUCCESS" gives SUCCESS_TYPE, "FAILURE" gives ERROR_TYPE, and any other
         * status gives NORMAL_TYPE.
         */
        fun getAlertType(status:String):Int{
            val type = if(status == "SUCCESS") SweetAlertDialog.SUCCESS_TYPE else SweetAlertDialog.NORMAL_TYPE
            val pendingType = if(status == "PENDING") SweetAlertDialog.WARNING_TYPE else type
            return if(status == "FAILURE") SweetAlertDialog.ERROR_TYPE else pendingType
        }
    }

    override fun onCreate() {
        super.onCreate()
        App.context = applicationContext
        // Each request is rebuilt with the same method and body plus version headers that match
        // the values toHashMap puts into parameters.
        val okHttpClient: OkHttpClient = OkHttpClient().newBuilder().addNetworkInterceptor { chain ->
            val request = chain.request()
            val updateHeaders = request.headers().newBuilder()
            updateHeaders.add("version_name", "5.0")
            updateHeaders.add("version_code", "5")
            val requestNew = request.newBuilder().method(request.method(), request.body()).headers(updateHeaders.build()).build()
            chain.proceed(requestNew)
        }.build()
        AndroidNetworking.initialize(applicationContext, okHttpClient)
        // Starts the printer service with the application as context.
        SunmiPrintHelper.getInstance().initSunmiPrinterService(this)
    }

}
