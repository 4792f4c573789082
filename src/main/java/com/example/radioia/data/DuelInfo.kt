/*
 * Holds two nullable song strings, so either song may be missing.
 */
package com.example.radioia.data

data class DuelInfo(val song1: String?, val song2: String?)
