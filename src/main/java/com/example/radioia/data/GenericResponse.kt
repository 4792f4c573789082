/*
 * Reports success with an optional message or error string.
 */
package com.example.radioia.data

data class GenericResponse(val success: Boolean, val message: String?, val error: String?)
