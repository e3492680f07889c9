/*
 * Checks each print path: the card detail's three layouts, the print done by itself after a buy,
 * and the daily report on either the Sunmi printer or Bluetooth. Setup stores a logged-in brand
 * user and pairs one shadow Bluetooth device. It also clears the chosen printer and the three
 * print flags, then starts ScrollingActivity and waits until the activity has set all three flags.
 * sink() drains the device's socket into a buffer for checking. connect() picks the printer
 * directly, while chooseDevice() picks it through DeviceListActivity. Teardown resets the static
 * printer and Sunmi state so later tests start with no printer.
 */
package com.galrelix.printer

import android.app.Activity
import android.bluetooth.BluetoothAdapter
import android.bluetooth.BluetoothDevice
import android.content.Context
import android.os.Looper
import android.widget.ListView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.appcompat.widget.SwitchCompat
import com.galrelix.R
import com.galrelix.TestSupport
import com.galrelix.app.App
import com.galrelix.cards.CardDetailFragment
import com.galrelix.cards.PurchaseFragment
import com.galrelix.helper.sunmi.SunmiPrintHelper
import com.galrelix.history.DailyHistoryFragment
import com.galrelix.home.ScrollingActivity
import com.galrelix.pojos.Card
import com.galrelix.settings.SettingsActivity
import com.google.android.material.navigation.NavigationView
import com.sunmi.peripheral.printer.InnerPrinterManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBluetoothDevice
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.time.Duration

/** Printing: device choice, layouts 1-3, direct print, daily report, no-printer and failed-connection paths. */
@RunWith(RobolectricTestRunner::class)
class PrintTest {
    private lateinit var device: BluetoothDevice
    private lateinit var screen: ActivityController<ScrollingActivity>
    private lateinit var activity: ScrollingActivity

    /**
     * A type "2" voucher: the detail's username holds the card number and its password is null.
     */
    private val voucher = """{"status":"SUCCESS","card":"Game 10","rate":"10.00","type":"2","icon":"game.png",
        "desc":"Game credit","opcode":"GP-4","user_name":"Sample Brand","date":"01-05-2025","time":"10:20:30",
        "info":"*123*PIN#","detail":[{"id":"9","username":"12345678901201","password":null,"serial_no":"G4001","expiry":"2027-06-30"}]}"""
    /**
     * The same reply as type "1", with a username/password pair in place of the card number, so
     * the print should show both.
     */
    private val login = voucher.replace("\"type\":\"2\"", "\"type\":\"1\"").replace("12345678901201\",\"password\":null",
        "net1a\",\"password\":\"p1a01\"")

    @Before
    fun setUp() {
        TestSupport.startServer()
        val app = RuntimeEnvironment.getApplication()
        // The stored user lets ScrollingActivity start already logged in; the key inside is
        // spelled tocken.
        app.getSharedPreferences("auth_user", Context.MODE_PRIVATE).edit().putString("auth_user",
            """{"id":"20","name":"Sample Brand","role":"1","tocken":"tok-brand","balance":"100000"}""").commit()
        val adapter = BluetoothAdapter.getDefaultAdapter()
        shadowOf(adapter).setEnabled(true)
        device = adapter.getRemoteDevice("00:11:22:AA:BB:CC")
        shadowOf(device).setName("Shop Printer")
        // The device is the only bonded one, so the device list shows exactly one entry, at
        // position 0.
        shadowOf(adapter).setBondedDevices(setOf(device))
        // These are reset before the activity is built, so the wait below can only pass once the
        // activity has set them.
        PrinterUtil.initialized = false
        App.enablePrint1 = false; App.enablePrint2 = false; App.enablePrint3 = false
        screen = Robolectric.buildActivity(ScrollingActivity::class.java).setup()
        activity = screen.get()
        TestSupport.waitFor { App.enablePrint1 && App.enablePrint2 && App.enablePrint3 }
    }

    @After
    fun tearDown() {
        screen.pause().stop().destroy() // stops its news timer
        PrinterUtil.initialized = false // no printer stays chosen for other test classes
        InnerPrinterManager.deviceHasPrinter = false
        ReflectionHelpers.setField(SunmiPrintHelper.getInstance(), "bound", null)
    }

