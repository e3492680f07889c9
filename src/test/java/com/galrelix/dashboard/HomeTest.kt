/*
 * Checks the home screen of ScrollingActivity under Robolectric: user header, news pager, category
 * grid, balance refresh, and the screen each category opens. home logs in on the server started
 * before each test and stores the returned user with balance and due forced to 0. It then builds
 * the activity, so any non-zero value on screen came from the activity's own fetch. started keeps
 * that activity for stop to cancel its timer.
 */
package com.galrelix.dashboard

import android.content.Context
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.github.vivchar.viewpagerindicator.ViewPagerIndicator
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.app.App
import com.galrelix.cards.CardListFragment
import com.galrelix.history.PHistoryFragment
import com.galrelix.home.ScrollingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class HomeTest {

    @Before
    fun server() = TestSupport.startServer()

    /**
     * Nullable, so stop does nothing when a test ended before home built an activity.
     */
    private var started: ScrollingActivity? = null

    /** Stops the activity's 30 s news polling, which would outlive the test. */
    @After
    fun stop() {
        started?.timer?.cancel()
    }

    /** Logs in on the server; the stored user gets a stale balance and due so refreshes show. */
    private fun home(user: String, pass: String): ScrollingActivity {
        val c = URL(System.getProperty("api.base_url") + "login").openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.outputStream.write("brand=20&username=$user&password=$pass".toByteArray())
        // The server's values are overwritten with 0; for example, the broke user's balance of 1.0
        // can then only come from a reload.
        val u = JSONObject(c.inputStream.bufferedReader().readText()).getJSONObject("user").put("balance", "0").put("due", "0")
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", Context.MODE_PRIVATE)
            .edit().putString("auth_user", u.toString()).commit()
        // Also records the activity in started for stop.
        return Robolectric.buildActivity(ScrollingActivity::class.java).setup().get().also { started = it }
    }

    private fun text(a: ScrollingActivity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun header(a: ScrollingActivity) = a.findViewById<com.google.android.material.navigation.NavigationView>(R.id.navigation).getHeaderView(0)
    private fun shown(a: ScrollingActivity) = a.supportFragmentManager.findFragmentById(R.id.container)

    private fun tap(v: View, text: String) = TestSupport.tapRow(v, text)

    @Test
    fun homeShowsUserNewsAndCategoriesAndRefreshes() {
        val a = home("broke", "broke123")
        // Waits for four categories and for the due text to be set by its reply.
        TestSupport.waitFor { (a.findViewById<RecyclerView>(R.id.cat_rv).adapter?.itemCount ?: 0) == 4 && text(a, R.id.home_due) != "" }
        assertTrue(TestSupport.visibleTexts(shown(a)!!.requireView()).containsAll(listOf("Bo Broke", "0500000042", "0.0", "Internet", "Gift Cards", "Mobile", "Reports")))
        // The pager and its indicator both count the two news items.
        assertEquals(2, a.findViewById<ViewPager>(R.id.news_pager).adapter!!.count)
        assertEquals(2, a.findViewById<ViewPagerIndicator>(R.id.view_pager_indicator).count)
        // The server balance of 1.0 has replaced the stored 0, in the home text and in the drawer
        // header.
        assertEquals("BAL= 1.0", text(a, R.id.home_balance))
        assertEquals("1.0", header(a).findViewById<TextView>(R.id.header_balance).text.toString())
        assertEquals("DUE= 7.0", text(a, R.id.home_due))
        // All three print flags are set once home has loaded.
        assertTrue(App.enablePrint1 && App.enablePrint2 && App.enablePrint3)

        App.enablePrint1 = false
        // Stores a user with balance 0, serialized as JSON, and clears one print flag; the home
        // text follows to 0.0 without any server call.
        App.setUser(App.user()!!.copy(balance = "0").let { com.google.gson.Gson().toJson(it) })
        TestSupport.waitFor { text(a, R.id.home_balance) == "BAL= 0.0" }
        // The refresh menu item fetches again, bringing back balance 1.0 and the print flag.
        shadowOf(a).clickMenuItem(R.id.action_refresh)
        TestSupport.waitFor { text(a, R.id.home_balance) == "BAL= 1.0" }
        assertTrue(App.enablePrint1)
        // Repeats the leave-before-reply check on a new category fragment.
        TestSupport.leaveBeforeReply(a, CatFragment.newInstance("", false))
    }

    @Test
    fun categoryTapsOpenCardListSubCategoriesOrHistory() {
        val a = home("broke", "broke123")
        TestSupport.waitFor { (a.findViewById<RecyclerView>(R.id.cat_rv).adapter?.itemCount ?: 0) == 4 }
        // tap returns whether a row with that text was found.
        assertTrue(tap(shown(a)!!.requireView(), "Internet"))
        TestSupport.waitFor { shown(a) is CardListFragment }
        // Internet opens a card list directly, with type 1.
        assertEquals("1", (shown(a) as CardListFragment).type)

        a.supportFragmentManager.popBackStackImmediate()
        TestSupport.waitFor { tap(shown(a)!!.requireView(), "Gift Cards") }
        // Gift Cards opens a sub-category screen with two entries, titled with the category name.
        TestSupport.waitFor { shown(a) is DashFragment && (shown(a)!!.requireView().findViewById<RecyclerView>(R.id.dash_recycler).adapter?.itemCount ?: 0) == 2 }
        assertEquals("Gift Cards", shown(a)!!.requireView().findViewById<TextView>(R.id.dash_name).text.toString())
        TestSupport.waitFor { tap(shown(a)!!.requireView(), "Music Store") }
        // The list first has to finish initializing before its cards can show.
        TestSupport.waitFor { (shown(a) as? CardListFragment)?.isInitialized == true }
        TestSupport.waitFor { TestSupport.visibleTexts(shown(a)!!.requireView()).contains("MUSIC 5") }

        a.supportFragmentManager.popBackStackImmediate()
        // Two pops lead back from the card list through the sub-categories to home.
        a.supportFragmentManager.popBackStackImmediate()
        TestSupport.waitFor { tap(shown(a)!!.requireView(), "Reports") }
        // Reports opens the purchase history.
        TestSupport.waitFor { shown(a) is PHistoryFragment }
    }
}
