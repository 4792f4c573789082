package com.example.radioia.viewmodel

internal fun RadioViewModel.reportDownloadError(e: Exception) {
    isDownloadingUpdate = false
    // Uses a fallback when localizedMessage is null, for the toast as well.
    updateDownloadError = e.localizedMessage ?: "Erro desconhecido"
    toastMessage = "Erro ao baixar atualização: $updateDownloadError"
}
