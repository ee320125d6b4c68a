package com.draralio.gifMaker

import android.graphics.Bitmap
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

/**
 * Writes bitmaps as an animated GIF89a that loops for ever. Every frame shows for delay
 * milliseconds. Colours are mapped to a fixed 256-colour palette (3 bits red, 3 green, 2 blue).
 */
class GifMaker(private val delay: Int) {

    /**
     * Encodes on a new thread; result gets true once the file is written, false on any failure.
     */
    fun makeGifInThread(source: List<Bitmap>, outputPath: String, result: (Boolean) -> Unit) {
        Thread {
            result(try {
                makeGif(source, outputPath)
                true
            } catch (e: Exception) {
                false
            })
        }.start()
    }

    fun makeGif(source: List<Bitmap>, outputPath: String) {
        if (source.isEmpty()) throw IllegalArgumentException("no frames")
        File(outputPath).parentFile?.mkdirs()
        BufferedOutputStream(FileOutputStream(outputPath)).use { out ->
            val width = source[0].width
            val height = source[0].height
            out.write("GIF89a".toByteArray())
            writeShort(out, width)
            writeShort(out, height)
            // Global colour table of 256 entries, colour resolution 8 bits.
            out.write(0xF7)
            out.write(0)
            out.write(0)
            for (i in 0 until 256) {
                out.write((i shr 5 and 7) * 255 / 7)
                out.write((i shr 2 and 7) * 255 / 7)
                out.write((i and 3) * 255 / 3)
            }
            // NETSCAPE2.0 application extension: loop count 0 means for ever.
            out.write(byteArrayOf(0x21, 0xFF.toByte(), 11))
            out.write("NETSCAPE2.0".toByteArray())
            out.write(byteArrayOf(3, 1, 0, 0, 0))
            for (bitmap in source) {
                writeFrame(out, bitmap)
            }
            out.write(0x3B)
        }
    }

    private fun writeFrame(out: OutputStream, bitmap: Bitmap) {
        val w = bitmap.width
        val h = bitmap.height
        val pixels = IntArray(w * h)
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h)
        val indexed = ByteArray(pixels.size) {
            val c = pixels[it]
            ((c shr 21 and 7 shl 5) or (c shr 13 and 7 shl 2) or (c shr 6 and 3)).toByte()
        }
        // Graphic control extension: delay in hundredths of a second.
        out.write(byteArrayOf(0x21, 0xF9.toByte(), 4, 0))
        writeShort(out, delay / 10)
        out.write(byteArrayOf(0, 0))
        // Image descriptor at 0,0 with no local colour table.
        out.write(0x2C)
        writeShort(out, 0)
        writeShort(out, 0)
        writeShort(out, w)
        writeShort(out, h)
        out.write(0)
        out.write(8)
        LzwWriter(out).encode(indexed)
    }

    private fun writeShort(out: OutputStream, value: Int) {
        out.write(value and 0xFF)
        out.write(value shr 8 and 0xFF)
    }

    /**
     * GIF LZW with a minimum code size of 8: codes grow from 9 to 12 bits, and a clear code
     * restarts the table when it is full. Codes are packed from the low bit up into sub-blocks of
     * at most 255 bytes.
     */
    private class LzwWriter(private val out: OutputStream) {
        private val clearCode = 256
        private val endCode = 257
        private val block = ByteArray(255)
        private var blockSize = 0
        private var bitBuffer = 0
        private var bitCount = 0
        private var codeSize = 9

        fun encode(data: ByteArray) {
            val table = HashMap<Int, Int>()
            var nextCode = endCode + 1
            writeCode(clearCode)
            var prefix = data[0].toInt() and 0xFF
            for (i in 1 until data.size) {
                val k = data[i].toInt() and 0xFF
                val key = prefix shl 8 or k
                val code = table[key]
                if (code != null) {
                    prefix = code
                    continue
                }
                writeCode(prefix)
                if (nextCode < 4096) {
                    table[key] = nextCode++
                    if (nextCode > 1 shl codeSize && codeSize < 12) codeSize++
                } else {
                    writeCode(clearCode)
                    table.clear()
                    nextCode = endCode + 1
                    codeSize = 9
                }
                prefix = k
            }
            writeCode(prefix)
            writeCode(endCode)
            if (bitCount > 0) writeByte(bitBuffer and 0xFF)
            flushBlock()
            out.write(0)
        }

        private fun writeCode(code: Int) {
            bitBuffer = bitBuffer or (code shl bitCount)
            bitCount += codeSize
            while (bitCount >= 8) {
                writeByte(bitBuffer and 0xFF)
                bitBuffer = bitBuffer ushr 8
                bitCount -= 8
            }
        }

        private fun writeByte(b: Int) {
            block[blockSize++] = b.toByte()
            if (blockSize == 255) flushBlock()
        }

        private fun flushBlock() {
            if (blockSize == 0) return
            out.write(blockSize)
            out.write(block, 0, blockSize)
            blockSize = 0
        }
    }
}
