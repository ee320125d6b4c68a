/*
 * Encodes three solid 64×48 frames (red, green, blue) into a temporary GIF on GifMaker's worker
 * thread and waits for its result callback. It then decodes the file with the JDK's ImageIO GIF
 * reader and checks the frame count and each frame's colour in order.
 */
package com.draralio.gifMaker

import android.graphics.Bitmap
import android.graphics.Color
import java.io.File
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GifMakerTest {
    @Test
    fun gifReadsBackWithItsFrames() {
        val colors = listOf(Color.RED, Color.GREEN, Color.BLUE)
        val frames = colors.map { Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(it) } }
        val file = File.createTempFile("cover", ".gif")
        val done = CountDownLatch(1)
        var ok = false
        GifMaker(100).makeGifInThread(frames, file.absolutePath) { ok = it; done.countDown() }
        // await returns false when 10 seconds pass first, so a hung encoder fails the test instead
        // of blocking it. ok must also be true, meaning the callback reported success.
        assertTrue(done.await(10, TimeUnit.SECONDS) && ok)

        val reader = ImageIO.getImageReadersByFormatName("gif").next()
        reader.input = ImageIO.createImageInputStream(file)
        assertEquals(3, reader.getNumImages(true))
        // Both sides are masked with 0xFFFFFF so alpha is ignored and only RGB is compared; pixel
        // (10, 10) lies inside every 64×48 frame.
        colors.forEachIndexed { i, color ->
            assertEquals(color and 0xFFFFFF, reader.read(i).getRGB(10, 10) and 0xFFFFFF)
        }
    }
}
