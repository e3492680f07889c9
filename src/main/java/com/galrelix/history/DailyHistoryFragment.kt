/*
 * Shows a server-side daily transaction summary for a date range as a list, and prints it as a
 * report. onViewCreated wires the controls and starts a load at once. post fetches the summary,
 * stores the range, totals and role-specific profit in fields, and hands the rows to makeData,
 * which fills rechs and rebuilds the adapter. Both print paths read those same fields, so printing
 * before a load completes prints empty dates, zero totals and no rows. The print button tries the
 * Sunmi printer first, falls back to a Bluetooth printer, and routes through DeviceListActivity
 * and onActivityResult when no connected printer is available.
 */
package com.galrelix.history

import android.app.Activity
import android.app.DatePickerDialog
import android.content.Intent
import android.os.Bundle
import android.os.RemoteException
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageButton
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.google.android.material.textfield.TextInputEditText
import com.google.gson.Gson
import com.galrelix.BuildConfig
import com.galrelix.R
import com.galrelix.app.App
import com.galrelix.helper.roundTo
import com.galrelix.helper.sunmi.SunmiPrintHelper
import com.galrelix.pojos.DailyData
import com.galrelix.printer.BluetoothPrinter
import com.galrelix.printer.DeviceListActivity
import com.galrelix.printer.PrinterUtil
import java.util.Calendar
import org.json.JSONArray
import org.json.JSONObject

class DailyHistoryFragment : Fragment() {
    var total = ""
    /**
     * Page number appended to filter requests as the page query parameter; it starts at 1.
     */
    var next = 1
    /**
     * Rows of the last load. post clears this list when called with first set to true and appends
     * otherwise. Both print methods iterate it.
     */
    var rechs: ArrayList<DailyData> = ArrayList()
    lateinit var adapter: DailyHAdapter
    /**
     * Progress dialog from App.showProgress, replaced on each request and hidden by post's
     * response and error callbacks.
     */
    lateinit var sad: SweetAlertDialog
    /**
     * Taken from the response's from and to fields, not from the input boxes, and printed in the
     * report header.
     */
    var fromDate = ""
    var toDate = ""
    var totalCount = "0"
    var totalCost = "0"
    var totalProfit = "0"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let { }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_phistory, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<RecyclerView>(R.id.history_rv).layoutManager = LinearLayoutManager(
            context,
            LinearLayoutManager.VERTICAL, false
        )

        // The print button is shown only when the build flag ENABLE_DAILY_PRINT is true.
        requireView().findViewById<AppCompatImageButton>(R.id.print_report).visibility =
            if (BuildConfig.ENABLE_DAILY_PRINT == true) {
                View.VISIBLE
            } else {
                View.GONE
            }

        requireView().findViewById<AppCompatImageButton>(R.id.print_report).setOnClickListener {
            // Any exception from the Sunmi path, not just RemoteException, sends control to the
            // Bluetooth fallback below.
            try {
                printReport()
            } catch (e: Exception) {
                // Not a Sunmi device: fall back to the Bluetooth printer
                if (PrinterUtil.initialized && PrinterUtil.printer != null) {
                    // A connected printer prints straight away. If printing still throws, the
                    // printer is finished and a new device is picked. The result comes back
                    // through onActivityResult.
                    if (PrinterUtil.printer.isConnected) {
                        try {
                            printReportNormal()
                        } catch (e: Exception) {
                            Log.w("END","END")
                            PrinterUtil.printer.finish()
                            val intent = Intent(context, DeviceListActivity::class.java)
                            startActivityForResult(intent, BT_CONNECTTION_REQUEST)
                        }
                    } else {
                        val intent = Intent(context, DeviceListActivity::class.java)
                        startActivityForResult(intent, BT_CONNECTTION_REQUEST)
                    }
                } else {
                    val intent = Intent(context, DeviceListActivity::class.java)
                    startActivityForResult(intent, BT_CONNECTTION_REQUEST)
                }
            }
        }

        // The date boxes open a picker on click, so their text is always in the form pickDate
        // writes.
        requireView().findViewById<TextInputEditText>(R.id.from).setOnClickListener {
            pickDate(requireView().findViewById(R.id.from))
        }

        requireView().findViewById<TextInputEditText>(R.id.to).setOnClickListener {
            pickDate(requireView().findViewById(R.id.to))
        }

