/*
 * Blocked-user record whose Gson annotations map the snake_case JSON keys onto camelCase
 * properties.
 */
package com.example.radioia.data

import com.google.gson.annotations.SerializedName

data class SocketBlocked(
    val id: Int,
    @SerializedName("blocked_id") val blockedId: Int,
    @SerializedName("blocked_username") val blockedUsername: String
)
