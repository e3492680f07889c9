/*
 * Hosts the app's main screen, which has a collapsing app bar over a news pager, a side navigation
 * drawer, a bottom navigation bar and a fragment container whose contents the menus swap through
 * App. onCreate wires these parts up and registers a local receiver for balance changes, which
 * onDestroy removes. getNews starts a 30-second polling timer that calls post on the UI thread,
 * and each JSON reply can refresh the news pager, the stored user, the due amount and the three
 * print flags. onResume restarts the timer and onPause cancels it, so polling only runs while the
 * screen is in the foreground. The search box filters whichever known list fragment is showing,
 * and the back key closes the drawer first and needs a second press to leave the home category
 * screen.
 */
package com.galrelix.home

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Gravity
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.ActionBarDrawerToggle
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.SearchView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.viewpager.widget.ViewPager

import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.github.vivchar.viewpagerindicator.ViewPagerIndicator
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.appbar.CollapsingToolbarLayout
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.navigation.NavigationView
import com.galrelix.BuildConfig
import com.galrelix.R
import com.galrelix.about.AboutFragment
import com.galrelix.app.App
import com.galrelix.cards.CardListFragment
import com.galrelix.dashboard.CatFragment
import com.galrelix.dashboard.NewsAdapter
import com.galrelix.history.DHistoryFragment
import com.galrelix.history.DailyHistoryFragment
import com.galrelix.history.DisputeHistoryFragment
import com.galrelix.history.EHistoryFragment
import com.galrelix.history.FHistoryFragment
import com.galrelix.history.PHistoryFragment
import com.galrelix.history.PaymentRequestHistoryFragment
import com.galrelix.profile.ProfileFragment
import com.galrelix.settings.SettingsActivity
import com.galrelix.wallet.WalletFragment

import io.github.inflationx.viewpump.ViewPumpContextWrapper

import java.util.Timer

import kotlin.concurrent.fixedRateTimer

import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject

import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

