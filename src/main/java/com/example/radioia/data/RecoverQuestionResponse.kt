/*
 * Holds a recovery question or an error message, and either may be null.
 */
package com.example.radioia.data

data class RecoverQuestionResponse(
    val question: String?,
    val error: String?
)
