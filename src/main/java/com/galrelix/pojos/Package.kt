/*
 * Gson-mapped text and integer value pair; missing JSON keys leave null.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

data class Package(

    @field:SerializedName("text")
    val text: String? = null,

    @field:SerializedName("value")
    val value: Int? = null
)
