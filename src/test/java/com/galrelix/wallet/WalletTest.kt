/*
 * Drives the wallet screen under Robolectric against the test server that is started before each
 * test. Each test writes a seed user's id and token into the "auth_user" preferences, starts
 * ScrollingActivity, opens the wallet and then works through the real views. All helpers share the
 * activity held in `a`, so wallet() must run before any of them. Replies arrive asynchronously, so
 * every step that depends on one goes through waitFor. Each SweetAlert dialog is confirmed through
 * answer(). Results are checked after refresh(), which waits for an adapter built from a new
 * reply, so values are not read from what the view kept.
 */
package com.galrelix.wallet

import android.content.Context
import android.view.View
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.TestSupport.waitFor
import com.galrelix.app.App
import com.galrelix.auth.SignUpFragment
import com.galrelix.home.ScrollingActivity
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog

/** Wallet, package, deposit/payment and create user, as seed users 71-74 (only these tests use them). */
@RunWith(RobolectricTestRunner::class)
class WalletTest {

    /**
     * Assigned only by wallet(). Any helper called before it throws
     * UninitializedPropertyAccessException.
     */
    lateinit var a: ScrollingActivity

    /**
     * Runs before each test, so the server is up before wallet() starts the activity.
     */
    @Before
    fun server() = TestSupport.startServer()

    /** Starts the home screen as a seed user and opens the wallet from the bottom navigation. */
    private fun wallet(id: String, token: String, firstRow: String?) {
        // Only id, token (under the key "tocken") and a zero balance are stored. The name is
        // absent, so the wait on a non-empty name shows the app filled in the rest of the user.
        // commit() writes synchronously, before the activity reads the preferences.
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", Context.MODE_PRIVATE).edit()
            .putString("auth_user", JSONObject().put("id", id).put("tocken", token).put("balance", "0").toString()).commit()
        // setup() takes the activity through create, start and resume, so its views exist when the
        // helpers look them up.
        a = Robolectric.buildActivity(ScrollingActivity::class.java).setup().get()
        waitFor { App.user()!!.name.isNotEmpty() }
        a.findViewById<View>(R.id.restaurantFragment).performClick()
        // The safe calls give null until the wallet view exists, and the `== true` comparison
        // turns that into "keep waiting" instead of a crash.
        waitFor { a.findViewById<TextView>(R.id.wallet_balance)?.text?.isNotEmpty() == true }
        // Null is passed where a test needs no rows from the list.
        if (firstRow != null) waitFor { row(firstRow) != null }
    }

