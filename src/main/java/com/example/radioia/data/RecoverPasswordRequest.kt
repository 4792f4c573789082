/*
 * Carries the email, security answer and new password for recovering a password.
 */
package com.example.radioia.data

data class RecoverPasswordRequest(
    val email: String,
    val securityAnswer: String,
    val newPassword: String
)
