package dev.zt64.compose.pdf.util

import dev.zt64.compose.pdf.remote.Downloader
import java.io.File
import java.net.URL
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Downloads a PDF file from the given URL into a temporary file and passes it to [onComplete].
 *
 * @param url The URL of the PDF file to download.
 * @param onError Callback function to be invoked when an error occurs.
 * @param onComplete Callback function to be invoked when the download is complete.
 */
inline fun CoroutineScope.downloadPdf(
    url: URL,
    crossinline onError: () -> Unit,
    crossinline onComplete: (File) -> Unit
) {
    launch {
        val pdfFile =
            runCatching {
                // File.createTempFile needs a prefix of at least three characters
                val fileName = url.path.split("/").lastOrNull()?.removeSuffix(".pdf")?.takeIf { it.length >= 3 } ?: "PdfFile"
                val cacheFile = File.createTempFile(fileName, ".pdf")
                // A failed download deletes its temporary file.
                runCatching { Downloader.download(url, cacheFile) }.onFailure { cacheFile.delete() }.getOrThrow()
                cacheFile
            }.getOrElse {
                // Cancellation of the scope propagates instead of calling onError.
                if (it is CancellationException) throw it
                it.printStackTrace()
                onError()
                // Skips onComplete, so onError is the only callback after a failed download.
                return@launch
            }

        // An exception from onComplete is reported through onError instead of propagating to the
        // scope.
        runCatching {
            onComplete(pdfFile)
        }.getOrElse {
            it.printStackTrace()
            onError()
        }
    }
}
