/*
 * Shows the cards from one purchase in a dialog, and lets the user print them by three different
 * routes or share them as images or text. newInstance packs the inputs into arguments, and
 * onCreate reads them back into the JSON fields and strings that every print and share routine
 * uses; each entry of detail becomes one ticket, card image or text block. printOne writes through
 * the shared PrinterUtil.printer, printTwo opens its own EscPosPrinter over a new
 * BluetoothConnection, and printThreePQ drives SunmiPrintHelper. When no printer is connected, the
 * device list opens, and onActivityResult uses the request code to choose the route to connect and
 * retry. sharedPreference and the loaded icon must be in place before printOne runs, and
 * onViewCreated sets both up before any button can fire.
 */
package com.galrelix.cards

import android.annotation.SuppressLint
import android.app.Activity
import android.app.Dialog
import android.bluetooth.BluetoothAdapter
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Point
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.util.Log
import android.view.Display
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidmads.library.qrgenearator.QRGContents
import androidmads.library.qrgenearator.QRGEncoder

import androidx.appcompat.widget.AppCompatButton
import androidx.cardview.widget.CardView
import androidx.core.content.FileProvider
import androidx.fragment.app.DialogFragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.bumptech.glide.Glide
import com.bumptech.glide.request.RequestOptions
import com.dantsu.escposprinter.EscPosPrinter
import com.dantsu.escposprinter.connection.bluetooth.BluetoothConnection
import com.dantsu.escposprinter.textparser.PrinterTextParserImg
import com.google.android.material.textfield.TextInputEditText
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.helper.sunmi.ESCUtil
import com.galrelix.helper.sunmi.SunmiPrintHelper
import com.galrelix.printer.Arabic.ArabicUtil
import com.galrelix.printer.BluetoothPrinter
import com.galrelix.printer.DeviceListActivity
import com.galrelix.printer.PrinterUtil

import java.io.File
import java.io.FileOutputStream

import org.json.JSONArray
import org.json.JSONObject

/**
 * Dialog fragment that holds the purchase data and every print and share routine. Its state lives
 * in fields, so the button handlers, onActivityResult and the print methods all read the same
 * values.
 */
class CardDetailFragment : DialogFragment() {

