package com.galrelix.pojos

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * The signed-in user and the users of the wallet list. Every field is a String defaulting to
 * empty; DepositFragment receives it as a Serializable argument.
 */
data class User(

    @field:SerializedName("id")
    val id: String = "",

    @field:SerializedName("name")
    val name: String = "",

    @field:SerializedName("email")
    val email: String = "",

    @field:SerializedName("mobile")
    val mobile: String = "",

    @field:SerializedName("address")
    val address: String = "",

    @field:SerializedName("balance")
    val balance: String = "",

    @field:SerializedName("due")
    val due: String = "",

    @field:SerializedName("role")
    val role: String = "",

    @field:SerializedName("tocken")
    val tocken: String = "",

    @field:SerializedName("packages")
    val packages: String = ""
) : Serializable
