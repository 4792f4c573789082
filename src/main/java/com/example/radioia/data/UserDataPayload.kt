/*
 * Holds one user's friends, blocks, notifications, history, tastes, profile and ban fields, and
 * unread DM count.
 */
package com.example.radioia.data

/**
 * Every property has a default, so a caller may pass only the fields it has.
 */
data class UserDataPayload(
    val friends: List<SocketFriend> = emptyList(),
    val blocked: List<SocketBlocked> = emptyList(),
    val notifications: List<SocketNotification> = emptyList(),
    val history: List<SocketHistory> = emptyList(),
    val musicalTastes: List<String> = emptyList(),
    val gender: String? = "outro",
    val bannedUntil: Long? = null,
    val level: Int? = 1,
    val levelTitle: String? = "Ouvinte Novato",
    val badge: String? = "🎧",
    val requestCount: Int? = 0,
    val isNumberOne: Boolean? = false,
    val unreadDmsCount: Int = 0
)
