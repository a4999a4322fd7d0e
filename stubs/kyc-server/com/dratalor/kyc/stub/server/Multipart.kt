// Stand-in for the KYC server, written for tests: NOT the real server. Minimal
// multipart/form-data parser: the boundary comes from the Content-Type header; each part yields
// its name, its filename (null for plain fields) and its raw bytes. Text fields are UTF-8. A file
// part with 0 bytes (the app sends filename "" for a missing image) counts as missing.
package com.dratalor.kyc.stub.server

class Part(val name: String, val filename: String?, val bytes: ByteArray) {
    val text: String get() = String(bytes, Charsets.UTF_8).trim()
    val isFile: Boolean get() = filename != null
}

class Form(val parts: List<Part>) {
    fun text(name: String): String? = parts.firstOrNull { it.name == name && !it.isFile }?.text
        ?: parts.firstOrNull { it.name == name }?.text

    /** Non-empty file part with one of the given names, or null. */
    fun file(vararg names: String): Part? = parts.firstOrNull { it.isFile && it.name in names && it.bytes.isNotEmpty() }

    /** First non-empty file part under any name. */
    fun anyFile(): Part? = parts.firstOrNull { it.isFile && it.bytes.isNotEmpty() }

    companion object {
        private val BOUNDARY = Regex("boundary=(\"([^\"]+)\"|[^;\\s]+)", RegexOption.IGNORE_CASE)
        private val NAME = Regex("(?:^|;)\\s*name=\"([^\"]*)\"", RegexOption.IGNORE_CASE)
        private val FILENAME = Regex("filename=\"([^\"]*)\"", RegexOption.IGNORE_CASE)

        /** Parses a multipart body; returns an empty form when the content type is not multipart. */
        fun parse(contentType: String?, body: ByteArray): Form {
            val m = contentType?.let { BOUNDARY.find(it) } ?: return Form(emptyList())
            val boundary = m.groupValues[2].ifEmpty { m.groupValues[1] }
            val delim = "\r\n--$boundary".toByteArray(Charsets.ISO_8859_1)
            val data = "\r\n".toByteArray() + body
            val parts = ArrayList<Part>()
            var pos = indexOf(data, delim, 0)
            while (pos >= 0) {
                var start = pos + delim.size
                if (start + 1 < data.size && data[start] == '-'.code.toByte() && data[start + 1] == '-'.code.toByte()) break
                while (start < data.size && data[start] != '\n'.code.toByte()) start++ // rest of delimiter line
                start++
                val next = indexOf(data, delim, start)
                if (next < 0) break
                val headerEnd = indexOf(data, "\r\n\r\n".toByteArray(), start)
                if (headerEnd in 0 until next) {
                    val headers = String(data, start, headerEnd - start, Charsets.UTF_8)
                    val disposition = headers.lines().firstOrNull { it.startsWith("content-disposition", true) } ?: ""
                    val name = NAME.find(disposition)?.groupValues?.get(1)
                    val filename = FILENAME.find(disposition)?.groupValues?.get(1)
                    if (name != null) parts += Part(name, filename, data.copyOfRange(headerEnd + 4, next))
                }
                pos = next
            }
            return Form(parts)
        }

        private fun indexOf(data: ByteArray, pat: ByteArray, from: Int): Int {
            outer@ for (i in from..data.size - pat.size) {
                for (j in pat.indices) if (data[i + j] != pat[j]) continue@outer
                return i
            }
            return -1
        }
    }
}
