/*
 * Fetches the update APK over HTTP and streams it into a cache file, reporting progress as it
 * goes. It then passes the file on to be installed. Every call into RadioViewModel is switched to
 * the Main dispatcher.
 */
package com.example.radioia.viewmodel

import android.content.Context
import android.os.Build
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Downloads the update package from the radio server into the cache folder that xml/file_paths
 * shares, then hands it to the installer. Runs on the IO dispatcher; view-model state is set on Main.
 */
internal suspend fun downloadAndInstallApkTask(context: Context, viewModel: RadioViewModel) {
    // On API 26+ the user must first allow this app to install packages.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && !context.packageManager.canRequestPackageInstalls()) {
        // Without the permission nothing is downloaded. The user is sent to settings and must
        // start the update again.
        withContext(Dispatchers.Main) { viewModel.openUnknownSourcesSettings(context) }
        return
    }
    try {
        val connection = URL("${viewModel.serverUrl}/api/download-apk").openConnection() as HttpURLConnection
        // Any status other than 200 becomes an IOException, so the catch below reports it the same
        // way as a network failure.
        if (connection.responseCode != HttpURLConnection.HTTP_OK) {
            throw IOException("HTTP ${connection.responseCode}")
        }
        // This is -1 when the server sends no length, and then no progress is reported at all.
        val contentLength = connection.contentLengthLong
        // Every download overwrites the same file in cache/updates, and the folder is created if
        // it is missing.
        val apkFile = File(File(context.cacheDir, "updates").apply { mkdirs() }, "radioia-update.apk")
        var totalBytesRead = 0L
        connection.inputStream.use { input ->
            apkFile.outputStream().use { output ->
                val buffer = ByteArray(8192)
                while (true) {
                    val read = input.read(buffer)
                    if (read < 0) break
                    output.write(buffer, 0, read)
                    totalBytesRead += read
                    if (contentLength > 0) {
                        withContext(Dispatchers.Main) { viewModel.updateDownloadProgress(totalBytesRead, contentLength) }
                    }
                }
            }
        }
        withContext(Dispatchers.Main) { viewModel.finishDownload(context, apkFile) }
    } catch (e: Exception) {
        withContext(Dispatchers.Main) { viewModel.reportDownloadError(e) }
    }
}
