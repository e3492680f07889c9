// Stand-in for com.androidnetworking.error.ANError (Fast Android Networking), written from this
// app's callers: they read errorBody, errorDetail and message.
package com.androidnetworking.error

class ANError(
    message: String?,
    /** The reply body text, when the server answered. */
    val errorBody: String? = null,
    /** "responseFromServerError", "parseError" or "connectionError". */
    val errorDetail: String? = null,
    /** The HTTP status, or 0 when no reply came. */
    val errorCode: Int = 0,
    cause: Throwable? = null
) : Exception(message, cause)
