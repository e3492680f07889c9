package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

/**
 * One row of the due report.
 */
data class Due(

    @field:SerializedName("user_name")
    val user_name: String = "",

    @field:SerializedName("created_at")
    val createdAt: String = "",

    @field:SerializedName("transaction_id")
    val transactionId: String = "",

    @field:SerializedName("amount")
    val amount: String = "",

    @field:SerializedName("payment")
    val payment: String = "",

    @field:SerializedName("due")
    val due: String = "",

    @field:SerializedName("prev_due")
    val prevDue: String = "",

    @field:SerializedName("final_due")
    val finalDue: String = ""
)
