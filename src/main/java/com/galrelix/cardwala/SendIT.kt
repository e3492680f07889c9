/*
 * Posts form fields to an endpoint under the shared base URL, with the current user's token as a
 * header. The body is built by App.toHashMap from the parallel lists n and p. Both listener
 * callbacks are empty, so nothing acts on the reply or on a failure.
 */
package com.galrelix.cardwala

import cn.pedant.SweetAlert.SweetAlertDialog
import com.androidnetworking.AndroidNetworking
import com.androidnetworking.error.ANError
import com.androidnetworking.interfaces.JSONObjectRequestListener
import com.galrelix.app.App
import org.json.JSONObject

class SendIT {
    lateinit var sad:SweetAlertDialog

    fun post(url:String, key:String, n: ArrayList<String>, p:ArrayList<String>){

        AndroidNetworking.post(com.galrelix.helper.Constants.BASE_URL + url)
            .addHeaders("token", App.user()?.tocken)
            .addBodyParameter(App.toHashMap(n,p))
            .build()
            .getAsJSONObject(object : JSONObjectRequestListener {
                override fun onResponse(response: JSONObject?) {
                }

                override fun onError(anError: ANError?) {
                }
            })
    }
}
