package com.example.radioia.data

/**
 * One direct message, as sent in dm_message and dm_history.
 */
data class DirectMessage(
    val senderId: Int,
    val receiverId: Int,
    val message: String?
)
