/*
 * An IOException carrying a non-success HTTP status code and its reason message.
 */
package dev.zt64.compose.pdf.remote

import java.io.IOException

class HttpException(code: Int, message: String) : IOException() {
    /**
     * Joins code and text, so 404 and "Not Found" give "404: Not Found".
     */
    override val message: String = "$code: $message"
}
