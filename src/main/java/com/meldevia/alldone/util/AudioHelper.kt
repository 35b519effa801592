/*
 * Copies everything from an input stream into a file in 4 KB chunks, closing both the stream and
 * the file when done, even on failure.
 */
package com.meldevia.alldone.util

import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

object AudioHelper {
    @Throws(IOException::class)
    fun writeInputToFile(inputStream: InputStream, outputFile: File) {
        inputStream.use { input ->
            FileOutputStream(outputFile).use { output ->
                val buffer = ByteArray(4 * 1024)
                while (true) {
                    val byteCount = input.read(buffer)
                    // read returns a negative value at end of stream; only byteCount bytes are
                    // written because the last chunk may be short, e.g. 10000 bytes arrive as
                    // 4096, 4096 and 1808.
                    if (byteCount < 0) break
                    output.write(buffer, 0, byteCount)
                }
                output.flush()
            }
        }
    }
}
