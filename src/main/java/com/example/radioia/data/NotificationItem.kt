package com.example.radioia.data

import com.google.gson.annotations.SerializedName

/**
 * Sender name parses from "senderName", "sender" or "sender_username". Every field has a default,
 * so Gson builds it through the no-arg constructor and a missing sender stays "Sistema".
 */
data class NotificationItem(
    val id: Int? = 0, val userId: Int? = 0, val senderId: Int? = 0, 
    @SerializedName(value = "senderName", alternate = ["sender", "sender_username"]) 
    val senderName: String = "Sistema", 
    val type: String = "", val message: String = "", val songTitle: String? = null, 
    val isRead: Boolean = false, val createdAt: String? = null
)
