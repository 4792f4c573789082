/*
 * Stops the update download and opens the system screen where the user allows this app to install
 * unknown apps, then asks them to retry.
 */
package com.example.radioia.viewmodel

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings

internal fun RadioViewModel.openUnknownSourcesSettings(context: Context) {
    isDownloadingUpdate = false
    val intent = Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
    intent.data = Uri.parse("package:${context.packageName}")
    // Starting an activity from a non-Activity context requires a new task.
    intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
    toastMessage = "Permita a instalação de apps desconhecidos e clique em Atualizar novamente"
}
