package com.galrelix.history

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Context
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.app.App
import com.galrelix.auth.AuthActivity
import com.galrelix.home.ScrollingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.time.LocalDate

/** Only for the tests of this folder: the report users of seed.json, setup calls, screen steps. */
internal object H {
    const val DIST = "tok-rep-dist"
    const val RETAIL = "tok-rep-retail"
    private val logins = mapOf(DIST to "repdist", RETAIL to "repretail")

    /** A call to the stand-in server, as setup (form body, token header). */
    fun api(path: String, token: String, vararg form: Pair<String, String>): JSONObject {
        val c = URL(System.getProperty("api.base_url") + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("token", token)
        c.outputStream.use { o -> o.write(form.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /** Tops up to n what the report screens list: purchases and on-credit deposits 61 -> 62. */
    fun ensure(purchases: Int = 0, deposits: Int = 0) {
        repeat(purchases - api("card/txn/purchase", RETAIL).getJSONObject("history").getInt("total")) {
            api("card/buy", RETAIL, "card" to "61", "quantity" to "1")
        }
        repeat(deposits - api("fund/transferred", DIST).getJSONObject("history").getInt("total")) {
            api("fund/deposit", DIST, "user" to "62", "amount" to "1", "payment" to "0", "deposit_type" to "2")
        }
    }

    /** ScrollingActivity with the stored user of token, its own start calls done; then (with the
     *  stored tocken swapped for badToken if given) frag opened as the drawer does. */
    fun open(token: String, frag: Fragment, badToken: String? = null): ScrollingActivity {
        val user = api("login", "", "brand" to "20", "username" to logins.getValue(token), "password" to logins.getValue(token) + "123")
            .getJSONObject("user")
        val prefs = RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", Context.MODE_PRIVATE)
        prefs.edit().putString("auth_user", user.toString()).commit()
        shown = Robolectric.buildActivity(ScrollingActivity::class.java).setup()
        val act = shown!!.get()
        TestSupport.waitFor { act.findViewById<RecyclerView>(R.id.cat_rv)?.adapter != null && text(act.window.decorView, R.id.home_due).startsWith("DUE") }
        badToken?.let { prefs.edit().putString("auth_user", user.put("tocken", it).toString()).commit() }
        App.replaceFragment(frag)
        TestSupport.waitFor { frag.isResumed }
        return act
    }

    private var shown: ActivityController<ScrollingActivity>? = null

    /** Ends the opened activity, so its screens' broadcast receivers go before the next test. */
    fun close() {
        shown?.pause()?.stop()?.destroy()
        shown = null
    }

    fun text(root: View, id: Int) = root.findViewById<TextView>(id).text.toString()

    fun list(f: Fragment, id: Int = R.id.history_rv): RecyclerView = f.requireView().findViewById(id)

    /** Row i of a list, brought into view. */
    fun row(rv: RecyclerView, i: Int = 0): View {
        TestSupport.waitFor { rv.adapter != null }
        rv.scrollToPosition(i)
        TestSupport.waitFor { rv.findViewHolderForAdapterPosition(i) != null }
        return rv.findViewHolderForAdapterPosition(i)!!.itemView
    }

    /** Clicks the view and waits for the list's next adapter (a reply with rows). */
    fun reload(rv: RecyclerView, click: View) {
        val before = rv.adapter
        click.performClick()
        TestSupport.waitFor { rv.adapter !== before }
    }

    /** Filter on today (both pickers), which shows the first page, then page after page on scroll
     *  (over 10 pages: the seed's report users have 101 rows) until all total rows show, each page
     *  added below the rows before it with the list left where it was scrolled to. */
    fun filterAndPage(f: Fragment, total: Int) {
        val rv = filterOn(f, LocalDate.now())
        assertEquals(10, rv.adapter!!.itemCount)
        while (rv.adapter!!.itemCount < total) {
            val shown = rv.adapter!!.itemCount
            rv.scrollToPosition(shown - 1)
            TestSupport.waitFor { rv.adapter!!.itemCount > shown && !rv.isLayoutRequested }
            assertTrue((rv.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() > 0)
        }
        assertEquals(total, rv.adapter!!.itemCount)
    }

    /** Filters on day (both pickers) and waits for the list's new adapter, which it returns. */
    fun filterOn(f: Fragment, day: LocalDate): RecyclerView {
        pick(f, R.id.from, day)
        pick(f, R.id.to, day)
        reload(list(f), f.requireView().findViewById(R.id.filter))
        return list(f)
    }

    /** Picks day on the field's date picker. */
    fun pick(f: Fragment, id: Int, day: LocalDate) {
        f.requireView().findViewById<View>(id).performClick()
        val d = ShadowDialog.getLatestDialog() as DatePickerDialog
        d.updateDate(day.year, day.monthValue - 1, day.dayOfMonth)
        d.getButton(DatePickerDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The last shown SweetAlertDialog that is still showing and not a progress one. */
    fun alert(): SweetAlertDialog {
        var d: SweetAlertDialog? = null
        TestSupport.waitFor {
            d = ShadowDialog.getShownDialogs().filterIsInstance<SweetAlertDialog>()
                .lastOrNull { it.isShowing && it.alertType != SweetAlertDialog.PROGRESS_TYPE }
            d != null
        }
        return d!!
    }

    /** Whether the stored user is gone and the login screen was started (App.logout). */
    fun loggedOut(act: Activity): Boolean =
        !act.getSharedPreferences("auth_user", Context.MODE_PRIVATE).contains("auth_user") &&
            generateSequence { shadowOf(act).nextStartedActivity }.any { it.component?.className == AuthActivity::class.java.name }

    fun confirm(d: SweetAlertDialog) {
        d.findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
    }
}
