/*
 * Carries one purchase or transaction record read from JSON through Gson, with every field mapped
 * by its SerializedName key. Because every constructor parameter has a default, Kotlin also gives
 * the class a no-argument constructor, so keys absent from the JSON keep an empty string rather
 * than null.
 */
package com.galrelix.pojos

import com.google.gson.annotations.SerializedName

data class Purchase(

    @field:SerializedName("after_balance")
    val afterBalance: String = "",

    @field:SerializedName("name")
    val name: String="",

    @field:SerializedName("card_name")
    val card_name: String="",

    @field:SerializedName("icon")
    val icon: String="",

    @field:SerializedName("transaction_id")
    val transactionId: String = "",

    @field:SerializedName("amount")
    val amount: String  = "",

    @field:SerializedName("cards")
    val cards: String = "",

    @field:SerializedName("dist_earning")
    val distEarning: String = "",

    @field:SerializedName("sub_dist_earning")
    val subDistEarning: String = "",

    @field:SerializedName("count")
    val count: String = "",

    @field:SerializedName("actual_amount")
    val actualAmount: String = "",

    @field:SerializedName("description")
    val description: String = "",

    @field:SerializedName("brand_earning")
    val brandEarning: String = "",

    @field:SerializedName("created_at")
    val createdAt: String = "",

    @field:SerializedName("previous_balance")
    val previousBalance: String = "",

    @field:SerializedName("created_by")
    val createdBy: String = "",

    @field:SerializedName("dist_id")
    val distId: String = "",

    @field:SerializedName("user_earning")
    val userEarning: String = "",

    @field:SerializedName("brand_actual_cost")
    val brandActualCost: String = "",

    @field:SerializedName("updated_at")
    val updatedAt: String = "",

    @field:SerializedName("brand_after_balance")
    val brandAfterBalance: String = "",

    @field:SerializedName("brand_previous_balance")
    val brandPreviousBalance: String = "",

    @field:SerializedName("id")
    val id: String = "",

    @field:SerializedName("brand")
    val brand: String = "",

    @field:SerializedName("user")
    val user: String = "",

    @field:SerializedName("card")
    val card: String = "",

    @field:SerializedName("user_agent")
    val userAgent: String = "",

    @field:SerializedName("status")
    val status: String = ""
)
