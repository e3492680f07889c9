package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

/**
 * One card's totals in the daily report. The fields stay null when the key is absent.
 */
data class DailyData(

    @field:SerializedName("name")
    val name: String? = null,

    @field:SerializedName("count")
    val count: String? = null,

    @field:SerializedName("total")
    val total: String? = null,

    @field:SerializedName("brand_earning")
    val brandEarning: String? = null,

    @field:SerializedName("user_earning")
    val userEarning: String? = null,

    @field:SerializedName("mast_earning")
    val mastEarning: String? = null,

    @field:SerializedName("dist_earning")
    val distEarning: String? = null
)
