/*
 * Holds a listener profile; only id and username are required, and Kotlin defaults fill role,
 * avatar, tastes and level data when omitted.
 */
package com.example.radioia.data

data class User(
    val id: Int,
    val email: String = "",
    val username: String,
    val role: String = "user",
    val avatar: String? = "🎧",
    val bio: String? = "",
    val gender: String? = "outro",
    val musicalTastes: List<String> = emptyList(),
    val level: Int? = 1,
    val levelTitle: String? = "Ouvinte Novato",
    val badge: String? = "🎧",
    val requestCount: Int? = 0,
    val isNumberOne: Boolean? = false
)
