/*
 * Command-line example that downloads one PDF through downloadPdf and prints either the failure or
 * the saved file's path and size.
 */
package dev.zt64.compose.pdf

import dev.zt64.compose.pdf.util.downloadPdf
import java.net.URL
import kotlinx.coroutines.runBlocking

/** Example: downloads the PDF at the URL given as the first argument and prints where it was saved. */
fun main(args: Array<String>) {
    // single() throws unless exactly one argument is given.
    val url = URL(args.single())
    // runBlocking returns only once the download launched inside it has finished.
    runBlocking {
        downloadPdf(
            url,
            onError = { println("Download failed: $url") },
            onComplete = { println("Saved ${it.absolutePath} (${it.length()} bytes)") }
        )
    }
}
