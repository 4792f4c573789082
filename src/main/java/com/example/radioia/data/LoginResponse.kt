/*
 * Reports login success with an optional token, user and error.
 */
package com.example.radioia.data

data class LoginResponse(val success: Boolean, val token: String?, val user: User?, val error: String?)
