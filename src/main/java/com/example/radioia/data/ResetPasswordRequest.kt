/*
 * Carries an email, a code and a new password for a password reset.
 */
package com.example.radioia.data

data class ResetPasswordRequest(
    val email: String,
    val code: String,
    val newPassword: String
)
