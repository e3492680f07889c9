/*
 * Checks the retail and distributor history screens: purchases, earnings, funds, dues and the
 * daily report. Each test fetches the same reply the screen loads, so it can build the expected
 * title and first row from live server data. The tests then drive filtering, paging, radio
 * switches and the purchase Print button. Setup starts the server and makes sure there are 101
 * purchases and 101 deposits, more than the ten rows a list shows at first.
 */
package com.galrelix.history

import android.view.View
import android.widget.RadioButton
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.cards.CardDetailFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.LocalDate

/** Purchase history and its Print, earnings, funds, dues and the daily report, as report users 61/62. */
@RunWith(RobolectricTestRunner::class)
class ReportTest {
    /**
     * Fixed when the test instance is created, so every date string and filter within one test
     * uses the same day.
     */
    private val today = LocalDate.now()

    @Before
    fun setUp() {
        TestSupport.startServer()
        H.ensure(purchases = 101, deposits = 101)
    }

    @After
    fun tearDown() = H.close()

    @Test
    fun purchaseHistoryShowsTotalsForRoleRowsFilterAndPages() {
        val r = H.api("card/txn/purchase", H.RETAIL)
        val n = r.getJSONObject("history").getInt("total")
        val f = PHistoryFragment.newInstance()
        H.open(H.RETAIL, f)
        val v = f.requireView()
        // For the retailer the profit part of the title comes from u_earn.
        TestSupport.waitFor { H.text(v, R.id.title) == "Total: ${r["success"]} | Count: ${r["success_count"]} | Profit: ${r["u_earn"]}" }
        val rv = H.list(f)
        // The first page holds ten rows even though there are more than ten purchases.
        assertEquals(10, rv.adapter!!.itemCount)
        val row = H.row(rv)
        assertEquals(listOf("Report Voucher", "2.0", "Remo Reports", "1"),
            listOf(R.id.hist_name, R.id.hist_rate, R.id.hist_user, R.id.hist_count).map { H.text(row, it) })
        H.filterAndPage(f, n)
        // The from date is day-month-year without zero padding; for example, 5 March 2025 shows
        // "5-3-2025".
        assertEquals("${today.dayOfMonth}-${today.monthValue}-${today.year}", H.text(v, R.id.from))
        // a day without purchases empties the list
        assertEquals(0, H.filterOn(f, today.minusDays(1)).adapter!!.itemCount)
        // An empty day also resets every total in the title to zero.
        assertEquals("Total: 0.00 | Count: 0 | Profit: 0.00", H.text(v, R.id.title))
    }

    @Test
    fun purchasePrintAsksCardDataAndOpensCardDetail() {
        val f = PHistoryFragment.newInstance()
        val act = H.open(H.RETAIL, f)
        H.row(H.list(f)).findViewById<View>(R.id.hist_print).performClick()
        // The Print button shows the card detail as a dialog fragment tagged "detail".
        TestSupport.waitFor { act.supportFragmentManager.findFragmentByTag("detail") != null }
        val d = act.supportFragmentManager.findFragmentByTag("detail") as CardDetailFragment
        assertEquals(listOf("Report Voucher", "2.00", "Remo Reports"), listOf(d.name, d.rate, d.user))
        // The row's count is 1, so the detail array holds one card.
        assertEquals(1, d.detail.length())
    }

    @Test
    fun earningsShowProfitOfRoleAndPage() {
        val r = H.api("card/txn/purchase", H.DIST)
        val f = EHistoryFragment.newInstance()
        H.open(H.DIST, f)
        // For the distributor the profit part of the title comes from sub_dist_earn instead.
        TestSupport.waitFor { H.text(f.requireView(), R.id.title) == "Total: ${r["success"]} | Count: ${r["success_count"]} | Profit: ${r["sub_dist_earn"]}" }
        val row = H.row(H.list(f))
        assertEquals("Earned: 0.1", H.text(row, R.id.hist_earn))
        // Earnings rows have no Print button.
        assertFalse(row.findViewById<View>(R.id.hist_print).isShown)
        H.filterAndPage(f, r.getJSONObject("history").getInt("total"))
    }

