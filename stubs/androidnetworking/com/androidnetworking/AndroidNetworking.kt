// Stand-in for com.androidnetworking.AndroidNetworking (Fast Android Networking), written from
// this app's callers: GET/POST through OkHttp 3, a form body for POST, the reply parsed to a
// JSONObject and handed to the listener on the main thread.
package com.androidnetworking

import android.content.Context
import android.os.Handler
import android.os.Looper
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import org.json.JSONException
import org.json.JSONObject
import java.io.IOException

object AndroidNetworking {
    private var client: OkHttpClient? = null

    @JvmStatic
    fun initialize(context: Context, okHttpClient: OkHttpClient?) {
        client = okHttpClient
    }

    internal fun client(): OkHttpClient = client ?: OkHttpClient().also { client = it }

    @JvmStatic
    fun get(url: String): RequestBuilder = RequestBuilder("GET", url)

    @JvmStatic
    fun post(url: String): RequestBuilder = RequestBuilder("POST", url)

    class RequestBuilder internal constructor(private val method: String, private val url: String) {
        private val headers = LinkedHashMap<String, String>()
        private val body = LinkedHashMap<String, String>()

        /** A null value sends no header. */
        fun addHeaders(name: String, value: String?): RequestBuilder {
            if (value != null) headers[name] = value
            return this
        }

        fun addBodyParameter(params: Map<String, String>?): RequestBuilder {
            params?.let { body.putAll(it) }
            return this
        }

        fun build(): ANRequest {
            val builder = Request.Builder().url(url)
            headers.forEach { (k, v) -> builder.addHeader(k, v) }
            // Parameters added to a GET builder are silently dropped. The library's GET builder
            // has no addBodyParameter at all.
            if (method == "POST") {
                val form = FormBody.Builder()
                body.forEach { (k, v) -> form.add(k, v) }
                builder.post(form.build())
            } else {
                builder.get()
            }
            return ANRequest(builder.build())
        }
    }

    class ANRequest internal constructor(private val request: Request) {
        private val main = Handler(Looper.getMainLooper())

        fun getAsJSONObject(listener: JSONObjectRequestListener) {
            client().newCall(request).enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) {
                    fail(listener, ANError(e.message ?: e.toString(), null, "connectionError", 0, e))
                }

                override fun onResponse(call: Call, response: Response) {
                    val text = try {
                        response.body()?.string() ?: ""
                    } catch (e: IOException) {
                        fail(listener, ANError(e.message ?: e.toString(), null, "connectionError", response.code(), e))
                        return
                    } finally {
                        response.close()
                    }
                    if (!response.isSuccessful) {
                        fail(listener, ANError("HTTP " + response.code(), text, "responseFromServerError", response.code()))
                        return
                    }
                    val json = try {
                        JSONObject(text)
                    } catch (e: JSONException) {
                        fail(listener, ANError(e.message, text, "parseError", response.code(), e))
                        return
                    }
                    main.post { listener.onResponse(json) }
                }
            })
        }

        private fun fail(listener: JSONObjectRequestListener, error: ANError) {
            main.post { listener.onError(error) }
        }
    }
}
