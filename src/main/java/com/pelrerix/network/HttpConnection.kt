/*
 * Fetches a URL over a plain HttpURLConnection and returns the whole response body as one string,
 * or an empty string when opening or reading fails.
 */
package com.pelrerix.network

import java.io.BufferedReader
import java.io.InputStream
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

class HttpConnection {

    fun readUrl(mUrl: String): String {
        var data = ""
        var urlConnection: HttpURLConnection? = null
        var iStream: InputStream? = null
        try {
            val url = URL(mUrl)
            urlConnection = url.openConnection() as HttpURLConnection
            urlConnection.connect()
            iStream = urlConnection.inputStream
            // readLine drops line terminators, so a body of "a\nb" comes back as "ab".
            val br = BufferedReader(InputStreamReader(iStream))
            val sb = StringBuffer()
            var line: String? = br.readLine()
            while ((line) != null) {
                sb.append(line)
                line = br.readLine()
            }
            data = sb.toString()
            br.close()
        } catch (e: Exception) {
            // a failed read returns "", a failed close keeps the data already read
        } finally {
            if (iStream != null)
                iStream.close()
            // Runs on success and failure alike, so the stream and connection are released even
            // after a read throws.
            urlConnection?.disconnect()
        }
        return data
    }
}
