/*
 * Drives the card screens of ScrollingActivity under Robolectric against the HTTP server started
 * before each test. The tests cover list filtering and search, quantity counting and purchase,
 * purchase errors, and sharing of bought codes. open logs in through api, writes the returned user
 * into the auth_user preferences, builds the activity, and then go taps through the screens by
 * their visible text. After a purchase, stock and balance are read again from the server to check
 * what was charged. Every test calls open first, because stop reads the lateinit activity a.
 */
package com.galrelix.cards

import android.app.Dialog
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.RadioButton
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.R as SR
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.app.App
import com.galrelix.home.ScrollingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.net.HttpURLConnection
import java.net.URL

@RunWith(RobolectricTestRunner::class)
class CardTest {

    /**
     * Runs before each test, so api always has a server to call at the address in the api.base_url
     * property.
     */
    @Before
    fun server() = TestSupport.startServer()

    private lateinit var a: ScrollingActivity

    /** Stops the activity's 30 s news polling, which would outlive the test. */
    @After
    fun stop() = a.timer.cancel()

    /**
     * Sends body unencoded as the POST body with the token header and parses the whole reply as
     * JSON. A status of 400 or above makes inputStream throw, which fails the test.
     */
    private fun api(path: String, body: String, token: String = ""): JSONObject {
        val c = URL(System.getProperty("api.base_url") + path).openConnection() as HttpURLConnection
        c.requestMethod = "POST"
        c.doOutput = true
        c.setRequestProperty("token", token)
        c.outputStream.write(body.toByteArray())
        return JSONObject(c.inputStream.bufferedReader().readText())
    }

    /**
     * Reads a card's stock from the server list of category cat rather than from the screen. first
     * throws if no card in that list has the given name.
     */
    private fun stock(cat: Int, name: String, token: String): Int {
        val cards = api("card/list/$cat/0", "", token).getJSONArray("card")
        return (0 until cards.length()).map { cards.getJSONObject(it) }.first { it.getString("name") == name }.getInt("stock")
    }

    /** Logs in, stores the user, opens home and taps through the grids by the shown names. */
    private fun open(user: String, vararg names: String) {
        // Each seed user's password is the name followed by 123, so broke logs in with broke123.
        val u = api("login", "brand=20&username=$user&password=${user}123").getJSONObject("user")
        // commit writes synchronously, so the stored user is in place before the next line builds
        // the activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", Context.MODE_PRIVATE)
            .edit().putString("auth_user", u.toString()).commit()
        // setup takes the activity through create, start and resume, so the home screen exists
        // before the first go.
        a = Robolectric.buildActivity(ScrollingActivity::class.java).setup().get()
        names.forEach { go(it) }
    }

