/*
 * Exercises the retail user's payment-request screens under Robolectric against the test server
 * started in setup. Setup tops the request history up to 101 entries, so the list has more than
 * one page. first() re-reads the newest entry, so a test can check what the server stored after a
 * UI action. The tests drive PaymentRequestHistoryFragment and CreatePaymentRequestFragment by
 * tapping views and confirming SweetAlertDialogs, and they compare on-screen text with the same
 * report reply the fragment loads.
 */
package com.galrelix.history

import android.view.View
import android.widget.EditText
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.history.pr.CreatePaymentRequestFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Payment requests of report retailer 62 (to its parent 61): list, cancel, create, error replies. */
@RunWith(RobolectricTestRunner::class)
class PaymentRequestTest {
    @Before
    fun setUp() {
        TestSupport.startServer()
        // The count is 101 minus the current total, so a fresh server gets 101 creates and a rerun
        // adds only the shortfall. For example, a total of 96 gives 5 creates. A total above 101
        // gives a negative count, and repeat then runs no times.
        repeat(101 - H.api("payment/request/report", H.RETAIL).getJSONObject("history").getInt("total")) {
            // The loop index keeps each ref_no distinct (BANK-0, BANK-1, …).
            H.api("payment/request/create", H.RETAIL, "amount" to "5", "ref_no" to "BANK-$it", "date" to "2025-1-2", "notes" to "cash")
        }
    }

    /**
     * Element 0 of the report's data array. The tests rely on it being the request that was just
     * created or changed.
     */
    private fun first() = H.api("payment/request/report", H.RETAIL).getJSONObject("history").getJSONArray("data").getJSONObject(0)

    @After
    fun tearDown() = H.close()

    @Test
    fun listShowsCountsRowsFilterAndPages() {
        val r = H.api("payment/request/report", H.RETAIL)
        val f = PaymentRequestHistoryFragment.newInstance()
        val act = H.open(H.RETAIL, f)
        // The expected title is built from the same reply's counts, so the check holds whatever
        // the server currently stores.
        TestSupport.waitFor { H.text(f.requireView(), R.id.title) == "Pending: ${r["pending"]} | Approved: ${r["approved"]} | Rejected: ${r["rejected"]}" }
        val p = r.getJSONObject("history").getJSONArray("data").getJSONObject(0)
        val row = H.row(H.list(f))
        // The amount is compared in Double's string form (5 becomes "5.0"), and the view with id
        // update_date is expected to show the ref_no.
        assertEquals(listOf("${p.getDouble("amount")}", p["ref_no"], p["status_text"], p["transaction_id"]),
            listOf(R.id.amount, R.id.update_date, R.id.status, R.id.txn_id).map { H.text(row, it) })
        H.filterAndPage(f, r.getJSONObject("history").getInt("total"))
        // Every request is created today, so filtering on yesterday must leave the list empty.
        assertEquals(0, H.filterOn(f, LocalDate.now().minusDays(1)).adapter!!.itemCount)
        TestSupport.leaveBeforeReply(act, PaymentRequestHistoryFragment.newInstance())
    }

    @Test
    fun cancelPendingAsksThenSendsStatus2() {
        // Creates a fresh pending request, which becomes the first row and so carries the cancel
        // button.
        H.api("payment/request/create", H.RETAIL, "amount" to "7", "ref_no" to "TO-CANCEL")
        val f = PaymentRequestHistoryFragment.newInstance()
        H.open(H.RETAIL, f)
        val cancel = H.row(H.list(f)).findViewById<View>(R.id.view_button)
        assertTrue(cancel.isShown)
        cancel.performClick()
        val ask = H.alert()
        assertEquals(listOf("Are you sure!", "to cancel payment request?"), listOf(ask.titleText, ask.contentText))
        // Confirming the question sends the cancel; a second dialog then reports the outcome.
        H.confirm(ask)
        val done = H.alert()
        assertEquals(listOf("SUCCESS", "Payment request cancelled"), listOf(done.titleText, done.contentText))
        H.confirm(done)
        // The server records a cancel as status 2 with "Cancelled" as its rejection reason.
        assertEquals(listOf(2, "Cancelled"), listOf(first()["status"], first()["rejection_reason"]))
        H.reload(H.list(f), f.requireView().findViewById(R.id.filter))
        // After a reload, the cancelled row hides its button with GONE rather than INVISIBLE.
        assertEquals(View.GONE, H.row(H.list(f)).findViewById<View>(R.id.view_button).visibility)
    }

    @Test
    fun plusOpensCreateWhichCreatesAndClosesOnSuccess() {
        val f = PaymentRequestHistoryFragment.newInstance()
        val act = H.open(H.RETAIL, f)
        f.requireView().findViewById<View>(R.id.add_new_fab).performClick()
        TestSupport.waitFor { act.supportFragmentManager.findFragmentById(R.id.container) is CreatePaymentRequestFragment }
        val c = act.supportFragmentManager.findFragmentById(R.id.container) as CreatePaymentRequestFragment
        val v = c.requireView()
        // no amount: the FAILURE shows and the form stays
        v.findViewById<View>(R.id.create_pr_button).performClick()
        // The first alert is the confirmation question; confirming it submits the form with no
        // amount.
        H.confirm(H.alert())
        val fail = H.alert()
        assertEquals(listOf("FAILURE", "Please enter an amount", SweetAlertDialog.ERROR_TYPE), listOf(fail.titleText, fail.contentText, fail.alertType))
        H.confirm(fail)
        // An identity check: the same create fragment must still be in the container.
        TestSupport.waitFor { act.supportFragmentManager.findFragmentById(R.id.container) === c }
        v.findViewById<EditText>(R.id.amount).setText("25")
        // The reference number is typed into the field whose id is update_date.
        v.findViewById<EditText>(R.id.update_date).setText("REF-77")
        v.findViewById<EditText>(R.id.notes).setText("bank transfer")
        H.pick(c, R.id.date, LocalDate.of(2025, 3, 5))
        v.findViewById<View>(R.id.create_pr_button).performClick()
        H.confirm(H.alert())
        val ok = H.alert()
        assertEquals(listOf("SUCCESS", "Payment request created"), listOf(ok.titleText, ok.contentText))
        H.confirm(ok)
        TestSupport.waitFor { act.supportFragmentManager.findFragmentById(R.id.container) is PaymentRequestHistoryFragment }
        val p = first()
        // The server returns the amount as "25.00". The date is compared with the date view's
        // text, so whatever format the picker wrote must round-trip. A new request has status 0.
        assertEquals(listOf("25.00", "REF-77", H.text(v, R.id.date), "bank transfer", 0), listOf(p["amount"], p["ref_no"], p["date"], p["notes"], p["status"]))
    }

    @Test
    fun errorReplyOnPaymentRequestsLogsOutOnConfirm() {
        // A bad token makes the server answer the first request with its token error.
        val act = H.open(H.RETAIL, PaymentRequestHistoryFragment.newInstance(), badToken = "expired")
        val a = H.alert()
        assertEquals("Invalid or expired token, please login again", a.contentText)
        H.confirm(a)
        // Here confirming the token error logs the user out, unlike the report screens in
        // ReportTest.
        assertTrue(H.loggedOut(act))
    }
}
