package com.example.radioia.data

/**
 * One public chat line, as sent in chat_msg and chat_history.
 */
data class ChatMessage(
    val username: String?,
    val message: String?
)
