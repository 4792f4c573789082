package com.example.radioia.data

/**
 * One entry of active_conversations: the partner and the last message exchanged.
 */
data class DMConversation(
    val userId: Int,
    val username: String?,
    val lastMessage: String? = null
) {
    /** The conversation partner's id. */
    fun resolvedUserId(): Int = userId
}
