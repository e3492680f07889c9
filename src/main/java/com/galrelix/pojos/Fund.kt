package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

/**
 * One received or transferred fund. Amounts arrive as text and are parsed by the adapter.
 */
data class Fund(

    @field:SerializedName("name")
    val name: String = "",

    @field:SerializedName("amount")
    val amount: String = "",

    @field:SerializedName("created_at")
    val createdAt: String = "",

    @field:SerializedName("previous_balance")
    val previousBalance: String = "",

    @field:SerializedName("after_balance")
    val afterBalance: String = ""
)
