/*
 * Holds a target user id and its direct messages, empty by default.
 */
package com.example.radioia.data

data class DmHistoryPayload(val targetUserId: Int, val messages: List<DirectMessage> = emptyList())
