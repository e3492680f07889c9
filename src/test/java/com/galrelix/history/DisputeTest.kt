/*
 * Tests the dispute screens for the retail report user: the history list with counts, filter and
 * paging, the detail with its purchase and messages, a dispute opened from a purchase, and error
 * replies. setUp starts the server, tops purchases up to 101 through H, and opens a dispute on
 * every purchase listed on pages 1 to 11 if fewer than 101 disputes exist. This gives the list
 * more than ten pages to page through. Each test opens its screen with H.open, and tearDown closes
 * that activity before the next test.
 */
package com.galrelix.history

import android.view.View
import android.widget.EditText
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.history.dispute.DisputeDetailAdapter
import com.galrelix.history.dispute.DisputeDetailFragment
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Disputes of report retailer 62: list, detail, new message, error replies. */
@RunWith(RobolectricTestRunner::class)
class DisputeTest {
    @Before
    fun setUp() {
        TestSupport.startServer()
        H.ensure(purchases = 101)
        // With pages of 10 rows, 101 purchases fill pages 1 to 11, the last page holding one row.
        // A later setUp skips this loop once the total reaches 101.
        if (H.api("dispute", H.RETAIL).getJSONObject("history").getInt("total") < 101) for (page in 1..11) {
            val data = H.api("card/txn/purchase?page=$page", H.RETAIL).getJSONObject("history").getJSONArray("data")
            for (i in 0 until data.length())
                // Each listed purchase gets a dispute with the message Code rejected.
                H.api("dispute/create", H.RETAIL, "purchase_id" to data.getJSONObject(i).getString("id"), "message" to "Code rejected")
        }
    }

    /**
     * Waits for the view button's transaction to put the detail in the container.
     */
    private fun detail(act: androidx.fragment.app.FragmentActivity): DisputeDetailFragment {
        TestSupport.waitFor { act.supportFragmentManager.findFragmentById(R.id.container) is DisputeDetailFragment }
        return act.supportFragmentManager.findFragmentById(R.id.container) as DisputeDetailFragment
    }

    @After
    fun tearDown() = H.close()

    @Test
    fun listShowsCountsRowsFilterAndPages() {
        // Counts and the first row come from the server's own reply, so the checks follow whatever
        // data setUp left.
        val r = H.api("dispute", H.RETAIL)
        val n = r.getJSONObject("history").getInt("total")
        val f = DisputeHistoryFragment.newInstance()
        H.open(H.RETAIL, f)
        // The title joins the server's open, closed and processing counts.
        TestSupport.waitFor { H.text(f.requireView(), R.id.title) == "Opened: ${r["open"]} | Closed: ${r["closed"]} | Processing: ${r["processing"]}" }
        val first = r.getJSONObject("history").getJSONArray("data").getJSONObject(0)
        val row = H.row(H.list(f))
        // The first row shows the card name, its purchase's transaction id and the status text.
        assertEquals(listOf("Report Voucher", first.getJSONObject("purchase")["transaction_id"], first["status_text"]),
            listOf(R.id.card, R.id.txn_id, R.id.status).map { H.text(row, it) })
        H.filterAndPage(f, n)
        // No dispute is expected to be dated yesterday, so that filter empties the list.
        assertEquals(0, H.filterOn(f, java.time.LocalDate.now().minusDays(1)).adapter!!.itemCount)
    }

