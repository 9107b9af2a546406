/*
 * Stores city map files in an app-private offline_maps folder and downloads them from the server,
 * resuming partial files. The storageDir getter recreates the folder on every access, so
 * localFile, delete and download need no setup call. download streams in 64 KiB chunks, reports
 * progress as a fraction and stops early once isPaused returns true.
 */
package ru.ralvotor.courier

import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.Request

object OfflineMaps {

    val storageDir: File
        get() = File(App.getContext().filesDir, "offline_maps").also { it.mkdirs() }

    fun localFile(filename: String): File? {
        val f = File(storageDir, filename)
        return if (f.exists()) f else null
    }

    fun delete(filename: String) {
        File(storageDir, filename).delete()
    }

    suspend fun download(
        filename: String,
        cityNameEn: String,
        isPaused: () -> Boolean = { false },
        onProgress: (Double) -> Unit,
    ): Boolean = withContext(Dispatchers.IO) {
        val file = File(storageDir, filename)
        // Bytes left by an earlier paused or interrupted call set the resume offset; e.g. 3 MB on
        // disk requests bytes=3145728-.
        val resumeFrom = if (file.exists()) file.length() else 0L

        val requestBuilder = Request.Builder()
            .url("https://api.courier.example/api/v1/maps/download/" + cityNameEn)
        ApiService.token?.let { requestBuilder.header("Authorization", "Bearer $it") }
        // Resume a partial download from the bytes already on disk
        if (resumeFrom > 0) requestBuilder.header("Range", "bytes=$resumeFrom-")
        val request = requestBuilder.build()

        ApiService.client.newCall(request).execute().use { response ->
            // 416: requested range is past the end, the file is already complete
            if (response.code == 416) {
                onProgress(1.0)
                return@withContext true
            }
            if (!response.isSuccessful) {
                throw ApiException(response.code, "Download failed")
            }
            val body = response.body ?: throw ApiException(response.code, "Empty body")
            // A 200 reply carries the whole file, so the stream truncates it and counting restarts
            // at zero; only 206 keeps existing bytes.
            val append = response.code == 206
            var bytesDownloaded = if (append) resumeFrom.toDouble() else 0.0
            val contentLength = body.contentLength()
            // e.g. 3 MB resumed plus a 7 MB body gives 10 MB, so the first report is 0.3.
            val totalBytes = bytesDownloaded + contentLength

            FileOutputStream(file, append).use { out ->
                val stream = body.byteStream()
                val buffer = ByteArray(65_536)
                if (totalBytes > 0) onProgress(bytesDownloaded / totalBytes)
                while (true) {
                    // Returning false here leaves the partial file on disk for the next resume.
                    if (isPaused()) return@withContext false
                    val read = stream.read(buffer)
                    if (read == -1) break
                    out.write(buffer, 0, read)
                    bytesDownloaded += read
                    if (totalBytes > 0) onProgress(bytesDownloaded / totalBytes)
                }
            }
            !isPaused()
        }
    }
}
