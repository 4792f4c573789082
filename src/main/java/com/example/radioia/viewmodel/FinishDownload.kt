/*
 * Ends an update download by clearing the busy flag, filling progress, saving the server version,
 * then starting installation.
 */
package com.example.radioia.viewmodel

import android.content.Context
import java.io.File

internal fun RadioViewModel.finishDownload(context: Context, apkFile: File) {
    isDownloadingUpdate = false
    updateDownloadProgress = 1f
    prefs.edit().putString("last_installed_version", latestServerVersion).apply()
    triggerInstall(context, apkFile)
}
