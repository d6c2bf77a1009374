package dev.zt64.compose.pdf.remote

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

object Downloader {
    /**
     * Downloads a file from a given URL to a specified destination file.
     *
     * @param url The URL of the file to download.
     * @param dest The file to save the downloaded data to.
     * @return The length of the downloaded file in bytes.
     * @throws HttpException If the server returns a non-success status code.
     */
    suspend fun download(url: URL, dest: File): Long {
        return withContext(Dispatchers.IO) {
            val httpConnection = url.openConnection() as HttpURLConnection
            httpConnection.addRequestProperty("User-Agent", "compose-pdf (https://compose-pdf.example/)")

            // Reading responseCode sends the request. A non-2xx status throws here, before
            // saveToFile runs, so dest is never created or overwritten on an HTTP error.
            val responseCode = httpConnection.responseCode
            if (responseCode !in 200..299) {
                throw HttpException(responseCode, httpConnection.responseMessage)
            }
            // Closes the connection when dest cannot be written.
            runCatching { saveToFile(httpConnection, dest) }.onFailure { httpConnection.disconnect() }.getOrThrow()
        }
    }

    /**
     * Saves the contents of an HttpURLConnection to a specified destination file.
     *
     * @param conn The HttpURLConnection containing the data to save.
     * @param dest The file to save the data to.
     * @return The number of bytes written to the file.
     * @throws IOException If the file cannot be written to or is a directory.
     */
    private suspend fun saveToFile(conn: HttpURLConnection, dest: File): Long {
        return withContext(Dispatchers.IO) {
            if (dest.exists()) {
                if (!dest.canWrite()) {
                    throw IOException("Cannot write to file: ${dest.absolutePath}")
                }

                if (dest.isDirectory) {
                    throw IOException("Path already exists and is directory: ${dest.absolutePath}")
                }
            }

            // parentFile is null for a bare single-segment relative name such as "a.pdf". A
            // relative name that includes a directory still passes.
            if (dest.parentFile == null) {
                throw IOException("Only absolute paths are supported")
            }

            // The response stream is opened before FileOutputStream, so a failure to open it
            // leaves an existing dest untouched.
            val iStream = conn.inputStream
            // FileOutputStream truncates an existing file. The returned Long is the byte count
            // from copyTo, which uses a 16 KiB buffer.
            FileOutputStream(dest).use { fos ->
                iStream.use { inputStream ->
                    inputStream.copyTo(fos, 16384)
                }
            }
        }
    }
}