class ScrollingActivity : AppCompatActivity(), EasyPermissions.PermissionCallbacks, EasyPermissions.RationaleCallbacks {
    /**
     * Set by the first back press on the home CatFragment and cleared 2000 ms later, so finish
     * only runs if a second press lands inside that window.
     */
    private var doubleBackToExitPressedOnce: Boolean = false
    lateinit var news_adapter: NewsAdapter
    lateinit var news_pager: ViewPager
    lateinit var toolbar_view: Toolbar
    /**
     * Registered in onCreate for the local action "balance_updates". The "balance" extra only
     * gates the refresh: the values shown always come from App.user(), never from the intent, so a
     * sender must update the stored user before broadcasting.
     */
    val balance_updates_receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            Log.w("BALANCE_RECEVER", "TRUE")
            if (intent != null && intent.hasExtra("balance")) {
                // Header view 0 is the drawer header, so its name, email and balance labels are
                // filled from the same user fields that onCreate uses.
                findViewById<NavigationView>(R.id.navigation).getHeaderView(0)?.apply {
                    App.user()?.apply {
                        findViewById<AppCompatTextView>(R.id.header_name).setText(name)
                        findViewById<AppCompatTextView>(R.id.header_email).setText(email)
                        findViewById<AppCompatTextView>(R.id.header_balance).setText(balance.toDouble().toString())
                        // The home label is looked up on the activity rather than the header,
                        // hence the this@ScrollingActivity qualifier; the safe call skips the
                        // update when the layout has no such view.
                        this@ScrollingActivity.findViewById<TextView>(R.id.home_balance)?.setText("BAL= " + App.user()?.balance?.toDouble())
                    }

                }

            }
        }
    }

    /**
     * Created by getNews, which onCreate always calls, so it is set before onPause or onResume
     * touch it.
     */
    lateinit var timer: Timer
    /**
     * Runtime Bluetooth permissions that only exist from API level 31 onward, spread into
     * EasyPermissions calls with the * operator.
     */
    private val BLUETOOTH_PERMISSIONS_S = arrayOf(
        Manifest.permission.BLUETOOTH_SCAN,
        Manifest.permission.BLUETOOTH_CONNECT,
    )

    /**
     * Wraps the base context for ViewPump, then overrides the configuration with fontScale 1.0.
     * Text therefore keeps its layout size whatever font scale the user has set on the device.
     */
    override fun attachBaseContext(newBase: Context) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
        val config: Configuration = Configuration(newBase.getResources()?.getConfiguration())
        config.fontScale = 1.0f;
        applyOverrideConfiguration(config);
    }

    /**
     * Below API 31 nothing is asked for; from 31 on the request is made only when any of the
     * listed permissions is missing. The result comes back through onRequestPermissionsResult.
     */
    private fun checkBtPermission() {
        if (Build.VERSION.SDK_INT >= 31) {
            if (!EasyPermissions.hasPermissions(this, *BLUETOOTH_PERMISSIONS_S))
                EasyPermissions.requestPermissions(
                    this@ScrollingActivity,
                    "App needs bluetooth/near by devices permission print receipt.\nIf permission not app will crash",
                    1234,
                    *BLUETOOTH_PERMISSIONS_S
                )
        }

    }


    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<String>,
        grantResults: IntArray
    ) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Hands the raw result to EasyPermissions, which then calls onPermissionsGranted or
        // onPermissionsDenied on this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }


    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {

    }

    /**
     * Reacts to any request code, not only 1234. When the user has chosen never to be asked again,
     * the system dialog cannot reappear, so the app settings screen is offered instead.
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            AppSettingsDialog.Builder(this).build().show();
        }
    }

    override fun onRationaleAccepted(requestCode: Int) {

    }

    override fun onRationaleDenied(requestCode: Int) {

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // App receives the fragment manager and this activity before the layout and the first
        // fragment exist, because App.addFragment and the dialogs in the menus go through it.
        App.setFM(supportFragmentManager)
        App.setContextObj(this@ScrollingActivity)
        setContentView(R.layout.activity_scrolling)
        // The pager sits inside the collapsing view and must be assigned before any network reply
        // reaches setupNews or the app bar listener hides it.
        news_pager = findViewById<View>(R.id.collapsing_view).findViewById(R.id.news_pager)
        // The home screen starts with a CatFragment built from an empty JSON array and a false
        // flag. onBackPressed reads that flag as card to decide on the double-press exit.
        App.addFragment(CatFragment.newInstance("[]", false))
        setSupportActionBar(findViewById(R.id.toolbar))
        checkBtPermission()
        // Must be assigned before setupNavigationDrawer, which sets the toolbar's navigation click
        // listener.
        toolbar_view = findViewById(R.id.toolbar)
        // The timer started here is cancelled and replaced by the onResume call that follows, so
        // only one timer runs.
        getNews()
        setupNavigationDrawer()

        val pr_menu = findViewById<NavigationView>(R.id.navigation).getMenu().findItem(R.id.nav_pr)
        // Build flags hide the payment request and dispute entries; the click handlers for those
        // items remain, but hidden items cannot be tapped.
        if (BuildConfig.ENABLE_PR == false) {
            pr_menu.setVisible(false)
        }
        val disputes_menu = findViewById<NavigationView>(R.id.navigation).getMenu().findItem(R.id.nav_disputes)
        if (BuildConfig.ENABLE_DISPUTE == false) {
            disputes_menu.setVisible(false)
        }

        // Fills the drawer header and the home balance once at start, the same way the balance
        // receiver does later. Nothing is filled if App.user() is null.
        findViewById<NavigationView>(R.id.navigation).getHeaderView(0)?.apply {
            App.user()?.apply {
                findViewById<AppCompatTextView>(R.id.header_name).setText(name)
                findViewById<AppCompatTextView>(R.id.header_email).setText(email)
                findViewById<AppCompatTextView>(R.id.header_balance).setText(balance.toDouble().toString())
                this@ScrollingActivity.findViewById<TextView>(R.id.home_balance).setText("BAL= " + balance.toDouble())
            }
        }
        // Every branch returns true, so the tapped item is always shown as selected. The home item
        // adds a fresh CatFragment through App.addFragment while the other items go through
        // App.replaceFragment.
        findViewById<BottomNavigationView>(R.id.bottom_navigation_view).setOnNavigationItemSelectedListener {
            Log.w("BOT","")
            when(it.itemId){
                R.id.basketFragment -> {
                    App.replaceFragment(PHistoryFragment.newInstance())
                    true
                }
                R.id.restaurantFragment -> {
                    App.replaceFragment(WalletFragment.newInstance())
                    true
                }
                R.id.accountFragment -> {
                    App.replaceFragment(ProfileFragment.newInstance())
                    true
                }
                R.id.homeFragment -> {
                    App.addFragment(CatFragment.newInstance("[]", false))
                    true
                }
                else ->true
            }
        }
        // Most items swap the container fragment and close the drawer. About opens as a dialog,
        // configs starts SettingsActivity, and settings and logout only act after the user
        // confirms.
        findViewById<NavigationView>(R.id.navigation).setNavigationItemSelectedListener {
            when (it.itemId) {
                R.id.nav_purchases -> {
                    App.replaceFragment(PHistoryFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_settings -> {
                    App.showConfirmation(
                        "are you sure!",
                        "to set NEW PIN",
                        cancel = true,
                        confirm = true
                    ) {
                        App.resetPIN()
                    }
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_wallet -> {
                    App.replaceFragment(WalletFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_pr -> {
                    App.replaceFragment(PaymentRequestHistoryFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_about -> {
                    AboutFragment().show(supportFragmentManager, "about")
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_disputes -> {
                    App.replaceFragment(DisputeHistoryFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_daily -> {
                    App.replaceFragment(DailyHistoryFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_configs -> {
                    startActivity(intentFor<SettingsActivity>())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_logout -> {
                    // The drawer is closed before the confirmation here; for nav_settings it is
                    // closed after the confirmation is requested.
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    App.showConfirmation(
                        "are you sure!",
                        "to logout",
                        cancel = true,
                        confirm = true
                    ) {
                        App.logout()
                    }
                    true
                }
                R.id.nav_funds -> {
                    App.replaceFragment(FHistoryFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_earnings -> {
                    App.replaceFragment(EHistoryFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                R.id.nav_due -> {
                    App.replaceFragment(DHistoryFragment.newInstance())
                    findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
                    true
                }
                else -> {
                    true
                }
            }
        }
        // Paired with the unregister in onDestroy, so the receiver lives for the whole activity,
        // background periods included.
        LocalBroadcastManager.getInstance(this).registerReceiver(balance_updates_receiver, IntentFilter("balance_updates"))


    }

    override fun onDestroy() {
        super.onDestroy()
        LocalBroadcastManager.getInstance(this).unregisterReceiver(balance_updates_receiver)
    }


    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        // Inflate the menu; this adds items to the action bar if it is present.
        menuInflater.inflate(R.menu.menu_scrolling, menu)
        val search_menu = menu.findItem(R.id.action_search)
        // Tapping search collapses the app bar so the toolbar, where the search box opens, stays
        // in view.
        search_menu.setOnMenuItemClickListener {
            findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false)
            true
        }
        // The action view is cast to the AppCompat SearchView, which is what makes the androidx
        // search_src_text and search_close_btn ids below resolve.
        val searchView = search_menu.getActionView() as SearchView
        val autoComplete = searchView.findViewById<EditText>(androidx.appcompat.R.id.search_src_text)
        autoComplete.setTextColor(resources.getColor(R.color.toolbar_icon_color))
        autoComplete.setHintTextColor(resources.getColor(R.color.toolbar_icon_color))
        val closeButton = searchView.findViewById<ImageView>(androidx.appcompat.R.id.search_close_btn)
        closeButton.setColorFilter(resources.getColor(R.color.toolbar_icon_color))
        searchView.queryHint = "Search"
        searchView.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
            // Filters live on each change. Only WalletFragment and CardListFragment in the
            // container are handled; any other fragment ignores the query, as does a null text.
            override fun onQueryTextChange(newText: String?): Boolean {
                Log.w("SEARCH", newText.toString())
                if (newText != null) {
                    supportFragmentManager.findFragmentById(R.id.container).let { fragment ->
                        when (fragment) {
                            is WalletFragment -> {
                                Log.w("SEARCH", "1")
                                // The initialization check guards the adapter access, so typing
                                // before the fragment has built its list does nothing.
                                if (fragment.isInitialized())
                                    fragment.adapter.filter.filter(newText)
                            }
                            is CardListFragment -> {
                                Log.w("SEARCH", "2")
                                if (fragment.isInitialized)
                                    fragment.card_adapter.filter.filter(newText)
                            }
                        }
                    }

                }

                return true
            }

            // Returning true consumes the submit, so the search view does nothing further with it;
            // filtering already happened on each change.
            override fun onQueryTextSubmit(query: String?): Boolean {

                return true
            }

        });
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Handle action bar item clicks here.
        when (item.itemId) {
            R.id.action_refresh -> {
                // Asks for news at once without restarting the 30-second timer, then still passes
                // the item on to super.
                post("news", "news", arrayListOf(), arrayListOf())
            }
        }

        return super.onOptionsItemSelected(item)
    }

    override fun onPause() {
        super.onPause()
        // Stops polling while the screen is hidden; onResume starts a new timer through getNews.
        this.timer.cancel()
    }

    override fun onResume() {
        super.onResume()
        getNews()
    }

    fun getNews() {
        // Stop any earlier polling timer so only one keeps running
        if (this::timer.isInitialized) this.timer.cancel()

        // Non-daemon timer named "timer", first run after 0 ms and then every 30000 ms. The task
        // runs on the timer's own thread, so the request is posted back to the UI thread.
        this.timer = fixedRateTimer("timer", false, 0L, 30000L) {
            runOnUiThread {
                post("news", "news", arrayListOf(), arrayListOf())
            }
        }
    }

    /**
     * Each reply that carries news builds a new adapter and rebinds the indicator, so the pager
     * shows exactly the latest array.
     */
    fun setupNews(news: JSONArray) {
        news_adapter = NewsAdapter(this@ScrollingActivity, news)
        news_pager.adapter = news_adapter
        findViewById<ViewPagerIndicator>(R.id.view_pager_indicator).setupWithViewPager(news_pager)
    }

    private fun setupNavigationDrawer() {

        // Toggle for the drawer whose callbacks move the main content along with the drawer as it
        // opens.
        val drawerToggle = object : ActionBarDrawerToggle(
            this,
            findViewById<DrawerLayout>(R.id.drawer_layout),
            R.string.open,
            R.string.close
        ) {

            // Divides the slide offset, so fully open content shrinks to 1 - 1/5 = 0.8 of its
            // size.
            val scaleFactor = 5f

            // Slides and shrinks the content while the drawer opens
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                super.onDrawerSlide(drawerView, slideOffset)

                // Shifts the content by the part of the drawer already visible. For example, a 300
                // px drawer at offset 0.5 gives translationX 150 and scale 1 - 0.5/5 = 0.9.
                val slideX = drawerView.width * slideOffset
                findViewById<RelativeLayout>(R.id.content).translationX = slideX
                findViewById<RelativeLayout>(R.id.content).scaleX = 1 - (slideOffset / scaleFactor)
                findViewById<RelativeLayout>(R.id.content).scaleY = 1 - (slideOffset / scaleFactor)
            }

            override fun onDrawerOpened(drawerView: View) {
                super.onDrawerOpened(drawerView)
                // Opening the drawer collapses the app bar so the news pager is out of the way.
                findViewById<AppBarLayout>(R.id.app_bar).setExpanded(false)
            }

            override fun onDrawerClosed(drawerView: View) {
                super.onDrawerClosed(drawerView)
            }


        }

        drawerToggle.isDrawerIndicatorEnabled = true
        drawerToggle.setHomeAsUpIndicator(R.drawable.ic_menu)
        drawerToggle.syncState()
        // Alpha 0 makes the scrim fully transparent and elevation 0 removes the drawer shadow,
        // leaving only the sliding and shrinking content as visual feedback.
        findViewById<DrawerLayout>(R.id.drawer_layout).setScrimColor(0x00000000);
        findViewById<DrawerLayout>(R.id.drawer_layout).drawerElevation = 0f;
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(drawerToggle)
        // The toolbar's navigation icon opens the drawer from the start edge directly, in addition
        // to the toggle listener.
        toolbar_view.setNavigationOnClickListener { findViewById<DrawerLayout>(R.id.drawer_layout).openDrawer(Gravity.START) }
        // Hide the app bar shadow.

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<AppBarLayout>(R.id.app_bar).setOutlineProvider(null);
            findViewById<AppBarLayout>(R.id.app_bar).setStateListAnimator(null);
        }
        // The bar counts as collapsed when it has scrolled by exactly the collapsing layout height
        // minus the toolbar height. For example, 600 and 150 give -450; only then is the app name
        // shown and the pager hidden, while any other offset clears the title and shows the pager.
        findViewById<AppBarLayout>(R.id.app_bar).addOnOffsetChangedListener(AppBarLayout.OnOffsetChangedListener { appBarLayout, verticalOffset ->

            if (verticalOffset == -findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).getHeight() + findViewById<Toolbar>(R.id.toolbar).getHeight()
            ) {
                Log.w("COLL", true.toString())
                // Brings the collapsed bar in front of the sibling views so the toolbar is drawn
                // on top.
                appBarLayout.bringToFront()
                findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title =
                    resources.getString(R.string.app_name)
                news_pager.visibility = View.GONE

            } else {
                Log.w("COLL", false.toString())
                findViewById<CollapsingToolbarLayout>(R.id.toolbar_layout).title = ""
                news_pager.visibility = View.VISIBLE


            }
        })

    }

    override fun onBackPressed() {
        // An open drawer consumes the back press; otherwise the fragment in the container decides
        // what happens.
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawers()
        } else {
            supportFragmentManager.findFragmentById(R.id.container).let { fragment ->
                when (fragment) {
                    is CatFragment -> {
                        // A CatFragment with card false counts as the home screen, which needs two
                        // presses within 2000 ms to finish. A card-mode CatFragment or any other
                        // fragment uses the default back behavior.
                        if (fragment.card == false) {

                            if (doubleBackToExitPressedOnce) {
                                finish()
                                return
                            }

                            doubleBackToExitPressedOnce = true;
                            Toast.makeText(this, "Please click BACK again to exit", Toast.LENGTH_SHORT).show()

                            // Resets the flag after 2000 ms, so a slower second press shows the
                            // toast again instead of exiting.
                            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 2000)
                        } else {
                            Log.w("card", false.toString())
                            super.onBackPressed()
                        }
                    }
                    else -> {
                        Log.w("card", "not cat")
                        super.onBackPressed()
                    }
                }
            }
        }
    }


    // region =================== post ===================
    fun post(url: String, key: String, n: ArrayList<String>, p: ArrayList<String>) {
        // Posts to BASE_URL plus url with the user's token as a header and a body built by
        // App.toHashMap from the n and p lists. Callers here always pass "news" with two empty
        // lists.
        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url).addHeaders("token", App.user()?.tocken).addBodyParameter(App.toHashMap(n, p)).build()
                .getAsJSONObject(object : JSONObjectRequestListener {
                    override fun onResponse(response: JSONObject?) {
                        Log.w("Response", response.toString())
                        response?.apply {
                            // A reply with error true is shown as a dialog whose title defaults to
                            // "FAILURE" when status is missing; none of the screen state is
                            // updated in that case.
                            if (this.optBoolean("error", false)) {
                                App.showConfirmation(
                                    this.optString("status", "FAILURE"),
                                    this.optString("description"),
                                    type = App.getAlertType(this.optString("status", "FAILURE")),
                                    cancel = false,
                                    confirm = true
                                ) {
                                }
                            } else
                                runOnUiThread {
                                    // has and isNull together skip both a missing key and an
                                    // explicit JSON null, so the pager keeps its previous news.
                                    if (this.has("news") && !this.isNull("news")) {
                                        val news: JSONArray? = optJSONArray("news")
                                        setupNews(news!!)
                                    }
                                    if (this.has("user") && !this.isNull("user")) {
                                        // Replaces the stored user with the reply's user object
                                        // serialized as a string; the labels are refreshed only by
                                        // the balance receiver and onCreate, not here.
                                        App.setUser(this.optJSONObject("user").toString())
                                    }
                                    if(this.has("due")){
                                        findViewById<TextView>(R.id.home_due)?.setText("DUE= " + this.optDouble("due", 0.0))
                                    }
                                    // Each print flag falls back to false when its key is missing,
                                    // so a reply without them disables printing.
                                    App.enablePrint1 = this.optBoolean("print_1_status")
                                    App.enablePrint2 = this.optBoolean("print_2_status")
                                    App.enablePrint3 = this.optBoolean("print_3_status")
                                }

                        }
                    }

                    // Failures are only logged, so polling carries on and the screen keeps its
                    // last values.
                    override fun onError(anError: ANError?) {
                        anError?.apply {
                            Log.w("Error", this.errorBody + "\n" + this.errorDetail + "\n" + this.message)
                        }
                    }
                })
    }
// endregion post
}
