/*
 * Friend record whose Gson annotations map the snake_case JSON keys onto camelCase properties.
 */
package com.example.radioia.data

import com.google.gson.annotations.SerializedName

/**
 * The last three fields are nullable, and their defaults apply only when a Kotlin caller omits
 * them, not when null is passed.
 */
data class SocketFriend(
    val id: Int,
    val status: String,
    @SerializedName("requester_id") val requesterId: Int,
    @SerializedName("friend_id") val friendId: Int,
    @SerializedName("friend_username") val friendUsername: String,
    @SerializedName("friend_status") val friendStatus: String? = "offline",
    @SerializedName("friend_avatar") val friendAvatar: String? = "🎧",
    @SerializedName("friend_bio") val friendBio: String? = ""
)