    /**
     * Only the children the RecyclerView has laid out are returned. Items beyond the screen are
     * missing, which is why tests narrow the list with search().
     */
    private fun rows(): List<View> = a.findViewById<RecyclerView>(R.id.wallet_rv).let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }
    /**
     * Needs an exact match on the shown name. Gives null when no laid-out row shows it.
     */
    private fun row(name: String) = rows().firstOrNull { it.findViewById<TextView>(R.id.user_name).text == name }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * The cast throws if the latest dialog is another kind. Callers use this only after answer()
     * has seen a SweetAlert.
     */
    private fun alert() = ShadowDialog.getLatestDialog() as SweetAlertDialog

    /** Waits for a shown SweetAlert titled [title], checks no progress stays open, clicks its confirm button. */
    private fun answer(title: String, content: String? = null) {
        // Waiting on the title lets two answer() calls in a row each wait for their own dialog.
        // The earlier one stays the latest dialog until the next one opens.
        waitFor { (ShadowDialog.getLatestDialog() as? SweetAlertDialog)?.let { it.isShowing && it.titleText == title } == true }
        if (content != null) assertEquals(content, alert().contentText)
        // All shown dialogs are checked, not just the latest, so a progress dialog left open
        // beneath the reply fails the test.
        assertFalse(ShadowDialog.getShownDialogs().any { it.isShowing && (it as? SweetAlertDialog)?.alertType == SweetAlertDialog.PROGRESS_TYPE })
        alert().findViewById<View>(cn.pedant.SweetAlert.R.id.confirm_button).performClick()
        waitFor { true }
    }

    /** Refresh reloads: a new list is built from the server's reply. */
    private fun refresh() {
        val rv = a.findViewById<RecyclerView>(R.id.wallet_rv)
        // The old adapter is kept so the wait can tell it apart from the rebuilt one. It also
        // waits for layout and at least one child. If a reply gives an empty list, this condition
        // never holds.
        val old = rv.adapter
        a.findViewById<View>(R.id.wallet_refresh).performClick()
        waitFor { rv.adapter !== old && !rv.isLayoutRequested && rv.childCount > 0 }
    }

    /** Types into the toolbar's search; rows beyond the screen are not laid out, so this finds them. */
    private fun search(q: String, rowName: String?) {
        (a.findViewById<Toolbar>(R.id.toolbar).menu.findItem(R.id.action_search).actionView as SearchView).setQuery(q, false)
        // `&&` binds tighter than `||`. A null rowName (a cleared search) skips the wait.
        // Otherwise the query must narrow the list to exactly one item, and that item must be laid
        // out.
        waitFor { rowName == null || a.findViewById<RecyclerView>(R.id.wallet_rv).adapter!!.itemCount == 1 && row(rowName) != null }
    }

    @Test
    fun walletListsSubUsersSearchesAndSetsPackage() {
        wallet("71", "tok-wallet", "Walt Master")
        // The balance is shown as Double.toString. For example, a balance of "150" must read
        // "150.0".
        assertEquals(App.user()!!.balance.toDouble().toString(), a.findViewById<TextView>(R.id.wallet_balance).text.toString())
        // Matching ignores case and also covers the email and the mobile number. Each query must
        // leave a single row.
        search("WENDY", "Wendy Dist")
        search("walt@wallet", "Walt Master")
        search("0500000073", "Wendy Dist")
        search("", null)
        waitFor { a.findViewById<RecyclerView>(R.id.wallet_rv).adapter!!.itemCount >= 2 }

        // Spinner positions equal package values (Gold is 2 below), so this seed user starts on
        // package 1.
        assertEquals(1, row("Walt Master")!!.findViewById<Spinner>(R.id.spinner).selectedItemPosition)
        // the placeholder package is refused by the server: its reply is shown, the progress closed
        row("Walt Master")!!.findViewById<Spinner>(R.id.spinner).setSelection(0)
        row("Walt Master")!!.findViewById<View>(R.id.user_update_package).performClick()
        // The first dialog asks for confirmation; confirming it sends the update. The second
        // dialog carries the server's reply.
        answer("are you sure!")
        answer("FAILURE", "Please select a package")
        // Gold (value 2) is stored and comes back on refresh
        row("Walt Master")!!.findViewById<Spinner>(R.id.spinner).setSelection(2)
        row("Walt Master")!!.findViewById<View>(R.id.user_update_package).performClick()
        answer("are you sure!")
        answer("SUCCESS", "Package updated for Walt Master")
        // Refreshing rebuilds the spinner from server data instead of the selection left in the
        // view.
        refresh()
        assertEquals(2, row("Walt Master")!!.findViewById<Spinner>(R.id.spinner).selectedItemPosition)
    }

    @Test
    fun retailerHasNoCreateButton() {
        // The list is not awaited; only the create button's visibility is checked.
        wallet("74", "tok-wprofile", null)
        assertEquals(View.GONE, a.findViewById<View>(R.id.wallet_create).visibility)
    }

    @Test
    fun depositOnCreditThenPaymentMoveMoneyAndDue() {
        wallet("71", "tok-wallet", "Walt Master")
        // All three values are read before any change, so the checks below are relative and do not
        // depend on the seed amounts.
        val bal = App.user()!!.balance.toDouble()
        val childBal = text(row("Walt Master")!!, R.id.user_balance).toDouble()
        val due = text(row("Walt Master")!!, R.id.user_due).toDouble()

        row("Walt Master")!!.findViewById<View>(R.id.user_deposit).performClick()
        waitFor { a.findViewById<View>(R.id.deposit_deposit) != null }
        // Opening the deposit screen from a row hides the payment input. Opening the payment
        // screen (below) hides the amount input instead.
        assertEquals(View.GONE, a.findViewById<View>(R.id.deposit_payment_layout).visibility)
        a.findViewById<EditText>(R.id.deposit_amount).setText("10")
        // A deposit on credit is expected to move money and also raise the due: own balance -10,
        // the sub-user's balance +10, due +10.
        a.findViewById<View>(R.id.deposit_credit).performClick()
        a.findViewById<View>(R.id.deposit_deposit).performClick()
        // The confirmation quotes the amount exactly as typed ("10"). The reply formats it with
        // two decimals ("10.00").
        answer("Are you sure!", "to deposit 10 to Walt Master")
        answer("SUCCESS", "Amount of 10.00 deposited to Walt Master")
        waitFor { a.findViewById<View>(R.id.deposit_deposit) == null }
        // The user's own balance has dropped already, before any refresh.
        assertEquals(bal - 10, App.user()!!.balance.toDouble(), 0.001)

        // a payment over the due is refused and the screen stays; a smaller one lowers the due
        row("Walt Master")!!.findViewById<View>(R.id.user_payment).performClick()
        waitFor { a.findViewById<View>(R.id.deposit_deposit) != null }
        assertEquals(View.GONE, a.findViewById<View>(R.id.deposit_amount_layout).visibility)
        // This amount is meant to exceed the due, so the server refuses it.
        a.findViewById<EditText>(R.id.deposit_payment).setText("100000")
        a.findViewById<View>(R.id.deposit_deposit).performClick()
        answer("Are you sure!")
        answer("FAILURE")
        assertTrue(a.findViewById<View>(R.id.deposit_deposit).isShown)
        a.findViewById<EditText>(R.id.deposit_payment).setText("4")
        a.findViewById<View>(R.id.deposit_deposit).performClick()
        answer("Are you sure!")
        answer("SUCCESS")
        waitFor { a.findViewById<View>(R.id.deposit_deposit) == null }
        refresh()
        // The payment leaves the balance alone and only lowers the due. With a starting due of 20,
        // for example, the due becomes 20 + 10 - 4 = 26.
        assertEquals(childBal + 10, text(row("Walt Master")!!, R.id.user_balance).toDouble(), 0.001)
        assertEquals(due + 10 - 4, text(row("Walt Master")!!, R.id.user_due).toDouble(), 0.001)
    }

    @Test
    fun createUserChecksLengthsInOrderThenCreates() {
        wallet("71", "tok-wallet", "Walt Master")
        a.findViewById<View>(R.id.wallet_create).performClick()
        waitFor { a.findViewById<View>(R.id.signup) != null }
        // User 71 is offered all three roles.
        assertTrue(listOf(R.id.s_master, R.id.s_dist, R.id.s_retailer).all { a.findViewById<View>(it).isShown })
        val steps = listOf(R.id.s_name to "Nina New", R.id.s_uname to "ninanew", R.id.s_email to "nina@wallet.test",
            R.id.s_mobile to "0500000099", R.id.s_password to "nina12345")
        val errors = listOf("Invalid Name", "Invalid Userame", "Invalid Email", "Invalid Mobile", "Please enter a strong password")
        for (i in steps.indices) {
            // Each pass fills one field with a value that is too short: 3 characters, or 9 digits
            // for the mobile number. Earlier fields are already corrected and later ones are still
            // empty. Getting that field's own error therefore shows the checks run in order.
            a.findViewById<EditText>(steps[i].first).setText(steps[i].second.take(if (i == 3) 9 else 3))
            a.findViewById<View>(R.id.signup).performClick()
            assertEquals(errors[i], a.findViewById<TextView>(R.id.user_name).error.toString())
            // A validation error appears on the field, never as a dialog.
            assertTrue(ShadowDialog.getShownDialogs().none { it.isShowing })
            a.findViewById<EditText>(steps[i].first).setText(steps[i].second)
        }
        // The distributor role is picked last, after every field is valid.
        a.findViewById<View>(R.id.s_dist).performClick()
        a.findViewById<View>(R.id.signup).performClick()
        answer("Success", "New User has created")
        // After the success dialog the container shows the wallet list again.
        waitFor { a.supportFragmentManager.findFragmentById(R.id.container) is WalletFragment }
        refresh()
        // The new user may sit beyond the laid-out rows, so it is found by search.
        search("nina", "Nina New")
    }

    @Test
    fun roleOptionsFollowTheUsersRole() {
        // Each pair is (id, token, first row) and the expected visibility of the master and
        // distributor options. The retailer option is expected shown for every user (`shown +
        // true` below).
        for ((user, shown) in listOf(Triple("72", "tok-wmaster", null) to listOf(false, true),
                Triple("73", "tok-wdist", null) to listOf(false, false))) {
            wallet(user.first, user.second, user.third)
            a.findViewById<View>(R.id.wallet_create).performClick()
            waitFor { a.supportFragmentManager.findFragmentById(R.id.container) is SignUpFragment }
            assertEquals(shown + true, listOf(R.id.s_master, R.id.s_dist, R.id.s_retailer).map { a.findViewById<View>(it).isShown })
            // The activity is finished before the next pass replaces it in `a`.
            a.finish()
        }
    }
}
