package com.example.radioia.data

/**
 * The username field also takes an e-mail address.
 */
data class LoginRequest(
    val username: String,
    val password: String
)