    /**
     * Card-level object. Its info, pin, color, date, time, validity and volume feed the tickets
     * and the share image.
     */
    lateinit var json : JSONObject
    /**
     * One object per purchased item. Every loop runs from 0 to length - 1, so an empty array
     * prints and shares nothing, and printOne still returns true, so the dialog closes.
     */
    lateinit var detail : JSONArray
    lateinit var adaper : DetailAdapter
    /**
     * These strings default to "", so a key missing from the arguments prints as empty text rather
     * than failing.
     */
    var name = ""
    var rate = ""
    var type = ""
    var icon = ""
    var desc = ""
    var pin = ""
    var user = ""
    var date = ""
    var time = ""
    /**
     * When true, onViewCreated taps the first print button by itself.
     */
    var directPrint = false
    /**
     * Content URIs of the saved card JPEGs, in detail order. Whether this field is initialized is
     * the only thing that stops the share button from rendering the cards again.
     */
    lateinit var bitmaps: ArrayList<Uri>
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Arguments are null only if the fragment was made without newInstance. Then the lateinit
        // json and detail stay unset, and onViewCreated throws when it first reads detail.
        arguments?.let {
            detail = JSONArray(it.getString("detail"))
            json = JSONObject(it.getString("json"))
            name = it.getString("name","")
            rate = it.getString("rate","")
            type = it.getString("type","")
            icon = it.getString("icon","")
            desc = it.getString("desc","")
            pin = it.getString("pin","")
            user = it.getString("user","")
            date = it.getString("date","")
            time = it.getString("time","")
            directPrint = it.getBoolean("direct_print", false)
        }

    }

    companion object {
        @JvmStatic
        fun newInstance(json:String, detail : String, name : String, rate : String, type : String, icon : String, desc : String, pin : String, user : String, date : String, time : String, directPrint : Boolean) =
            CardDetailFragment().apply {
                arguments = Bundle().apply {
                    putString("json", json)
                    putString("detail",detail)
                    putString("name",name)
                    putString("rate",rate)
                    putString("type",type)
                    putString("icon",icon)
                    putString("desc",desc)
                    putString("pin",pin)
                    putString("user",user)
                    putString("date",date)
                    putString("time",time)
                    putBoolean("direct_print",directPrint)
                }
            }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        // Removes the title bar and makes the window background transparent, so only the inflated
        // layout shows. Touching outside the dialog closes it.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
        dialog.setCanceledOnTouchOutside(true)
        dialog.window?.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))

        return dialog
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_card_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        requireView().findViewById<AppCompatButton>(R.id.about_ok).setOnClickListener {
            this.dismiss()
        }

        // Assigned before any print handler exists, because printOne reads the Arabic print flag
        // from this preference on its first line.
        sharedPreference = requireActivity().getSharedPreferences(
            App.GENERAL_CONFIG,
            Context.MODE_PRIVATE
        )
        // Drawing caches on both icons let printOne and printTwo take a bitmap from them with
        // drawingCache.
        requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon).isDrawingCacheEnabled = true
        requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon_small).isDrawingCacheEnabled = true
        // Glide loads the icon asynchronously at 150x150, and the placeholder shows until the load
        // finishes. The print routines cast whatever drawable is present to BitmapDrawable, and
        // the cast throws if it is any other type.
        Glide.with(this)
            .load("https://cardhub.example/uploads/card/" +icon)
            .apply(RequestOptions().placeholder(R.drawable.placeholder).override(150,150))
            .into(requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon))

        Log.w("icon", "https://cardhub.example/uploads/card/" +icon)

        // On a device with Bluetooth that is switched off, the system is asked to enable it. The
        // REQUEST_ENABLE_BT result only shows a toast, and nothing prints by itself afterwards.
        if(PrinterUtil.isSupportingBluetoth()) {
            if (!PrinterUtil.isBluetoothEnabled()) {
                // prompt to enable bluetooth
                val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                startActivityForResult(
                    enableBluetoothIntent,
                    REQUEST_ENABLE_BT
                )
            }
        } else {
            Toast.makeText(context, "This device doesn't support any Bluetooth hardware!", Toast.LENGTH_SHORT).show()
        }

        // A disabled route keeps its button's space but hides it, and the button gets no listener.
        if(!App.enablePrint1) {
            requireView().findViewById<AppCompatButton>(R.id.about_print).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<AppCompatButton>(R.id.about_print).setOnClickListener {
                // The ticket prints directly only if the shared printer is initialized, non-null
                // and connected. Every other case, and any exception, opens DeviceListActivity
                // with BT_CONNECTTION_REQUEST, and onActivityResult connects to the chosen device
                // and calls printOne.
                if (PrinterUtil.initialized && PrinterUtil.printer != null) {
                    val printer = PrinterUtil.printer
                    if (printer.isConnected) {
                        try {
                            // print; closes only when printed, so a device list it opened can answer
                            if (printOne()) gotoDashboard()
                        } catch (e: Exception) {
                            Log.w("END", "END")
                            // Releases the shared connection before the user picks a device again.
                            PrinterUtil.printer.finish()
                            startActivityForResult(
                                Intent(
                                    context,
                                    DeviceListActivity::class.java
                                ), BT_CONNECTTION_REQUEST
                            )
                        }
                    } else {
                        startActivityForResult(
                            Intent(
                                context,
                                DeviceListActivity::class.java
                            ), BT_CONNECTTION_REQUEST
                        )
                    }
                } else {
                    startActivityForResult(
                        Intent(
                            context,
                            DeviceListActivity::class.java
                        ), BT_CONNECTTION_REQUEST
                    )
                }
            }
        }

        if(!App.enablePrint2) {
            requireView().findViewById<AppCompatButton>(R.id.about_print_alt).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<AppCompatButton>(R.id.about_print_alt).setOnClickListener {
                if (PrinterUtil.initialized && PrinterUtil.printer != null) {
                    val printer = PrinterUtil.printer
                    if (printer.isConnected) {
                        try {
                            // print
                            PrinterUtil.printer.finish()
                            printTwo(BluetoothConnection(
                                PrinterUtil.printer.getDevice()
                            ))
                            // Reached only if printTwo returns without throwing. An exception
                            // opens the device list under the ALT code instead.
                            gotoDashboard()
                        } catch (e: Exception) {
                            Log.w("END", "END")
                            PrinterUtil.printer.finish()
                            startActivityForResult(
                                Intent(
                                    context,
                                    DeviceListActivity::class.java
                                ), BT_CONNECTTION_REQUEST_ALT
                            )
                        }
                    } else {
                        startActivityForResult(
                            Intent(
                                context,
                                DeviceListActivity::class.java
                            ), BT_CONNECTTION_REQUEST_ALT
                        )
                    }
                } else {
                    startActivityForResult(
                        Intent(
                            context,
                            DeviceListActivity::class.java
                        ), BT_CONNECTTION_REQUEST_ALT
                    )
                }
            }
        }
        if(!App.enablePrint3) {
            requireView().findViewById<AppCompatButton>(R.id.about_print_3).visibility = View.INVISIBLE
        } else {
            requireView().findViewById<AppCompatButton>(R.id.about_print_3).setOnClickListener {
                // This route checks only that Bluetooth is enabled. After enabling, the user has
                // to tap again, because the enable result only shows a toast.
                if (!PrinterUtil.isBluetoothEnabled()) {
                    // prompt to enable bluetooth
                    val enableBluetoothIntent = Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE)
                    startActivityForResult(
                        enableBluetoothIntent,
                        REQUEST_ENABLE_BT
                    )
                } else {
                    printThreePQ()
                    gotoDashboard()
                }
            }
        }
        requireView().findViewById<RecyclerView>(R.id.detail_rv).layoutManager = LinearLayoutManager(context,LinearLayoutManager.VERTICAL, false)
        adaper = DetailAdapter(detail, name, type, rate, icon)
        requireView().findViewById<RecyclerView>(R.id.detail_rv).adapter =adaper

        requireView().findViewById<AppCompatButton>(R.id.about_share).setOnClickListener {
            // The cards are rendered and saved only on the first tap. Later taps reuse the same
            // URIs and go straight to shareTo.
            if(!this::bitmaps.isInitialized) {
                bitmaps = arrayListOf()

                for (i in 0..detail.length() - 1) {
                    // card design
                    showCardDialog(json, i)
                }
            }
            shareTo()
        }

        Log.w("dprint", "d-> " + directPrint)
        // Taps the first print button 200 ms after the view is created, so the same checks, device
        // list and closing apply as for a manual tap. When enablePrint1 is off, that button has no
        // listener and the tap does nothing.
        if (directPrint) {
            Handler().postDelayed ({
                requireActivity().runOnUiThread {
                    requireView().findViewById<AppCompatButton>(R.id.about_print).callOnClick()
                }
            }, 200)
        }
    }

    lateinit var sharedPreference : SharedPreferences
    lateinit var bitmap : Bitmap

    /**
     * Request codes that let onActivityResult tell the Bluetooth enable prompt apart from the
     * device pickers for the first and second print routes.
     */
    private val REQUEST_ENABLE_BT = 1

    val BT_CONNECTTION_REQUEST = 1234
    val BT_CONNECTTION_REQUEST_ALT = 12345
    private val BT_CONNECTTION_REQUEST_PRINTOOTH = 12346

    /**
     * dismissAllowingStateLoss does not throw if state was already saved, which matters when this
     * runs from printer callbacks. The host activity then handles back.
     */
    fun gotoDashboard() {
        dismissAllowingStateLoss()
        requireActivity().onBackPressed()
    }

    @SuppressLint("MissingPermission") override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)
        // only successful results are handled
        try {
            // Only RESULT_OK results are handled, so a cancelled device picker leaves the dialog
            // open. Any exception thrown while connecting or printing is swallowed here.
            if (resultCode == Activity.RESULT_OK) {
                if (requestCode == REQUEST_ENABLE_BT) {
                    if (resultCode == Activity.RESULT_OK) {
                        Toast.makeText(context, "Bluetooth enabled!", Toast.LENGTH_SHORT).show()
                    } else {
                        Toast.makeText(context, "Bluetooth isn't enabled!", Toast.LENGTH_SHORT)
                            .show()
                    }
                } else if (BT_CONNECTTION_REQUEST == requestCode) {
                    // Connects to the device just picked. On success, printOne runs and the dialog
                    // closes only if it returns true; on failure, a toast is shown.
                    PrinterUtil.printer.connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
                        override fun onConnected() {
                            if (printOne()) gotoDashboard()
                        }

                        override fun onFailed() {
                            PrinterUtil.showToast(context, "Printer connection failed")
                        }
                    })
                } else if (BT_CONNECTTION_REQUEST_ALT == requestCode) {
                    // Same as above for the second route: the shared printer is connected, then
                    // released, and its device is handed to printTwo through a new
                    // BluetoothConnection.
                    PrinterUtil.printer.connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
                        override fun onConnected() {
                            PrinterUtil.printer.finish()
                            printTwo(BluetoothConnection(
                                PrinterUtil.printer.getDevice()
                            ))
                            gotoDashboard()
                        }

                        override fun onFailed() {
                            PrinterUtil.showToast(context, "Printer connection failed")
                        }
                    })
                }
            }
        } catch (e : Exception) {

        }
    }

    var print = ArrayList<String>()
    ////SUNMI
    fun printThreePQ() {
        // The icon is rescaled to 150x150 before ESCUtil turns it into raw bitmap data. A failure
        // while sending that data is ignored, and the rest of the ticket still prints.
        bitmap = (requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon).drawable as BitmapDrawable).bitmap
        bitmap = Bitmap.createScaledBitmap(bitmap, 150,150, false)
        // Each entry of detail prints one full ticket, ending with three line feeds.
        for (i in 0..detail.length()-1) {
            val service = SunmiPrintHelper.getInstance()
            service.service.setAlignment(1, null)
            try {
                val data = ESCUtil.printBitmap(bitmap)
                service.sendRawData(data)
            } catch (ex: Exception) {

            }
            service.service.lineWrap(1,null)
            service.printText(name, 30f, true, false, "f25.ttf",1)
            service.service.lineWrap(1,null)

            // For any type other than "1", a bilingual heading is followed by a line built from
            // info.
            if(type!="1") {
                service.service.setPrinterStyle(1002, 1)
                service.service.setFontSize(22f, null)
                service.service.setFontName("f25.ttf", null)
                val info = arrayOf<String>("Recharge Info", "معلومات الشحن")
                val colsTextSizeInfo = intArrayOf(1, 1)
                val colsWidthInfo = intArrayOf(0, 2)
                service.printTable(info, colsTextSizeInfo, colsWidthInfo)
                service.service.setPrinterStyle(1002, 0)
                service.service.lineWrap(1,null)
                // prependIndent puts its argument before each line of the Arabic label. For
                // example, info "*123*PIN#" loses "PIN#" and prints as "*123*" followed by the
                // label.
                service.printText(" رقم التفعيل #".prependIndent(json
                    .optString("info")
                    .replace("PIN#", "")), 24f, true, false, "f25.ttf",0)
                service.service.lineWrap(1,null)
                service.printText("-------------------------", 20f, false, false, "f25.ttf",1)
                service.service.lineWrap(1,null)
            } else {

                service.service.setPrinterStyle(1002, 1)
                service.service.setFontSize(22f, null)
                service.service.setFontName("f25.ttf", null)
                val info = arrayOf<String>("Pin", "دبوس")
                val colsTextSizeInfo = intArrayOf(1, 1)
                val colsWidthInfo = intArrayOf(0, 2)
                service.printTable(info, colsTextSizeInfo, colsWidthInfo)
                service.service.setPrinterStyle(1002, 0)
                service.service.lineWrap(1,null)
                service.printText(json.optString("pin"), 24f, true, false, "f25.ttf",0)
                service.service.lineWrap(1,null)
            }
            // Type "1" prints the username and password, plus a QR code of both. Other types print
            // the username as a card number grouped by getStructuredCard.
            if (type == "1") {
                service.printText("-------------------------", 20f, false, false, "f25.ttf",1)
                service.service.lineWrap(1,null)
                service.printText("Username: ", 24f, true, false, "f25.ttf",0)
                service.printText((detail.optJSONObject(i).optString("username")), 26f, true, false, "f25.ttf",0)
                service.service.lineWrap(1,null)
                service.printText("Password: ", 24f, true, false, "f25.ttf",0)
                service.printText(detail.optJSONObject(i).optString("password")+"\n", 26f, true, false, "f25.ttf",0)
                service.service.lineWrap(1,null)
                service.printText("-------------------------", 20f, false, false, "f25.ttf",1)

                service.printQr("Username: " + detail.optJSONObject(i).optString("username") + "\n"
                        + "Password: " + detail.optJSONObject(i).optString("password"), 6,3)
            } else {
                service.service.setPrinterStyle(1002, 1)
                service.service.setFontSize(22f, null)
                service.service.setFontName("f25.ttf", null)
                val info = arrayOf<String>("Voucher No:", "رقم التفعيل")
                val colsTextSizeInfo = intArrayOf(1, 1)
                val colsWidthInfo = intArrayOf(0, 2)
                service.printTable(info, colsTextSizeInfo, colsWidthInfo)
                service.service.setPrinterStyle(1002, 0)
                service.printText("-------------------------", 20f, false, false, "f25.ttf",1)
                service.service.lineWrap(1,null)

                service.printText(getStructuredCard(detail.optJSONObject(i).optString("username").replace(" ","")), 30f, true, false, "f25.ttf",1)
                service.service.lineWrap(1,null)
                service.printText("-------------------------", 20f, false, false, "f25.ttf",1)


                // The QR code carries info with "PIN" replaced by the username without spaces. For
                // example, "*123*PIN#" with username "1234 5678" encodes "*123*12345678#".
                service.printQr(json.optString("info").replace("PIN" , detail.optJSONObject(i).optString("username", "").replace(" ","")), 5,3)
            }
            // Serial number, expiry, purchase date and time, and desc each get a bilingual
            // two-column heading followed by the value.
            service.service.setPrinterStyle(1002, 1)
            service.service.setFontSize(22f, null)
            service.service.setFontName("f25.ttf", null)
            service.service.lineWrap(1,null)
            val serial_no = arrayOf<String>("Serial No: ", "رقم سري")
            val colsTextSizeInfo1 = intArrayOf(1, 1)
            val colsWidthInfo1 = intArrayOf(0, 2)
            service.printTable(serial_no, colsTextSizeInfo1, colsWidthInfo1)
            service.printText(detail.optJSONObject(i).optString("serial_no"), 24f, true, false, "f25.ttf",1)
            service.service.lineWrap(1,null)


            service.service.setFontSize(22f, null)
            service.service.setFontName("f25.ttf", null)
            val expiryarr = arrayOf<String>("Expiry: ", "انقضاء")
            val colsTextSizeInfo2 = intArrayOf(1, 1)
            val colsWidthInfo2 = intArrayOf(0, 2)
            service.printTable(expiryarr, colsTextSizeInfo2, colsWidthInfo2)
            service.printText(detail.optJSONObject(i).optString("expiry"), 24f, true, false, "f25.ttf",1)
            service.service.lineWrap(1,null)


            service.service.setFontSize(22f, null)
            service.service.setFontName("f25.ttf", null)
            val datearr = arrayOf<String>("Purchased: ", "تاريخ الشراء")
            val colsTextSizeInfo3 = intArrayOf(1, 1)
            val colsWidthInfo3 = intArrayOf(0, 2)
            service.printTable(datearr, colsTextSizeInfo3, colsWidthInfo3)
            service.printText(date + " " + time, 24f, true, false, "f25.ttf",1)
            service.service.lineWrap(1,null)

            service.service.setFontSize(22f, null)
            service.service.setFontName("f25.ttf", null)
            val infoarr = arrayOf<String>("Info: ", "معلومات")
            val colsTextSizeInfo4 = intArrayOf(1, 1)
            val colsWidthInfo4 = intArrayOf(0, 2)
            service.printTable(infoarr, colsTextSizeInfo4, colsWidthInfo4)
            service.printText(desc, 24f, true, false, "f25.ttf",1)
            service.service.lineWrap(1,null)

            service.service.setPrinterStyle(1002, 0)
            service.printText("-------------------------", 20f, false, false, "f25.ttf",1)
            service.service.lineWrap(1,null)
            service.printText("Thank You For Your Sale", 24f, true, false, "f25.ttf",1)
            service.service.lineWrap(1,null)
            service.printText("CardHub", 25f, true, false, "f25.ttf",1)
            service.service.lineWrap(3,null)
        }
    }

    fun printTwo(conn: BluetoothConnection) {
        // 32 characters per line, so each dashed rule below is exactly one line wide.
        var printer =  EscPosPrinter(conn,  /*printer DPI*/150, 28f,  /*nb of characters per line*/32)

        // The large icon's bitmap is copied into the small icon, and the small icon's drawing
        // cache is what ends up in bitmap for the <img> tag.
        bitmap = (requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon).drawable as BitmapDrawable).bitmap
        requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon_small).setImageBitmap(bitmap)
        bitmap = requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon).drawingCache
        bitmap = requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon_small).drawingCache

        for (i in 0..detail.length()-1) {
            // The body uses the EscPosPrinter markup: [C] and [L] align a line, and <font>, <b>
            // and <img> style it.
            var body = "[C]\n" +
                    "<img>" + PrinterTextParserImg.bitmapToHexadecimalString(printer, bitmap) + "</img>\n" +
                    "[C]<font size='big'>" + name + "</font>\n" +
                    "[L]\n" +
                    "[C]-Purchase Details-\n" +
                    "[L]\n" +
                    "[L]Date: " + date + "\n" +
                    "[L]Time: " + time + "\n" +
                    "[L]Merchant: " + user + "\n" +
                    "--------------------------------" + "\n" +
                    "[L]\n"

            // On Android, optString returns the text "null" for a JSON null, so isNull is checked
            // as well. Only a real, non-empty password selects the credentials block.
            if(detail.optJSONObject(i).optString("password","")!=""&&!detail.optJSONObject(i).isNull("password")) {
                body += "[L]op code : " + pin + "\n" +
                        "[L]username: " +
                        "<b>" + detail.optJSONObject(i).optString("username") + "</b>" + "\n" +
                        "[L]password: " +
                        "<b>" + detail.optJSONObject(i).optString("password") + "</b>" + "\n"
            } else {
                val card_number = detail.optJSONObject(i).optString("username")
                // Without a password, the username prints as a card number grouped by
                // getStructuredCard2.
                body += "[C]Card Number\n--------------------------------\n[C]<font size='big'>" +
                        (getStructuredCard2(card_number.replace(" ", ""))) +
                        "</font>" +
                        "\n" +
                        "--------------------------------" + "\n"
            }
            body += "[L]Serial No:" +
                    detail.optJSONObject(i).optString("serial_no") + "\n\n"
            body += "[C]Recharge Information\n" +
                    "--------------------------------\n" +
                    "[L]" + json.optString("info") +"\n" +
                    "--------------------------------\n" +
                    "[L]" + desc + "\n" +
                    "--------------------------------\n"

            body += "[C]\n" +
                    "Thank You For Your Sale\n" +
                    "[C]CardHub\n"
            // Each ticket is sent and cut on its own. One connection serves all tickets.
            printer.printFormattedTextAndCut(body, 10)
        }
        // Reached only if every ticket printed. An exception skips the disconnect and goes up to
        // the caller's catch.
        conn.disconnect()
    }

    fun printOne(): Boolean {


        // The Arabic flag switches several labels to PrinterUtil.ENG or PrinterUtil.AR output.
        var arabic = sharedPreference.getBoolean(App.ENABLE_PRINT_1_ARABIC, false)

        // The same cast as in the other routes. iconDrawable.bitmap is what printImage prints
        // below.
        val iconDrawable = requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon).drawable as BitmapDrawable
        requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon_small).setImageBitmap(iconDrawable.bitmap)
        bitmap = requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon).drawingCache
        bitmap = requireView().findViewById<de.hdodenhof.circleimageview.CircleImageView>(R.id.purchase_icon_small).drawingCache

        print = ArrayList()

        for (i in 0..detail.length()-1) {
            // A null printer skips that entry without any message, and the method still returns
            // true at the end.
            val printer = PrinterUtil.getPrinter()
            if (printer == null) {
                continue
            }

            // ESC @: initialise the printer
            val ESC_INIT = byteArrayOf(0x1B, 0x40)

            // A result of -1 from the init command is treated as a lost connection, so the device
            // list opens and the method returns false, so the caller keeps this dialog open for
            // the result. Tickets already printed in this loop stay printed. After a device is
            // picked, onActivityResult calls printOne again, which starts over from the first entry.
            if (printer.printByteData(ESC_INIT) == -1) {
                Log.w("NEW", "NEWNEW")
                startActivityForResult(
                    Intent(
                        context,
                        DeviceListActivity::class.java
                    ), BT_CONNECTTION_REQUEST
                )
                return false
            }

            // Sent after the init command, before any text.
            printer.printByteData(PrinterUtil.FONT_UTF8)

            printer.setAlign(BluetoothPrinter.ALIGN_CENTER)

            printer.printText("\n")

            printer.setAlign(BluetoothPrinter.ALIGN_CENTER)

            try {
                // If the image fails to print, it is left out and the ticket continues with the
                // name.
                printer.printImage(iconDrawable.bitmap)
            } catch (e: Exception) {
                // error
            }

            printer.addNewLine()
            printer.setBold(true)
            printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
            printer.printText(name)
            printer.setBold(false)
            printer.addNewLine()
            printer.printText(if(arabic) String(PrinterUtil.ENG) else "-Purchase Details-")
            printer.addNewLine()
            printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
            printer.printText("Date : " + date)
            printer.addNewLine()
            printer.printText("Time : " + time)
            printer.addNewLine()
            printer.printText("Merchant Name : " + user)
            printer.addNewLine()
            printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
            // Types other than "1" get the info line, with "PIN" replaced by an English label;
            // when the Arabic flag is set, an Arabic line comes first.
            if(type!="1") {
                if(arabic) {
                    printer.printText(String(PrinterUtil.AR) + ArabicUtil.convertToUnicodeString(" رقم التفعيل #".prependIndent(json
                        .optString("info")
                        .replace("PIN#", "").reversed())))
                    printer.addNewLine()
                }
                printer.printText((if(arabic) String(PrinterUtil.ENG) else "" + json.optString("info").replace("PIN", " Activation Number ")))
            }
            printer.addNewLine()
            printer.printText((if(arabic) String(PrinterUtil.ENG) else "" + "*********************"))
            printer.addNewLine()
            // The same password test as printTwo. Credentials are printed bold and centred,
            // followed by a QR code of both values.
            if(detail.optJSONObject(i).optString("password","")!=""&&!detail.optJSONObject(i).isNull("password")) {
                printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                printer.printText("op code : " + pin)
                printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                printer.addNewLine()
                printer.printText("username: " + "\n")
                printer.setMediumBold()
                printer.setBold(true)
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                printer.printText(detail.optJSONObject(i).optString("username", ""))
                printer.addNewLine()
                printer.setNormal()
                printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                printer.printText("password: " + "\n")
                printer.setMediumBold()
                printer.setBold(true)
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                printer.printText(detail.optJSONObject(i).optString("password", ""))
                printer.addNewLine()
                printer.setBold(false)
                printer.setNormal()
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                printer.printText("\n---------------------")
                printer.addNewLine()
                // makeQR can return null, and then no QR code is printed.
                val bitmap = makeQR(
                    "Username: " + detail.optJSONObject(i).optString("username") + "\n"
                            + "Password: " + detail.optJSONObject(i).optString("password")
                )
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                bitmap?.let { printer.printImage(it) }
            } else {
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                printer.setBold(true)
                printer.printText((if(arabic) String(PrinterUtil.ENG) else "Activation Number - "))
                if(arabic) {
                    printer.printText(String(PrinterUtil.AR) + ArabicUtil.convertToUnicodeString("رقم التفعيل").reversed())
                }
                printer.setBold(false)

                printer.addNewLine()
                printer.printText("---------------------")
                printer.addNewLine()
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)

                printer.setMediumBold()
                printer.printText(
                    getStructuredCard2(
                        detail.optJSONObject(i).optString("username", "").replace(" ", "")
                    )
                )
                printer.addNewLine()
                printer.setNormal()

                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                printer.printText("---------------------")
                printer.addNewLine()
                // The QR code carries info with "PIN" replaced by the username without spaces,
                // matching printThreePQ.
                val bitmap = makeQR(
                    json.optString("info").replace(
                        "PIN",
                        detail.optJSONObject(i).optString("username", "").replace(" ", "")
                    )
                )
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                bitmap?.let { printer.printImage(it) }
            }
            printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
            printer.addNewLine()

            printer.setBold(false)
            printer.setNormal()
            // Expiry, serial number, desc and the footer close every ticket, whichever branch ran
            // above.
            printer.printText((if(arabic) String(PrinterUtil.ENG) else "Expiry Date: ") + detail.optJSONObject(i).optString("expiry",""))
            printer.addNewLine()
            printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
            printer.addNewLine()
            printer.printText((if(arabic) String(PrinterUtil.ENG) else "Serial Number - "))
            if(arabic) {
                printer.printText(String(PrinterUtil.AR) + ArabicUtil.convertToUnicodeString("رقم سري").reversed())
            }
            printer.addNewLine()
            printer.printText((if(arabic) String(PrinterUtil.ENG) else "") + detail.optJSONObject(i).optString("serial_no",""))
            printer.addNewLine()
            printer.printText("---------------------")
            printer.addNewLine()
            printer.addNewLine()
            printer.printText(desc)
            printer.addNewLine()
            printer.printText("----------------")
            printer.addNewLine()
            printer.printText("Thank You For Your Sale")
            printer.addNewLine()
            printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
            printer.printText("CardHub")
            printer.addNewLine()
            printer.addNewLine()
            printer.addNewLine()
        }
        Log.w("DATA", print.toString())
        // true tells the callers the dialog may close. The only false return is the
        // lost-connection path above.
        return true
    }

    public var share_text : String = ""
    /**
     * Builds the plain text that shareTo sends. share_text is reset first, so repeated calls do
     * not append. The type chooses between credentials and a card number grouped by
     * getStructuredCard.
     */
    fun makePrintText() {
        share_text = ""
        for (i in 0..detail.length()-1) {

            share_text += name + "\n"
            share_text += "\n-Purchase Details-"

            share_text += "\nDate : " + date
            share_text += "\nTime : " + time
            share_text += "\nMerchant Name : " + user
            // Token ID comes from each entry's id field.
            share_text += "\nToken ID : " +detail.optJSONObject(i).optString("id")

            // Unlike printOne and printTwo, which check whether a password is present, this block
            // picks credentials or a card number by type.
            if(type == "1") {
                share_text += "\n\nop code : " + pin
                share_text += "\nusername: " + detail.optJSONObject(i).optString("username")
                share_text += "\npassword: " + detail.optJSONObject(i).optString("password")
            } else {
                share_text += "\n\nCard Number"
                share_text += "\n***************"
                share_text += "\n" +
                        getStructuredCard(
                            detail.optJSONObject(
                                i
                            ).optString("username")
                        ) + ""
                share_text += "\n***************"
            }
            share_text += "\n\nRecharge Information"
            share_text += "\n----------------"

            share_text += "\n" + desc + ""
            share_text += "\n----------------"
            share_text += "\nThank You For Your Sale"
            share_text += "\nCardHub"
        }
        Log.w("DATA", print.toString())

    }

    /**
     * Returns null when the fragment has no activity or when encoding throws.
     */
    fun makeQR(text: String): Bitmap? {
        /*Find screen size*/
        val windowManager = activity?.windowManager
        if (windowManager != null) {
            val display: Display = windowManager.defaultDisplay
            val point = Point()
            display.getSize(point)
            var width = point.x
            val height = point.y
            // The QR code is encoded at the smaller side of the screen, then scaled to 250x250 for
            // printing. For example, a 1080x2340 screen encodes at 1080.
            if (width > height) {
                width = height
            }
            Log.w("DIMEN", width.toString())
            val bitmap: Bitmap?
            val qrgEncoder = QRGEncoder(text, null, QRGContents.Type.TEXT, width)
            try {
                bitmap = qrgEncoder.getBitmap()
                return Bitmap.createScaledBitmap(bitmap, 250, 250, false)
            } catch (e: Exception) {
                Log.v("QREXC", e.toString())
                return null
            }
        }
        Log.w("qr", "manager null")
        return null
    }

    /**
     * Groups a card number by its length. Lengths from 10 to 20 use the table below; any other
     * length, including empty, returns the input unchanged.
     */
    fun getStructuredCard2(str : String) : String {
        var rest = str
        var groupSizes = arrayListOf<Int>()
        var strOut : String

        // Each group list adds up to its length, so the substrings below never run past the end.
        // For example, length 15 uses 3,4,1,4,3, and "ABCDEFGHIJKLMNO" becomes "ABC DEFG H IJKL
        // MNO".
        when(rest.length) {
            10-> groupSizes.addAll(arrayOf(5,5))
            11 -> groupSizes.addAll(arrayOf(4,3,4))
            12 -> groupSizes.addAll(arrayOf(4,4,4))
            13 -> groupSizes.addAll(arrayOf(5,3,5))
            14 -> groupSizes.addAll(arrayOf(3,4,4,3))
            15 -> groupSizes.addAll(arrayOf(3,4,1,4,3))
            16 -> groupSizes.addAll(arrayOf(4,4,4,4))
            17 -> groupSizes.addAll(arrayOf(4,4,1,4,4))
            18 -> groupSizes.addAll(arrayOf(5,4,4,5))
            19 -> groupSizes.addAll(arrayOf(5,4,1,4,5))
            20 -> groupSizes.addAll(arrayOf(5,5,5,5))
        }

        var groups = arrayListOf<String>()

        groupSizes.forEach {
            groups.add(rest.substring(0,it))
            rest = rest.substring(it, rest.length)
        }
        strOut = groups.joinToString(separator = " ")
        // No table entry means no groups, so the original string is returned.
        if(groups.size==0) {
            strOut = str
        }
        return strOut
    }

    /**
     * Removes existing spaces, then regroups the characters in fours.
     */
    fun getStructuredCard(str : String) : String {

        var formatted = ""
        val strArr = str.replace(" ","").toCharArray();
        // a space follows every fourth character
        for (j in 1..strArr.size) {

            // The first character starts the string; after that, spaces follow positions 4, 8 and
            // so on. "123456789" gives "1234 5678 9". A length that is a multiple of 4, such as
            // "12345678", gives "1234 5678 " with a trailing space. Empty input gives "".
            if( formatted == "" )
            {
                formatted=strArr[j-1].toString() + "";
            }
            else
            {
                if(j%4 == 0)
                {
                    formatted=formatted + strArr[j-1] + " ";
                }
                else
                {
                    formatted=formatted + strArr[j-1];
                }
            }
        }

        return formatted
    }



    /**
     * Whatever view is passed in, this enables and returns the drawing cache of card_design.
     */
    fun getBitmapFromView(view: View): Bitmap {
        requireView().findViewById<View>(R.id.card_design).isDrawingCacheEnabled =true
        return requireView().findViewById<View>(R.id.card_design).drawingCache
    }

    /**
     * Sends every saved card image at once through the system chooser. Exceptions are only
     * printed.
     */
    private fun shareCard(view: View) {
        Log.w("BMPS", bitmaps.toString())
        try {
            val intents = Intent()
            context?.let {
                intents.action = Intent.ACTION_SEND_MULTIPLE
                intents.putParcelableArrayListExtra(Intent.EXTRA_STREAM, bitmaps)
                intents.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intents.type = "image/*"
                it.startActivity(Intent.createChooser(intents, "Share to"))
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Fills the shared card_design view with entry num and saves it as a JPEG right away. Each
     * call overwrites the view, so the capture must happen inside this call, before the next entry
     * is rendered.
     */
    private fun showCardDialog(card: JSONObject, num: Int) {
        Log.w("CARD3", num.toString())
        val validity = card.optString("validity")
        val validity_split = validity.split(" ")
        val volume = card.optString("volume")
        val volume_split = volume.split(" ")

        val root_view = requireView().findViewById<View>(R.id.card_design)

        if (root_view != null)
            try {
                try {
                    // A missing or unparsable color is ignored, and the card keeps the layout's
                    // own background.
                    root_view.findViewById<CardView>(R.id.root_card).setCardBackgroundColor(Color.parseColor(json.optString("color")))
                } catch (e: Exception) {
                }
                root_view.findViewById<TextView>(R.id.brand_name).text = "CardHub"

                try {
                    root_view.findViewById<TextView>(R.id.txt_size_value).text = card.optString("volume")
                } catch (e: Exception) {
                    root_view.findViewById<TextView>(R.id.txt_size_value).text = volume_split[0].trim()
                    e.printStackTrace()
                }
                try {
                    root_view.findViewById<TextView>(R.id.txt_validity_value).text = card.optString("validity")
                } catch (e: Exception) {
                    root_view.findViewById<TextView>(R.id.txt_validity_value).text = validity_split[0].trim()
                    e.printStackTrace()
                }

                root_view.findViewById<TextView>(R.id.txt_brand).text = name

                // Date and time come from json, not from the date and time arguments that the
                // tickets use.
                root_view.findViewById<TextView>(R.id.txt_date).text = json.optString("date") + " " + json.optString("time")
                root_view.findViewById<TextView>(R.id.txt_username).text =
                    detail.optJSONObject(num).optString("username")

                // Type "1" shows the password and opcode. Other types show info in the password
                // field.
                if (type=="1") {
                    root_view.findViewById<TextView>(R.id.txt_password).text=
                        detail.optJSONObject(num).optString("password")
                    root_view.findViewById<TextView>(R.id.txt_opcode).text= "op_code: " + json.optString("pin")
                } else {
                    root_view.findViewById<TextView>(R.id.txt_password).text = card.optString("info")
                }
                try {
                    context?.let {
                        val file: File = File(it.cacheDir, "images")
                        file.mkdirs()
                        // The file is named by index inside cacheDir/images, so a later share
                        // overwrites earlier files with the same index.
                        val card_file: File = File(file, "card_" + num + ".jpg")
                        val bmpr: Bitmap = getBitmapFromView(root_view)
                        card_file.createNewFile()
                        val fos: FileOutputStream = FileOutputStream(card_file)
                        // JPEG at quality 100. The stream is flushed and closed before the URI is
                        // built.
                        bmpr.compress(Bitmap.CompressFormat.JPEG, 100, fos)
                        fos.flush()
                        fos.close()
                        // FileProvider uses the authority in R.string.provider, so that the
                        // receiving apps can read the cached file.
                        val fileUrl = FileProvider.getUriForFile(
                            it,
                            resources.getString(R.string.provider),
                            card_file
                        )
                        Log.w("URRRRO", fileUrl.toString())
                        // The URI is added only if everything above succeeded. A failed card is
                        // left out of the share and does not stop the other cards.
                        bitmaps.add(fileUrl)
                    }
                } catch (ex: Exception) {
                    ex.printStackTrace()
                }
            } catch (ex: Exception) {
                ex.printStackTrace()
            }
    }

    fun shareTo() {
        // A number shorter than 10 characters shares the card images. Anything longer sends the
        // text from makePrintText to that number through WhatsApp.
        if(requireView().findViewById<TextInputEditText>(R.id.whatsapp_number).text.toString().length<10) {
            var root_view = requireView().findViewById<View>(R.id.card_design)
            shareCard(root_view)
        } else {
            makePrintText()
            val smsIntent = Intent(/* action = */ Intent.ACTION_MAIN)
            smsIntent.action = Intent.ACTION_VIEW
            smsIntent.setPackage("com.whatsapp")
            // The phone number and share_text go into the query string as they are.
            smsIntent.data =
                Uri.parse(
                    "https://api.whatsapp.com/send?phone=" + requireView().findViewById<TextInputEditText>(
                        R.id.whatsapp_number
                    ).text + "&text=" + share_text
                )
            context?.let {
                // WhatsApp is tried first, then a second package name. If neither can handle the
                // link, a toast is shown.
                if (smsIntent.resolveActivity(it.packageManager) != null) {
                    startActivity(smsIntent)
                } else {
                    smsIntent.setPackage("com.gbwhatsapp")
                    if (smsIntent.resolveActivity(it.packageManager) != null) {
                        startActivity(smsIntent)
                    } else {
                        Toast.makeText(
                            context,
                            "No Whatsapp Installed in Phone",
                            Toast.LENGTH_LONG
                        ).show()
                    }
                }
            }
        }
    }

}
