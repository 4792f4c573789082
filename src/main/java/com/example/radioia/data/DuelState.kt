/*
 * Describes a duel's timer, two options and their votes; the defaults give an inactive, empty
 * duel.
 */
package com.example.radioia.data

import com.google.gson.annotations.SerializedName

data class DuelState(
    val active: Boolean = false,
    val timer: Int = 0,
    @SerializedName(value = "song1", alternate = ["option1"])
    val option1: String = "",
    @SerializedName(value = "song2", alternate = ["option2"])
    val option2: String = "",
    val votes1: Int = 0,
    val votes2: Int = 0,
    @SerializedName("durationMs") val durationMs: Long? = null
)
