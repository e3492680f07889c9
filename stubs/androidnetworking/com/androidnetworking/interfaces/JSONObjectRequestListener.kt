// Stand-in for com.androidnetworking.interfaces.JSONObjectRequestListener (Fast Android
// Networking), written from this app's callers: the reply as a JSONObject, or the failure.
package com.androidnetworking.interfaces

import com.androidnetworking.error.ANError
import org.json.JSONObject

interface JSONObjectRequestListener {
    fun onResponse(response: JSONObject?)
    fun onError(anError: ANError?)
}