    @Test
    fun fundsRadioPicksReceivedOrTransferred() {
        val r = H.api("fund/received", H.RETAIL)
        val f = FHistoryFragment.newInstance()
        H.open(H.RETAIL, f)
        val v = f.requireView()
        TestSupport.waitFor { H.text(v, R.id.title) == "Total: ${r["total"]}" }
        val row = H.row(H.list(f))
        assertEquals(listOf("Rhea Reports", "1.0"), listOf(H.text(row, R.id.hist_user), H.text(row, R.id.hist_amount)))
        H.filterAndPage(f, r.getJSONObject("history").getInt("total"))
        // The debit radio switches to transferred funds; the retailer has transferred none, so
        // both the total and the list drop to zero.
        v.findViewById<RadioButton>(R.id.debit).performClick()
        H.reload(H.list(f), v.findViewById(R.id.filter))
        assertEquals(listOf("Total: 0.00", "0"), listOf(H.text(v, R.id.title), "${H.list(f).adapter!!.itemCount}"))
    }

    @Test
    fun duesOfRetailerStartOnMyDueAndRadioTagIsType() {
        // type=2 is the list the dues screen opens on for a retailer, and the expected title is
        // taken from it.
        val r = H.api("fund/due?type=2", H.RETAIL)
        val f = DHistoryFragment.newInstance()
        H.open(H.RETAIL, f)
        val v = f.requireView()
        TestSupport.waitFor { H.text(v, R.id.title) == "Total: ${r["total"]}" }
        val row = H.row(H.list(f))
        assertEquals(listOf("Rhea Reports", "1.00", "1.00"), listOf(R.id.hist_user, R.id.hist_amount, R.id.hist_due).map { H.text(row, it) })
        H.filterAndPage(f, r.getJSONObject("history").getInt("total"))
        // The credit radio's tag selects the other due type, which is empty for this user.
        v.findViewById<RadioButton>(R.id.credit).performClick()
        H.reload(H.list(f), v.findViewById(R.id.filter))
        assertEquals(listOf("Total: 0.00", "0"), listOf(H.text(v, R.id.title), "${H.list(f).adapter!!.itemCount}"))
    }

    @Test
    fun dailyReportShowsTotalsAndRowsForRole() {
        val r = H.api("card/txn/daily", H.RETAIL)
        val f = DailyHistoryFragment.newInstance()
        H.open(H.RETAIL, f)
        val v = f.requireView()
        // The daily title orders its parts as count, profit and total, unlike the purchase title.
        TestSupport.waitFor { H.text(v, R.id.title) == "Count: ${r["counts"]} | Profit: ${r["u_earns"]} | Total: ${r["total"]}" }
        val row = H.row(H.list(f))
        val data = r.getJSONArray("history").getJSONObject(0)
        assertEquals(listOf("Report Voucher", data["count"], data["user_earning"], data["total"]),
            listOf(R.id.hist_card, R.id.hist_count, R.id.hist_profit, R.id.hist_total).map { H.text(row, it) })
        assertEquals(0, H.filterOn(f, today.minusDays(1)).adapter!!.itemCount)
        assertEquals("Count: 0 | Profit: 0.00 | Total: 0.00", H.text(v, R.id.title))
    }

    @Test
    fun reportsLeftBeforeTheirFirstReplyLeaveTheirGoneViewAlone() {
        val act = H.open(H.RETAIL, DailyHistoryFragment.newInstance())
        // Each screen is opened and left before its reply arrives; the test passes if none of them
        // touches its gone view.
        listOf(DailyHistoryFragment.newInstance(), PHistoryFragment.newInstance(), EHistoryFragment.newInstance(),
            FHistoryFragment.newInstance(), DHistoryFragment.newInstance()).forEach { TestSupport.leaveBeforeReply(act, it) }
    }

    @Test
    fun errorReplyOnReportShowsDialogWithoutLogout() {
        val f = PHistoryFragment.newInstance()
        val act = H.open(H.RETAIL, f, badToken = "expired")
        val d = H.alert()
        assertEquals(listOf("FAILURE", "Invalid or expired token, please login again", SweetAlertDialog.ERROR_TYPE),
            listOf(d.titleText, d.contentText, d.alertType))
        H.confirm(d)
        // A token error on a report only shows the failure dialog; confirming it keeps the user
        // logged in.
        assertFalse(H.loggedOut(act))
    }
}
