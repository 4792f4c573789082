/*
 * Describes a friend entry whose missing fields default to offline, accepted and not incoming.
 */
package com.example.radioia.data

data class Friend(
    val id: Int,
    val username: String,
    val avatar: String? = "🎧",
    val bio: String? = "",
    val status: String = "offline",
    val friendshipStatus: String = "accepted",
    val isIncoming: Boolean = false
)
