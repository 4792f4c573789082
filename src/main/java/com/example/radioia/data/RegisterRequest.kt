/*
 * Registration payload, where only email, username and password must be given and the remaining
 * fields fall back to their defaults.
 */
package com.example.radioia.data

data class RegisterRequest(
    val email: String,
    val username: String,
    val password: String,
    val musicalTastes: List<String> = emptyList(),
    val gender: String = "outro",
    val securityQuestion: String = "",
    val securityAnswer: String = ""
)
