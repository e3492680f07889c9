/*
 * Gson data model of an ad record that maps JSON keys such as "updated_at" to Kotlin fields, each
 * field defaulting to an empty string.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

data class Ads(
    @SerializedName("image")
    val image: String = "",
    @SerializedName("defaults")
    val defaults: String = "",
    @SerializedName("updated_at")
    val updatedAt: String = "",
    @SerializedName("created_at")
    val createdAt: String = "",
    @SerializedName("id")
    val id: String = "",
    @SerializedName("text")
    val text: String = "",
    @SerializedName("type")
    val type: String = "",
    @SerializedName("url")
    val url: String = ""
)
