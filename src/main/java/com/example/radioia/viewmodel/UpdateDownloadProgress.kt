/*
 * Stores progress as a fraction of content length, e.g. 512/1024 = 0.5.
 */
package com.example.radioia.viewmodel

internal fun RadioViewModel.updateDownloadProgress(totalBytesRead: Long, contentLength: Long) {
    updateDownloadProgress = totalBytesRead.toFloat() / contentLength
}
