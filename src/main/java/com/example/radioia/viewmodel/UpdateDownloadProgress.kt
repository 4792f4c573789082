package com.example.radioia.viewmodel

import kotlin.jvm.internal.Ref

internal fun RadioViewModel.updateDownloadProgress(totalBytesRead: Ref.LongRef, contentLength: Long) {
    // E.g. 512 of 2048 bytes gives 0.25; a zero length yields Infinity or NaN.
    updateDownloadProgress = totalBytesRead.element.toFloat() / contentLength
}