    private fun go(name: String) {
        // Retries until no dialog is showing and a row with that text was found and tapped in the
        // current fragment, so a dialog left by the previous step cannot swallow the tap.
        TestSupport.waitFor { !dialog().isShowing && tap(shown().requireView(), name) }
        // Runs the fragment transaction queued by the tap, so the next name is looked up on the
        // new screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun shown() = a.supportFragmentManager.findFragmentById(R.id.container)!!
    /**
     * This is the latest dialog created, which may already be dismissed, so callers check
     * isShowing.
     */
    private fun dialog(): Dialog = ShadowDialog.getLatestDialog()
    private fun dialogText(id: Int) = dialog().findViewById<TextView>(id).text.toString()
    private fun click(id: Int) = shown().requireView().findViewById<View>(id).performClick()
    private fun texts(v: View) = TestSupport.visibleTexts(v)
    /**
     * Texts of all visible cards flattened in row order; one card gives name, description and
     * price.
     */
    private fun listed() = texts(shown().requireView().findViewById(R.id.cards_rv))
    /**
     * The user object holds the balance as text, so it is converted for the before-and-after
     * arithmetic.
     */
    private fun balance() = App.user()!!.balance.toDouble()

    private fun tap(v: View, text: String) = TestSupport.tapRow(v, text)

    /** Taps Buy, confirms, and returns the text of the failure dialog, which it closes. */
    private fun buyFails(): String {
        click(R.id.purchase_buy)
        dialog().findViewById<View>(SR.id.confirm_button).performClick()
        // The confirm click sends the purchase, and the wait lasts until the reply replaces the
        // prompt with a FAILURE dialog.
        TestSupport.waitFor { dialog().isShowing && dialogText(SR.id.title_text) == "FAILURE" }
        val text = dialogText(SR.id.content_text)
        // Closes the failure dialog so a later go is not blocked by a showing dialog.
        dialog().findViewById<View>(SR.id.confirm_button).performClick()
        return text
    }

    @Test
    fun cardListFiltersBySizeSearchesAndRefreshes() {
        open("broke", "Internet")
        // At first a single card shows, as its three texts.
        TestSupport.waitFor { listed() == listOf("NET 5GB", "5 GB, 30 days", "12.00") }
        // size 0 (no size chosen): a search finds cards of every size
        val allSizes = CardAdapter((shown() as CardListFragment).cards, shown().requireView().findViewById(R.id.cards_rv), 0)
        // Filter results are published asynchronously, hence the wait on itemCount. The separate
        // adapter leaves the screen's list unchanged.
        allSizes.filter.filter("1gb")
        TestSupport.waitFor { allSizes.itemCount == 1 }
        // Choosing size 1 narrows the list to the single 1GB card, three texts in all.
        shown().requireView().findViewById<RadioButton>(R.id.size_1).performClick()
        TestSupport.waitFor { listed().firstOrNull() == "NET 1GB" && listed().size == 3 }

        a.supportFragmentManager.popBackStackImmediate()
        go("Mobile")
        TestSupport.waitFor { listed().containsAll(listOf("MOBILE 10", "MOBILE 20")) }
        val search = shadowOf(a).optionsMenu.findItem(R.id.action_search).actionView as SearchView
        search.setQuery("20", false)
        // The query 20 keeps MOBILE 20 and drops MOBILE 10.
        TestSupport.waitFor { "MOBILE 20" in listed() && "MOBILE 10" !in listed() }

        val list = shown() as CardListFragment
        // The adapter is compared by identity, so the wait needs a new reply. MOBILE 10 coming
        // back shows that the refresh dropped the search filter.
        val before = list.card_adapter
        click(R.id.card_refresh)
        TestSupport.waitFor { list.card_adapter !== before && "MOBILE 10" in listed() }
        // Repeats the leave-before-reply check on a freshly made Mobile list.
        TestSupport.leaveBeforeReply(a, CardListFragment.newInstance("2", "3", "Mobile"))
    }

    @Test
    fun purchaseCountsConfirmsChargesAndShowsVouchers() {
        open("buyer", "Gift Cards", "Game Store", "GAME 10")
        val counter = { shown().requireView().findViewById<TextView>(R.id.counter).text.toString() }
        val total = { shown().requireView().findViewById<TextView>(R.id.purchase_total).text.toString() }
        assertEquals("1", counter())
        // The counter stops at 10, and 10 units at 9.50 give 95.0.
        repeat(12) { click(R.id.increment) }
        assertEquals("10" to "95.0", counter() to total())
        // Eight decrements from 10 leave 2, and 2 × 9.50 gives 19.0.
        repeat(8) { click(R.id.decrement) }
        assertEquals("2" to "19.0", counter() to total())

        val bal = balance()
        // Server stock is read before buying so the drop can be checked against it.
        val left = stock(5, "Game 10", App.user()!!.tocken)
        click(R.id.purchase_buy)
        assertEquals("to purchase this card?", dialogText(SR.id.content_text))
        dialog().findViewById<View>(SR.id.confirm_button).performClick()
        // The detail fragment appears only after a successful purchase reply.
        TestSupport.waitFor { a.supportFragmentManager.findFragmentByTag("detail")?.view != null }
        // The balance falls by the 19.0 total, within 0.001 for floating point error.
        assertEquals(bal - 19, balance(), 0.001)
        // Server stock falls by the quantity bought, 2.
        assertEquals(left - 2, stock(5, "Game 10", App.user()!!.tocken))

        val rows = a.supportFragmentManager.findFragmentByTag("detail")!!.requireView().findViewById<RecyclerView>(R.id.detail_rv)
        // The list has one row per voucher, two for two bought.
        TestSupport.waitFor { rows.childCount == 2 }
        val row = texts(rows.getChildAt(0))
        // A row gives name, unit price, label and code, and the code is grouped by spaces.
        assertEquals(listOf("Game 10", "9.50", "Voucher Code : "), row.take(3))
        assertTrue(row[3], Regex("123 4567 8901 2\\d\\d").matches(row[3]))
        // the bought codes stay out of the device log
        assertFalse(ShadowLog.getLogs().any { it.msg.contains(row[3].replace(" ", "")) })
    }

    @Test
    fun purchaseErrorsWarnOrShowServerMessage() {
        // On MOBILE 50 the counter stays at 0 even after an increment, so Buy warns on the device
        // without a server call.
        open("broke", "Mobile", "MOBILE 50")
        click(R.id.increment)
        assertEquals("0", shown().requireView().findViewById<TextView>(R.id.counter).text.toString())
        click(R.id.purchase_buy)
        assertEquals("Warning" to "Please choose quantity atleast 1", dialogText(SR.id.title_text) to dialogText(SR.id.content_text))
        dialog().findViewById<View>(SR.id.confirm_button).performClick()

        a.supportFragmentManager.popBackStackImmediate()
        go("MOBILE 10")
        // The server refuses MOBILE 10 for this user with its own message.
        assertEquals("Insufficient balance", buyFails())

        a.supportFragmentManager.popBackStackImmediate()
        go("MOBILE 20")
        // MOBILE 20 has no stock left on the server.
        assertEquals("Out of stock: 0 left", buyFails())

        // a card whose limit was lowered on the server after the list was loaded
        val stale = (shown() as PurchaseFragment).card.copy(buyLimit = 5)
        // The copy's local limit of 5 lets two increments through on the device, so it is the
        // server that rejects the quantity over its limit of 2.
        App.replaceFragment(PurchaseFragment.newInstance(stale))
        TestSupport.waitFor { shown() is PurchaseFragment && shown().view != null }
        repeat(2) { click(R.id.increment) }
        assertEquals("Quantity over the buy limit of 2", buyFails())
        // None of the three failures charged anything, so the balance stays at 1.0.
        assertEquals(1.0, balance(), 0.001)
    }

    @Test
    fun detailWithoutConfirmationSharesChatLinkOrCardImages() {
        // Set before open builds the activity, so Buy purchases at once without the prompt.
        RuntimeEnvironment.getApplication().getSharedPreferences(App.GENERAL_CONFIG, Context.MODE_PRIVATE).edit().putBoolean(App.ENABLE_BUY_CONFIRMATION, false).commit()
        open("buyer", "Internet", "NET 5GB")
        click(R.id.purchase_buy)
        TestSupport.waitFor { a.supportFragmentManager.findFragmentByTag("detail")?.view != null }
        val detail = a.supportFragmentManager.findFragmentByTag("detail") as CardDetailFragment
        val v = detail.requireView()
        val row = texts(v.findViewById<RecyclerView>(R.id.detail_rv).getChildAt(0))
        // An Internet card row has Username and Password labels instead of Voucher Code, with the
        // username value at row[3].
        assertEquals("Username : ", row[2])
        assertEquals("Password : ", row[4])
        val code = row[3]
        // Drains the activities started so far, so the next read returns the share intent.
        while (shadowOf(a).nextStartedActivity != null) Unit

        // Registers a chat app activity for https VIEW intents, so sharing a link has a target to
        // resolve to.
        val chat = ComponentName("com.whatsapp", "com.whatsapp.Chat")
        shadowOf(a.packageManager).addActivityIfNotPresent(chat)
        shadowOf(a.packageManager).addIntentFilterForActivity(chat, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("https") })
        // With a number filled in, sharing opens an https link whose phone parameter is that
        // number and whose text carries the username.
        v.findViewById<TextView>(R.id.whatsapp_number).text = "0500000041"
        v.findViewById<View>(R.id.about_share).performClick()
        val link = shadowOf(a).nextStartedActivity
        assertEquals("0500000041", link.data!!.getQueryParameter("phone"))
        assertTrue(link.dataString, link.dataString!!.contains("username: $code"))

        // With no number, sharing sends the card image through a chooser instead.
        v.findViewById<TextView>(R.id.whatsapp_number).text = ""
        v.findViewById<View>(R.id.about_share).performClick()
        val chooser = shadowOf(a).nextStartedActivity
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        val uri = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!.single()
        // The image is written under images in the cache and exposed through the app's content
        // provider authority.
        assertEquals("content://com.galrelix.provider/images/card_0.jpg", uri.toString())
        assertTrue(File(a.cacheDir, "images/card_0.jpg").length() > 0)
        // The chooser was the only activity started.
        assertNull(shadowOf(a).nextStartedActivity)
    }
}
