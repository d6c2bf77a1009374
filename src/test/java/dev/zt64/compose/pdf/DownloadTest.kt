/*
 * Runs Downloader.download and downloadPdf against a local HttpServer, which each test instance
 * builds at construction and which stop() shuts down after each test along with the temp
 * directory. The download tests check the returned byte count, the saved bytes and that a failure
 * leaves no file behind. The downloadPdf tests count callback calls to check that exactly one of
 * onError or onComplete runs, or neither once the scope is cancelled.
 */
package dev.zt64.compose.pdf

import com.sun.net.httpserver.HttpServer
import dev.zt64.compose.pdf.remote.Downloader
import dev.zt64.compose.pdf.remote.HttpException
import dev.zt64.compose.pdf.util.downloadPdf
import java.io.File
import java.io.IOException
import java.net.InetSocketAddress
import java.net.URL
import java.nio.file.Files
import kotlin.test.AfterTest
import kotlin.test.Test
import kotlin.test.assertContentEquals
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import kotlin.test.assertFalse
import kotlin.test.assertNotNull
import kotlin.test.assertNull
import kotlin.test.assertTrue
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield

class DownloadTest {
    // Larger than the 16 KiB copy buffer, so the copy takes several reads.
    private val pdf = "%PDF-1.4\n".toByteArray() + ByteArray(40_000) { it.toByte() }

    // Serves pdf at /docs/report.pdf; any other path gets the server's own 404.
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/docs/report.pdf") { exchange ->
            exchange.sendResponseHeaders(200, pdf.size.toLong())
            exchange.responseBody.use { it.write(pdf) }
        }
        start()
    }
    private val dir = Files.createTempDirectory("download-test").toFile()

    /**
     * The port is read back from the server because it was bound to port 0, which lets the OS pick
     * a free one.
     */
    private fun url(path: String) = URL("http://127.0.0.1:${server.address.port}$path")

    @AfterTest
    fun stop() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        server.stop(0)
        dir.deleteRecursively()
    }

    @Test
    fun `download saves the served bytes and returns their count`() = runBlocking {
        val dest = File(dir, "report.pdf")
        assertEquals(pdf.size.toLong(), Downloader.download(url("/docs/report.pdf"), dest))
        assertContentEquals(pdf, dest.readBytes())
    }

    @Test
    fun `download of a missing file throws HttpException and leaves dest uncreated`() = runBlocking {
        val dest = File(dir, "missing.pdf")
        val error = assertFailsWith<HttpException> { Downloader.download(url("/docs/missing.pdf"), dest) }
        // The expected message is the status code, a colon, and the server's reason phrase.
        assertEquals("404: Not Found", error.message)
        assertFalse(dest.exists())
    }

    @Test
    fun `download rejects a directory and a bare relative name`() = runBlocking {
        assertFailsWith<IOException> { Downloader.download(url("/docs/report.pdf"), dir) }
        // A name with no parent directory, and nanoTime keeps it from matching an existing file in
        // the working directory.
        val bare = File("report-${System.nanoTime()}.pdf")
        assertFailsWith<IOException> { Downloader.download(url("/docs/report.pdf"), bare) }
        assertFalse(bare.exists())
    }

    @Test
    fun `downloadPdf hands a temp pdf named after the URL to onComplete`() {
        var saved: File? = null
        var errors = 0
        // errors counts onError calls, and onComplete stores the file it receives.
        runBlocking { downloadPdf(url("/docs/report.pdf"), { errors++ }, { saved = it }) }
        val file = assertNotNull(saved)
        try {
            // Only the prefix and suffix are checked, so any text between them is allowed.
            assertTrue(file.name.startsWith("report") && file.name.endsWith(".pdf"), file.name)
            assertContentEquals(pdf, file.readBytes())
            assertEquals(0, errors)
        } finally {
            file.delete()
        }
    }

    @Test
    fun `downloadPdf calls onError alone when the download fails`() {
        var saved: File? = null
        var errors = 0
        // The unique name lets the temp-directory check below tell this test's leftovers apart
        // from any other file.
        val name = "gone${System.nanoTime()}"
        runBlocking { downloadPdf(url("/docs/$name.pdf"), { errors++ }, { saved = it }) }
        assertNull(saved)
        assertEquals(1, errors)
        assertTrue(File(System.getProperty("java.io.tmpdir")).list()!!.none { it.startsWith(name) })
    }

    @Test
    fun `downloadPdf calls no callback when its scope is cancelled`() {
        var calls = 0
        runBlocking {
            // Both callbacks bump the same counter, so any call at all fails the test.
            val job = launch { downloadPdf(url("/docs/report.pdf"), { calls++ }, { calls++ }) }
            // Lets the download start before the cancel.
            repeat(2) { yield() }
            job.cancel()
        }
        assertEquals(0, calls)
    }

    @Test
    fun `downloadPdf reports a throwing onComplete through onError`() {
        var saved: File? = null
        var errors = 0
        runBlocking {
            downloadPdf(url("/docs/report.pdf"), { errors++ }) {
                saved = it
                // error() throws IllegalStateException, which the test expects to reach onError
                // exactly once.
                error("onComplete failed")
            }
        }
        // saved is set once onComplete has run, so that file is removed before the assertion.
        saved?.delete()
        assertEquals(1, errors)
    }
}
