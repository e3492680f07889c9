package com.galrelix.pojos

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One card of the card list; PurchaseFragment receives it as a Serializable argument.
 */
data class Card(

    @field:SerializedName("id")
    val id: String = "",

    @field:SerializedName("name")
    val name: String = "",

    @field:SerializedName("description")
    val description: String = "",

    @field:SerializedName("rate")
    val rate: String = "",

    @field:SerializedName("icon")
    val icon: String = "",

    @field:SerializedName("pin")
    val pin: String = "",

    @field:SerializedName("size_type")
    val sizeType: String = "",

    @field:SerializedName("buy_limit")
    val buyLimit: Int = 0
) : Serializable
