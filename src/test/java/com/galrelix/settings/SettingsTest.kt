/*
 * Checks the settings screen, the about dialog and the home screen's bottom navigation for seed
 * user 71. Setup stores that user and starts ScrollingActivity, then waits until the app has
 * filled in the user's name. drawer() opens screens through the navigation menu. latestTitle()
 * reads the title of the dialog currently showing, so tests can tell a confirmation question from
 * a direct server reply. The settings test toggles both switches and checks that they persist
 * across new SettingsActivity instances. It then checks that PurchaseFragment follows the
 * buy-confirmation switch.
 */
package com.galrelix.settings

import android.content.Context
import android.os.Looper
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import androidx.appcompat.widget.SwitchCompat
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import cn.pedant.SweetAlert.SweetAlertDialog
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.TestSupport.waitFor
import com.galrelix.about.AboutFragment
import com.galrelix.app.App
import com.galrelix.cards.PurchaseFragment
import com.galrelix.dashboard.CatFragment
import com.galrelix.history.PHistoryFragment
import com.galrelix.home.ScrollingActivity
import com.galrelix.pojos.Card
import com.galrelix.profile.ProfileFragment
import com.galrelix.wallet.WalletFragment
import com.google.android.material.navigation.NavigationView
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

/** Settings, about and the bottom navigation of the home screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {

    lateinit var a: ScrollingActivity

    @Before
    fun start() {
        TestSupport.startServer()
        RuntimeEnvironment.getApplication().getSharedPreferences("auth_user", Context.MODE_PRIVATE).edit()
            .putString("auth_user", JSONObject().put("id", "71").put("tocken", "tok-wallet").put("balance", "0").toString()).commit()
        a = Robolectric.buildActivity(ScrollingActivity::class.java).setup().get()
        waitFor { App.user()!!.name.isNotEmpty() }
    }

    private fun drawer(id: Int) {
        a.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(id, 0)
        // A condition that already holds.
        waitFor { true }
    }

    /**
     * Null when the latest dialog is not a SweetAlertDialog or is no longer showing.
     */
    private fun latestTitle() = (ShadowDialog.getLatestDialog() as? SweetAlertDialog)?.takeIf { it.isShowing }?.titleText

    @Test
    fun settingsSwitchesAreSavedAndReadByPurchaseAndPrintOne() {
        drawer(R.id.nav_configs)
        val intent = shadowOf(a).nextStartedActivity
        assertEquals(SettingsActivity::class.java.name, intent.component!!.className)
        var s = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // The defaults: buy confirmation on, Arabic printing off.
        assertEquals(listOf(true, false), listOf(R.id.switch_buy_confirmation, R.id.switch_print_arabic).map { s.findViewById<SwitchCompat>(it).isChecked })
        s.findViewById<View>(R.id.switch_buy_confirmation).performClick()
        s.findViewById<View>(R.id.switch_print_arabic).performClick()
        s.finish()
        // A new SettingsActivity reads the switches back from storage, so the flipped values prove
        // they were saved.
        s = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        assertEquals(listOf(false, true), listOf(R.id.switch_buy_confirmation, R.id.switch_print_arabic).map { s.findViewById<SwitchCompat>(it).isChecked })
        s.finish()
        // CardDetailFragment.printOne reads its Arabic option under this name
        assertTrue(a.getSharedPreferences("general_configs", Context.MODE_PRIVATE).getBoolean("print_1_enable_arabic", false))

        // confirmation off: the buy goes straight to the server (card 7 is out of stock, so nothing changes)
        App.replaceFragment(PurchaseFragment.newInstance(Card(id = "7", name = "Mobile 20", rate = "19.5", buyLimit = 2)))
        waitFor { a.findViewById<View>(R.id.purchase_buy) != null }
        a.findViewById<View>(R.id.purchase_buy).performClick()
        waitFor { latestTitle() == "FAILURE" }
        // The server's failure reply is shown directly, with no confirmation question before it.
        assertEquals("Out of stock: 0 left", (ShadowDialog.getLatestDialog() as SweetAlertDialog).contentText)
        ShadowDialog.getLatestDialog().dismiss()
        // confirmation on: the buy asks first
        s = Robolectric.buildActivity(SettingsActivity::class.java, intent).setup().get()
        // Switching confirmation back on in a fresh SettingsActivity changes the next click on the
        // PurchaseFragment that is already open.
        s.findViewById<View>(R.id.switch_buy_confirmation).performClick()
        a.findViewById<View>(R.id.purchase_buy).performClick()
        // Checked with no wait: the confirmation question is already showing when the click
        // returns.
        assertEquals("Are you sure!", latestTitle())
    }

    @Test
    fun aboutOpensFromDrawerAndClosesWithOk() {
        val toolbar = a.findViewById<Toolbar>(R.id.toolbar)
        assertNotNull(toolbar.navigationIcon)
        (0 until toolbar.childCount).map { toolbar.getChildAt(it) }.first { it is ImageButton }.performClick()
        // Robolectric draws no frames: the drawer's slide is run on by hand once its time has passed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val drawerLayout = a.findViewById<DrawerLayout>(R.id.drawer_layout)
        drawerLayout.computeScroll()
        assertTrue(drawerLayout.isDrawerVisible(Gravity.START))
        drawer(R.id.nav_about)
        val about = a.supportFragmentManager.findFragmentByTag("about") as AboutFragment
        val d = about.dialog!!
        assertTrue(d.isShowing)
        // The dialog shows exactly three texts, in this order: the app name, the version and the
        // OK button.
        assertEquals(listOf(a.getString(R.string.app_name), "Version 5.0", "OK"), TestSupport.visibleTexts(d.window!!.decorView))
        d.findViewById<View>(R.id.about_ok).performClick()
        // OK removes the fragment tagged "about" and also hides its dialog.
        waitFor { a.supportFragmentManager.findFragmentByTag("about") == null }
        assertFalse(d.isShowing)
    }

    @Test
    fun bottomNavigationOpensItsScreens() {
        for ((id, screen) in listOf(R.id.basketFragment to PHistoryFragment::class.java, R.id.restaurantFragment to WalletFragment::class.java,
                R.id.accountFragment to ProfileFragment::class.java, R.id.homeFragment to CatFragment::class.java)) {
            a.findViewById<View>(id).performClick()
            waitFor { screen.isInstance(a.supportFragmentManager.findFragmentById(R.id.container)) }
        }
    }
}
