package com.example.radioia.data

/**
 * Asks for the security question of the account with this e-mail (or username).
 */
data class RecoverQuestionRequest(
    val email: String
)
