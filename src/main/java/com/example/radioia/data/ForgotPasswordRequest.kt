package com.example.radioia.data

/**
 * Asks for a reset code for the account with this e-mail (or username).
 */
data class ForgotPasswordRequest(
    val email: String
)