        // The filter puts the raw box text into the query. first is true, so the new rows replace
        // the old ones instead of being added to them.
        requireView().findViewById<AppCompatButton>(R.id.filter).setOnClickListener {
            sad = App.showProgress("Please wait", "while loading data") {
                post(
                    "card/txn/daily?" +
                            "from=${requireView().findViewById<TextInputEditText>(R.id.from).text}" +
                            "&to=${requireView().findViewById<TextInputEditText>(R.id.to).text}" +
                            "&page=${next}", "history", true
                )
            }
        }

        // The first load sends no range or page. fromDate and toDate then come from whatever range
        // the response reports.
        sad = App.showProgress("Please wait", "while loading data") {
            post(
                "card/txn/daily",
                "history",
                true
            )
        }
    }

    /**
     * Request code used when starting DeviceListActivity, and checked again in onActivityResult.
     */
    val BT_CONNECTTION_REQUEST = 1234
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only a successful pick with this request code connects. A cancelled pick does nothing.
        if (resultCode == Activity.RESULT_OK && BT_CONNECTTION_REQUEST == requestCode) {
            // Connects the printer chosen in DeviceListActivity. On success it prints the
            // Bluetooth report, and on failure it only shows a toast.
            PrinterUtil.printer.connectPrinter(object : BluetoothPrinter.PrinterConnectListener {
                override fun onConnected() {
                    printReportNormal()
                }

                override fun onFailed() {
                    PrinterUtil.showToast(context, "Printer connection failed")
                }
            })

        }
    }

    /**
     * Opens a picker preset to today and writes the picked date into target as day-month-year
     * without zero padding.
     */
    fun pickDate(target: TextInputEditText) {
        val calendar = Calendar.getInstance()
        val year = calendar[Calendar.YEAR]
        val month = calendar[Calendar.MONTH]
        val day = calendar[Calendar.DAY_OF_MONTH]

        // Calendar months start at 0, so 1 is added. Day 5 with monthOfYear 2 is written as
        // 5-3-<year>.
        val picker = DatePickerDialog(
            requireContext(), R.style.DialogTheme,
            { view, year, monthOfYear, dayOfMonth ->
                target.setText("${dayOfMonth}-${(monthOfYear + 1)}-${year}")
            }, year, month, day
        )
        picker.show()
    }


    /**
     * Builds the report for a Bluetooth printer. It uses the same fields and role mapping as
     * printReport, but sets alignment and bold itself.
     */
    fun printReportNormal() {
        val printer = PrinterUtil.getPrinter()
        if (printer != null) {
            // ESC @ initialises the printer; -1 means it is not reachable
            if (printer.printByteData(byteArrayOf(0x1B, 0x40))==-1){
                // An unreachable printer leads to device selection; onActivityResult then
                // reconnects and calls this method again.
                val intent = Intent(context, DeviceListActivity::class.java)
                startActivityForResult(intent, BT_CONNECTTION_REQUEST)
            } else {
                printer.printByteData(
                    PrinterUtil.FONT_UTF8
                )
                printer.addNewLine()
                printer.addNewLine()
                // The title block is centred and bold. The date, agent and balance lines follow
                // left-aligned and still bold.
                printer.setAlign(BluetoothPrinter.ALIGN_CENTER)
                printer.setBold(true)
                printer.printText("***** Daily Report *****\n")
                printer.printText("CardShop\n")
                printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                printer.printText("From: $fromDate\n")
                printer.printText("To: $toDate\n")
                // If App.user() is null, the string template prints the text null for the agent
                // and balance.
                printer.printText("Agent: ${App.user()?.name}\n")
                printer.printText("Balance: ${App.user()?.balance}\n")
                printer.setBold(false)
                printer.printText("-------------------------")
                printer.addNewLine()
                printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                // Columns are separated by fixed runs of spaces, not padded to a width, so longer
                // values push the later columns to the right.
                printer.printText("Card      Qty     Cost     Comm\n")


                for (rech in rechs) {
                    // Commission column depends on the user's role
                    val earn = when (App.user()?.role) {
                        "1" -> rech.brandEarning
                        "2" -> rech.userEarning
                        "4" -> rech.mastEarning
                        "5" -> rech.distEarning
                        else -> "0"
                    }
                    printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                    // The name is cut to its first and last three characters, e.g. "Card" gives
                    // "Car ard". A null name or total throws here; an unknown role's commission is 0.
                    printer.printText(
                        rech.name!!.take(3) + " " + rech.name!!.takeLast(3) +
                                "    " + rech.count + "    " + rech.total!!.toDouble().roundTo(2) +
                                "    " + earn!!.toDouble().roundTo(2) + "\n"
                    )
                }

                printer.printText("-------------------------\n")
                printer.setAlign(BluetoothPrinter.ALIGN_LEFT)
                printer.setBold(true)
                printer.printText("Total Qty: $totalCount\n")
                printer.printText("Total Cost: ${totalCost.toDouble().roundTo(2)}\n")
                printer.printText("Total Profit: ${totalProfit.toDouble().roundTo(2)}\n")
                printer.setBold(false)
                // Three blank lines follow the totals to feed the paper.
                printer.addNewLine()
                printer.addNewLine()
                printer.addNewLine()
            }


        }
    }

    /**
     * Sunmi printer path. The click handler catches whatever this throws and tries Bluetooth
     * instead.
     */
    @Throws(RemoteException::class)
    fun printReport() {
        val printer = SunmiPrintHelper.getInstance()

        printer.printText(
            "***** Daily Report *****\n",
            20.0f,
            true,
            false,
            "f25.ttf",
            1
        )

        printer.printText("CardShop\n", 20.0f, true, false, "f25.ttf", 1)
        printer.printText("From: $fromDate\n", 18.0f, true, false, "f25.ttf", 0)
        printer.printText("To: $toDate\n", 18.0f, true, false, "f25.ttf", 0)
        printer.printText("Agent: ${App.user()?.name}\n", 18.0f, true, false, "f25.ttf", 0)
        printer.printText("Balance: ${App.user()?.balance}\n", 18.0f, true, false, "f25.ttf", 0)

        printer.printText(
            "--------------------------------\n\n",
            18.0f,
            false,
            false,
            "f25.ttf",
            1
        )

        // Card and Cost get a width of 2 each, and Qty and Comm get 1 each. The same arrays are
        // used for the title row and every data row.
        val widths = intArrayOf(2, 1, 2, 1)
        val align = intArrayOf(0, 0, 0, 0)
        val title = arrayOf< String>("Card", "Qty", "Cost", "Comm")

        // This style is set to 1 before every printTable call and back to 0 after it, so the plain
        // text lines print with it off.
        printer.service.setPrinterStyle(1002, 1)
        printer.service.setFontSize(20.0f, null)
        printer.service.setFontName("f25.ttf", null)

        SunmiPrintHelper.getInstance()
            .printTable(title, widths, align)

        printer.service.setPrinterStyle(1002, 0)

        for (rech in rechs) {
            // Commission column depends on the user's role
            val earn = when (App.user()?.role) {
                "1" -> rech.brandEarning
                "2" -> rech.userEarning
                "4" -> rech.mastEarning
                "5" -> rech.distEarning
                else -> "0"
            }
            // Font name, size and style are set again before every row, since the previous row
            // ends by turning the style off.
            printer.service.setFontName("f25.ttf", null)
            printer.service.setFontSize(20.0f, null)
            printer.service.setPrinterStyle(1002, 1)
            val row = arrayOfNulls<String>(4)

            row[0] = rech.name!!.take(3) + " " + rech.name!!.takeLast(3)
            // A null count throws here, while the Bluetooth path would print the text null for it.
            row[1] = rech.count!!
            row[2] = rech.total!!.toDouble().roundTo(2).toString()
            // Unlike the cost column and the Bluetooth path, the commission is not rounded. A
            // value of 1.234 prints as 1.234.
            row[3] =
                earn!!.toDouble().toString()
            SunmiPrintHelper.getInstance()
                .printTable(row, widths, align)

            printer.service.setPrinterStyle(1002, 0)

        }

        printer.printText(
            "--------------------------------\n\n",
            18.0f,
            false,
            false,
            "f25.ttf",
            1
        )

        printer.printText("Total Qty: $totalCount\n", 24.0f, true, false, "f25.ttf", 0)
        printer.printText("Total Cost: ${totalCost.toDouble().roundTo(2)}\n", 24.0f, true, false, "f25.ttf", 0)
        printer.printText("Total Profit: ${totalProfit.toDouble().roundTo(2)}\n", 24.0f, true, false, "f25.ttf", 0)

        // Feeds the paper once after the totals.
        printer.feedPaper()
    }

    /**
     * Sends a GET request to BASE_URL plus url, with the user's tocken in the token header. key
     * selects how a successful response is used; only history is handled. first is passed through
     * to decide whether rechs is cleared before the new rows are added.
     */
    fun post(url: String, key: String, first: Boolean = false) {
        AndroidNetworking.get(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                    Log.w("Response", "$response")
                    response?.let {
                        App.hideSwal(sad = sad)
                        // A true error flag is checked first and shows the status and description,
                        // whatever the status says.
                        if (it.optBoolean(
                                "error",
                                false
                            )
                        ) {
                            App.showConfirmation(
                                it.optString(
                                    "status",
                                    "FAILURE"
                                ), it.optString(
                                    "description"
                                ), App.getAlertType(it.optString("status", "FAILURE")),
                                false,
                                true
                            ) { }

                        } else {
                            // Only the exact status SUCCESS updates the screen. Any other status
                            // is shown in a dialog and leaves the fields unchanged.
                            if (it.optString("status") == "SUCCESS") {
                                when (key) {
                                    "history" -> {
                                        fromDate = it.optString("from")
                                        toDate = it.optString("to")
                                        totalCount = it.optString("counts")
                                        totalCost = it.optString("total")
                                        // The role picks the profit field: 1 uses b_earns, 2
                                        // u_earns, 4 m_earns and 5 d_earns. This matches the
                                        // commission columns in the print methods. Any other role
                                        // leaves the title and totalProfit as they were.
                                        when (App.user()?.role) {
                                            "1" -> {
                                                // view is null once the fragment's view is gone, so
                                                // a late response skips the title update.
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Count: ${it.optString("counts")} | Profit: ${it.optString("b_earns")} | Total: ${it.optString("total")}"
                                                totalProfit = it.optString("b_earns")
                                            }
                                            "2" -> {
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Count: ${it.optString("counts")} | Profit: ${it.optString("u_earns")} | Total: ${it.optString("total")}"
                                                totalProfit = it.optString("u_earns")
                                            }
                                            "4" -> {
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Count: ${it.optString("counts")} | Profit: ${it.optString("m_earns")} | Total: ${it.optString("total")}"
                                                totalProfit = it.optString("m_earns")
                                            }
                                            "5" -> {
                                                view?.findViewById<TextView>(R.id.title)?.text =
                                                    "Count: ${it.optString("counts")} | Profit: ${it.optString("d_earns")} | Total: ${it.optString("total")}"
                                                totalProfit = it.optString("d_earns")
                                            }
                                        }

                                        // Both calls in this class pass true, so each load
                                        // replaces the rows instead of adding to them.
                                        if (first) {
                                            rechs = ArrayList()
                                        }

                                        val data: JSONArray =
                                            it.optJSONArray("history")
                                        makeData(data)
                                    }
                                }

                            } else {
                                App.showConfirmation(
                                    it.optString("status"),
                                    it.optString("description"),
                                    App.getAlertType(it.optString("status")),
                                    false,
                                    true
                                ) { }
                            }
                        }
                    }
                }

                // Network or HTTP failures hide the progress dialog and show a generic warning.
                // The rows and totals from the last load stay as they were.
                override fun onError(anError: ANError?) {
                    anError?.let {
                        Log.w("Error", "${it.errorBody}\n${it.errorDetail}\n${it.message}")
                    }
                    App.hideSwal(sad = sad)
                    App.showConfirmation("Oops", "Something Went Wrong", SweetAlertDialog.WARNING_TYPE, false, true) { }
                }
            })
    }

    /**
     * Turns each array element back into a JSON string and parses it with Gson into DailyData,
     * adding it to rechs. An empty array adds nothing, because 0..-1 is an empty range.
     */
    fun makeData(data: JSONArray) {
        for (it in 0..data.length() - 1) {
            val obj = Gson().fromJson(
                data.optJSONObject(
                    it
                ).toString(), DailyData::class.java
            )
            rechs.add(obj)
        }
        // Set with no rows too, so an empty range clears the rows of the one before.
        adapter = DailyHAdapter(
            rechs,
        )
        // A new adapter is attached on every load. If the view is already gone, the list update is
        // skipped, but rechs still holds the new rows.
        view?.findViewById<RecyclerView>(R.id.history_rv)?.adapter = adapter
    }

    companion object {
        @JvmStatic
        fun newInstance() = DailyHistoryFragment().apply {
            arguments = Bundle()
        }
    }
}
