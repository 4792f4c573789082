/*
 * Pairs a requester name with an integer count.
 */
package com.example.radioia.data

data class RequesterStat(val name: String, val count: Int)
