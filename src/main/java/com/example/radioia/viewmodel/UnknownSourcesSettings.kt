package com.example.radioia.viewmodel

internal fun RadioViewModel.openUnknownSourcesSettings(context: android.content.Context) {
    isDownloadingUpdate = false
    val intent = android.content.Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES)
    // The package URI opens this app's own install-permission page; NEW_TASK lets a non-activity
    // context start it.
    intent.data = android.net.Uri.parse("package:${context.packageName}")
    intent.flags = android.content.Intent.FLAG_ACTIVITY_NEW_TASK
    context.startActivity(intent)
    toastMessage = "Permita a instalação de apps desconhecidos e clique em Atualizar novamente"
}
