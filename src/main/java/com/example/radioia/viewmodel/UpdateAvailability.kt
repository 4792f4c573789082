/*
 * Sets update flags; a forced update is required only when newer.
 */
package com.example.radioia.viewmodel

internal fun RadioViewModel.applyUpdateAvailability(isNewer: Boolean, forceUpdate: Boolean) {
    isUpdateAvailable = isNewer
    isUpdateRequired = forceUpdate && isNewer
}
