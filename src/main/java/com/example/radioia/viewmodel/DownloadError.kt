package com.example.radioia.viewmodel

internal fun RadioViewModel.reportDownloadError(e: Exception) {
    isDownloadingUpdate = false
    // Uses a fallback when localizedMessage is null; the toast template would print "null"
    // instead.
    updateDownloadError = e.localizedMessage ?: "Erro desconhecido"
    toastMessage = "Erro ao baixar atualização: ${e.message}"
}
