package com.galrelix

import android.app.Activity
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import cn.pedant.SweetAlert.SweetAlertDialog
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.BufferedReader
import java.io.File
import java.io.InputStreamReader

/** Shared by the tests and the start: the stand-in server, waiting on the main looper, screen texts. */
object TestSupport {

    /** Starts stubs/server once per JVM and points the app at it through api.base_url. */
    fun startServer() {
        if (System.getProperty("api.base_url") != null) return
        val process = ProcessBuilder("python3", File("stubs/server/server.py").absolutePath, "0")
            .redirectErrorStream(true).start()
        val line = BufferedReader(InputStreamReader(process.inputStream)).readLine()
        val port = line.removePrefix("PORT").trim()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        System.setProperty("api.base_url", "http://127.0.0.1:$port/api/v2/")
    }

    /** Runs the main looper until the condition holds (network replies arrive on it). */
    fun waitFor(seconds: Int = 10, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            Thread.sleep(20)
        }
        throw AssertionError("condition not met in $seconds s")
    }

    /** The texts of the shown TextViews (buttons and fields too) of a view tree. */
    fun visibleTexts(view: View): List<String> {
        val out = ArrayList<String>()
        if (!view.isShown) return out
        if (view is TextView) {
            val text = if (view.text.isNullOrEmpty()) view.hint else view.text
            if (!text.isNullOrEmpty()) out.add(text.toString())
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) out.addAll(visibleTexts(view.getChildAt(i)))
        return out
    }

    /** Clicks the list row (a child of a RecyclerView) that holds the text. */
    fun tapRow(v: View, text: String): Boolean {
        if (v is TextView && v.text.toString() == text) {
            var row = v
            while (row.parent !is RecyclerView) row = row.parent as View
            return row.performClick()
        }
        return v is ViewGroup && (0 until v.childCount).any { tapRow(v.getChildAt(it), text) }
    }

    fun visibleTexts(activity: Activity): List<String> = visibleTexts(activity.window.decorView)

    /** Shows frag in the activity's container and takes it off again before the main looper runs
     *  the reply to the request it sent on creation; then waits until that reply closed the
     *  progress dialog. The reply must not need the gone view. */
    fun leaveBeforeReply(activity: FragmentActivity, frag: Fragment) {
        activity.supportFragmentManager.beginTransaction().replace(R.id.container, frag).commitNow()
        activity.supportFragmentManager.beginTransaction().remove(frag).commitNow()
        waitFor { ShadowDialog.getShownDialogs().none { it.isShowing && (it as? SweetAlertDialog)?.alertType == SweetAlertDialog.PROGRESS_TYPE } }
    }
}