    @Test
    fun viewOpensDetailWithPurchaseAndMessages() {
        val first = H.api("dispute", H.RETAIL).getJSONObject("history").getJSONArray("data").getJSONObject(0)
        // Sends dispute/create again for the first dispute's purchase, giving its thread another
        // message.
        H.api("dispute/create", H.RETAIL, "purchase_id" to "${first["purchase_id"]}", "message" to "Code rejected")
        val f = DisputeHistoryFragment.newInstance()
        val act = H.open(H.RETAIL, f)
        H.row(H.list(f)).findViewById<View>(R.id.view_button).performClick()
        val d = detail(act)
        assertEquals("${first["purchase_id"]}", d.purchaseId)
        TestSupport.waitFor { H.text(d.requireView(), R.id.hist_name) == "Report Voucher" }
        // The header shows the buyer's name and the amount of 2.0.
        assertEquals(listOf("Remo Reports", "2.0"), listOf(H.text(d.requireView(), R.id.hist_user), H.text(d.requireView(), R.id.hist_amount)))
        val msg = H.row(H.list(d, R.id.history_rv2))
        assertEquals(listOf("Remo Reports", "Code rejected"), listOf(H.text(msg, R.id.name), H.text(msg, R.id.message)))
        // only the last message shows the status, also on a row that showed it before
        val messages = H.list(d, R.id.history_rv2).adapter as DisputeDetailAdapter
        // View type 0 builds a detached holder, so binding it does not depend on which rows are on
        // screen.
        val holder = messages.createViewHolder(H.list(d, R.id.history_rv2), 0)
        messages.bindViewHolder(holder, messages.itemCount - 1)
        assertEquals("Open", H.text(holder.itemView, R.id.status))
        messages.bindViewHolder(holder, 0)
        assertEquals("", H.text(holder.itemView, R.id.status))
    }

    @Test
    fun listAndDetailLeftBeforeTheirReplyLeaveTheirGoneViewAlone() {
        val act = H.open(H.RETAIL, DisputeHistoryFragment.newInstance())
        // Leaves both the list and the detail before their replies arrive.
        TestSupport.leaveBeforeReply(act, DisputeHistoryFragment.newInstance())
        val pid = H.api("dispute", H.RETAIL).getJSONObject("history").getJSONArray("data").getJSONObject(0)["purchase_id"]
        TestSupport.leaveBeforeReply(act, DisputeDetailFragment.newInstance("$pid"))
    }

    @Test
    fun purchaseDisputeButtonOpensDetailThatSendsMessage() {
        val f = PHistoryFragment.newInstance()
        val act = H.open(H.RETAIL, f)
        // The dispute button on the first purchase row opens the detail for that purchase.
        H.row(H.list(f)).findViewById<View>(R.id.hist_dispute).performClick()
        val d = detail(act)
        // Matches the server's first purchase, so the row tapped and the detail agree.
        val pid = H.api("card/txn/purchase", H.RETAIL).getJSONObject("history").getJSONArray("data").getJSONObject(0).getString("id")
        assertEquals(pid, d.purchaseId)
        val rv = H.list(d, R.id.history_rv2)
        TestSupport.waitFor { rv.adapter != null }
        val before = rv.adapter!!.itemCount
        val field = d.requireView().findViewById<EditText>(R.id.chat_message)
        // A message containing & must come back whole as the new row.
        field.setText("Still not working & no refund")
        // Waits for the adapter that the reply after sending brings.
        H.reload(rv, d.requireView().findViewById(R.id.chat_send))
        assertEquals(before + 1, rv.adapter!!.itemCount)
        val msg = H.row(rv, before)
        assertEquals(listOf("Still not working & no refund", "Open"), listOf(H.text(msg, R.id.message), H.text(msg, R.id.status)))
        // A successful send clears the input field.
        assertEquals("", field.text.toString())
        // an empty message: the server's FAILURE shows, the user stays logged in, the thread reloads
        H.reload(rv, d.requireView().findViewById(R.id.chat_send))
        val a = H.alert()
        assertEquals(listOf("FAILURE", "Please enter a message", SweetAlertDialog.ERROR_TYPE), listOf(a.titleText, a.contentText, a.alertType))
        H.confirm(a)
        // The failed send added no message to the thread.
        assertEquals(before + 1, rv.adapter!!.itemCount)
        // The user is still stored, so this error did not log out.
        assertTrue(act.getSharedPreferences("auth_user", 0).contains("auth_user"))
    }

    @Test
    fun errorReplyOnDisputesLogsOutOnConfirm() {
        // The expired token is stored only after home has loaded, so only the dispute list's call
        // uses it.
        val act = H.open(H.RETAIL, DisputeHistoryFragment.newInstance(), badToken = "expired")
        val a = H.alert()
        assertEquals("Invalid or expired token, please login again", a.contentText)
        H.confirm(a)
        // Confirming removes the stored user and starts the login screen.
        assertTrue(H.loggedOut(act))
    }
}
