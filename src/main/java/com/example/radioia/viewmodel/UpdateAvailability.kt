package com.example.radioia.viewmodel

internal fun RadioViewModel.applyUpdateAvailability(isNewer: Boolean, forceUpdate: Boolean) {
    updateAvailable = isNewer
    // A forced update applies only when the server version is newer.
    updateRequired = forceUpdate && isNewer
}