    /** The printer socket (Robolectric hands out one per device), read on another thread so big prints don't block. */
    private fun sink(): ByteArrayOutputStream {
        // outputStreamSink is where the app's writes to the device socket come out.
        val input = shadowOf(device.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)).outputStreamSink
        val out = ByteArrayOutputStream()
        Thread {
            val b = ByteArray(4096)
            // A read of -1, or an IOException turned into -1, ends the loop through takeIf and the
            // elvis break; every other chunk of up to 4096 bytes is appended.
            while (true) out.write(b, 0, try { input.read(b) } catch (e: IOException) { -1 }.takeIf { it >= 0 } ?: break)
        }.apply { isDaemon = true }.start()
        return out
    }

    /**
     * UTF-8 is used for the text checks; the raster check decodes as ISO-8859-1 instead, so each
     * byte maps to exactly one char.
     */
    private fun text(out: ByteArrayOutputStream) = String(out.toByteArray(), Charsets.UTF_8)

    private fun connect() {
        PrinterUtil.printer = BluetoothPrinter(device)
        PrinterUtil.initialized = true
        // The listener ignores both outcomes; the wait below checks the result through
        // PrinterUtil.getPrinter() instead.
        PrinterUtil.printer.connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
            override fun onConnected() {}
            override fun onFailed() {}
        })
        TestSupport.waitFor { PrinterUtil.getPrinter() != null }
    }

    private fun detail(reply: String): CardDetailFragment {
        val r = JSONObject(reply)
        // The detail's arguments are taken field by field from the reply JSON.
        val f = CardDetailFragment.newInstance(reply, r.getJSONArray("detail").toString(), r.getString("card"),
            r.getString("rate"), r.getString("type"), r.getString("icon"), r.getString("desc"), r.getString("opcode"),
            r.getString("user_name"), r.getString("date"), r.getString("time"), false)
        f.show(activity.supportFragmentManager, "detail")
        // Idling the main looper lets the dialog create its view before a test clicks its buttons.
        shadowOf(Looper.getMainLooper()).idle()
        return f
    }

    private fun click(f: CardDetailFragment, id: Int) = f.requireView().findViewById<AppCompatButton>(id).performClick()

    /** Picks the only paired device in the list the app opened; returns it to the screen that asked. */
    private fun chooseDevice() {
        val asked = shadowOf(activity).nextStartedActivityForResult
        assertEquals(DeviceListActivity::class.java.name, asked.intent.component!!.className)
        val list = Robolectric.buildActivity(DeviceListActivity::class.java, asked.intent).setup().get()
        assertTrue(TestSupport.visibleTexts(list).contains("Shop Printer\n00:11:22:AA:BB:CC"))
        // Clicks the single entry, which should set PrinterUtil.printer, finish the list with
        // RESULT_OK and hand the result back to the activity that asked.
        list.findViewById<ListView>(R.id.device_list).performItemClick(null, 0, 0)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
        assertTrue(list.isFinishing)
        assertEquals(device, PrinterUtil.printer.getDevice())
        shadowOf(activity).receiveResult(asked.intent, Activity.RESULT_OK, null)
    }

    private fun openDaily(): DailyHistoryFragment {
        // Opens the daily report through the drawer menu, the same way a user would.
        activity.findViewById<NavigationView>(R.id.navigation).menu.performIdentifierAction(R.id.nav_daily, 0)
        shadowOf(Looper.getMainLooper()).idle()
        val f = activity.supportFragmentManager.findFragmentById(R.id.container) as DailyHistoryFragment
        // A non-empty fromDate shows the screen has set up its date before the print button is
        // used.
        TestSupport.waitFor { f.fromDate.isNotEmpty() }
        return f
    }

    @Test
    fun withoutPrinterPrintOneOpensDeviceListAndPrintsLoginOnChosenDevice() {
        val out = sink()
        val f = detail(login)
        click(f, R.id.about_print)
        chooseDevice()
        TestSupport.waitFor { text(out).contains("CardHub") }
        val s = text(out)
        // The output begins with ESC @ followed by the PrinterUtil.FONT_UTF8 bytes.
        assertTrue(s.startsWith("\u001B@" + String(PrinterUtil.FONT_UTF8)))
        listOf("Game 10", "Date : 01-05-2025", "Time : 10:20:30", "Merchant Name : Sample Brand", "op code : GP-4",
            "net1a", "p1a01", "G4001", "2027-06-30", "Game credit").forEach { assertTrue(it, s.contains(it)) }
        // the 250 x 250 QR image as a GS v 0 raster (32 bytes a row)
        assertTrue(String(out.toByteArray(), Charsets.ISO_8859_1).contains("\u001Dv0\u0000\u0020\u0000\u00FA\u0000"))
        // After a successful print the detail dialog is gone.
        assertFalse(f.isAdded)
    }

    @Test
    fun printOneOnAPrinterThatStoppedReadingKeepsTheDetailForTheDeviceChosenAgain() {
        connect()
        // the printer stops reading: writes to it fail, so its init answers -1
        shadowOf(device.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)).outputStreamSink.close()
        val f = detail(login)
        click(f, R.id.about_print)
        shadowOf(Looper.getMainLooper()).idle()
        // The failed print leaves the detail open, so it can print again once a device is chosen.
        assertTrue(f.isAdded)
        // Clears Robolectric's per-device sockets, so the next socket is a fresh one that sink()
        // can drain.
        ShadowBluetoothDevice.reset()
        val out = sink()
        chooseDevice()
        TestSupport.waitFor { text(out).contains("CardHub") }
        assertFalse(f.isAdded)
    }

    @Test
    fun printOneVoucherWithArabicSettingSendsShapedLabelsAfterArCodePage() {
        Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
            .findViewById<SwitchCompat>(R.id.switch_print_arabic).performClick()
        val out = sink()
        connect()
        click(detail(voucher), R.id.about_print)
        TestSupport.waitFor { text(out).contains("CardHub") }
        val s = text(out)
        // The 14-digit card number 12345678901201 prints grouped 3-4-4-3 as "123 4567 8901 201".
        listOf("123 4567 8901 201", "G4001", "2027-06-30").forEach { assertTrue(it, s.contains(it)) }
        // ESC t 2 must be followed by at least five characters from the Arabic presentation forms
        // block (U+FE70–U+FEFF) or spaces.
        assertTrue(s, Regex("\u001Bt2[\uFE70-\uFEFF ]{5,}").containsMatchIn(s))
        assertFalse(s.contains("Activation Number - "))
    }

    @Test
    fun printTwoGoesThroughEscPosOnANewConnectionToTheDevice() {
        connect()
        ShadowBluetoothDevice.reset()
        val out = sink()
        val f = detail(voucher)
        click(f, R.id.about_print_alt)
        TestSupport.waitFor { text(out).contains("CardHub") }
        val s = text(out)
        // Layout two checks the ESC @ reset, the centred and enlarged card name, and the GS V cut
        // at the end.
        listOf("\u001B@", "\u001Ba\u0001\u001D!\u0011Game 10", "Merchant: Sample Brand", "123 4567 8901 201",
            "Serial No:G4001", "*123*PIN#", "\u001DV\u0001").forEach { assertTrue(it, s.contains(it)) }
        assertFalse(f.isAdded)
    }

    @Test
    fun printThreeGoesToSunmiPrinter() {
        InnerPrinterManager.deviceHasPrinter = true
        SunmiPrintHelper.getInstance().initSunmiPrinterService(activity)
        click(detail(voucher), R.id.about_print_3)
        // The printed buffer is read right after the click, without waiting.
        val s = InnerPrinterManager.service!!.printed.toString()
        // The Sunmi layout groups the card number 4-4-4-2. Its QR content puts the card number
        // into the info string, so "*123*PIN#" becomes "*123*12345678901201#".
        listOf("Game 10", "1234 5678 9012 01", "[QR *123*12345678901201#]", "G4001", "2027-06-30", "01-05-2025 10:20:30",
            "Game credit").forEach { assertTrue(it, s.contains(it)) }
    }

    @Test
    fun withBuyConfirmationOffTheDetailPrintsLayoutOneByItself() {
        // With buy confirmation off, the buy goes to the server without asking first.
        activity.getSharedPreferences(App.GENERAL_CONFIG, Context.MODE_PRIVATE).edit()
            .putBoolean(App.ENABLE_BUY_CONFIRMATION, false).commit()
        val out = sink()
        connect()
        App.replaceFragment(PurchaseFragment.newInstance(Card("4", "Game 10", "Game credit", "10", "game.png", "GP-4", "2", 10)))
        shadowOf(Looper.getMainLooper()).idle()
        activity.findViewById<AppCompatButton>(R.id.purchase_buy).performClick()
        // the detail dialog clicks its print button 200 ms after it opens
        TestSupport.waitFor { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); text(out).contains("CardHub") }
        assertTrue(text(out).contains("Merchant Name : Sample Brand"))
    }

    @Test
    fun dailyReportPrintsOnSunmiWhenBound() {
        InnerPrinterManager.deviceHasPrinter = true
        SunmiPrintHelper.getInstance().initSunmiPrinterService(activity)
        val out = sink()
        connect()
        openDaily().requireView().findViewById<AppCompatImageButton>(R.id.print_report).performClick()
        val s = InnerPrinterManager.service!!.printed.toString()
        listOf("***** Daily Report *****", "Agent: Sample Brand", "Card Qty Cost Comm", "Total Qty: ")
            .forEach { assertTrue(it, s.contains(it)) }
        // The Bluetooth printer is connected too, yet nothing reaches it: a bound Sunmi printer
        // takes the daily report.
        assertFalse(text(out).contains("Daily Report"))
    }

    @Test
    fun dailyReportFallsBackToBluetoothPrinter() {
        val out = sink()
        connect()
        openDaily().requireView().findViewById<AppCompatImageButton>(R.id.print_report).performClick()
        TestSupport.waitFor { text(out).contains("Total Profit: ") }
        // The report's header lines end in newlines in the Bluetooth output.
        assertTrue(text(out).contains("***** Daily Report *****\nCardShop\n"))
    }

    @Test
    fun dailyReportWithoutPrinterOpensDeviceListAndFailedConnectionToasts() {
        val socket = device.createRfcommSocketToServiceRecord(BluetoothPrinter.SPP_UUID)
        // Every connect on this device's socket now fails with an IOException.
        shadowOf(socket).setConnectException(IOException("unreachable"))
        socket.close()
        openDaily().requireView().findViewById<AppCompatImageButton>(R.id.print_report).performClick()
        chooseDevice()
        TestSupport.waitFor { ShadowToast.getTextOfLatestToast() == "Printer connection failed" }
        // A failed connection leaves no printer chosen.
        assertNull(PrinterUtil.getPrinter())
    }
}
