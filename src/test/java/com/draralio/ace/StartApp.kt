/*
 * Starts the app through its launcher intent against the stub server, follows into MainActivity
 * and accepts the privacy dialog, recording each stage. show() prints the visible texts of the
 * activity's windows and saves a PNG of them. The shots counter numbers the files so they sort in
 * the order taken.
 */
package com.draralio.ace

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Rect
import android.widget.TextView
import com.draralio.ace.main.MainActivity
import com.draralio.stubserver.StubServer
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test (its name matches none of Surefire's patterns): starts the app as Android does, against the
 * local server, and shows what a user sees.  mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 * Prints each screen reached and its texts, and writes target/screens/<n>-<screen>.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class StartApp {
    @get:Rule val app = AppRule()
    private var shots = 0

    @Test
    fun start() {
        println("== server ${StubServer.baseUrl}, application ${app.app.javaClass.name}")
        val launcher = app.app.packageManager.getLaunchIntentForPackage(app.app.packageName)!!
        show(app.open(launcher).get())
        // The launcher activity starts MainActivity on its own, so follow() is called only once
        // that start is queued.
        await { shadowOf(app.app).peekNextStartedActivity() != null }
        val main = app.follow() as MainActivity
        pass(2_000)
        show(main, "(privacy dialog shown)")
        click("同意")
        pass(2_000)
        show(main, "(privacy accepted)")
    }

    private fun show(activity: Activity, state: String = "") {
        val name = activity.javaClass.simpleName
        println("== ${activity.javaClass.name} $state")
        val shown = windows().filter { it.activity === activity }
        // Only texts a user could see are printed: shown, not blank and with some part on screen.
        shown.flatMap { it.all().toList() }.filterIsInstance<TextView>()
                .filter { it.isShown && it.text.isNotBlank() && it.getGlobalVisibleRect(Rect()) }.forEach { println("   \"${it.text}\"") }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        // The root is drawn first, then the other windows in reverse of windows() order, each
        // centred on the root. Every window after the root first covers what is drawn so far with
        // black at alpha 128.
        val canvas = Canvas(bitmap)
        (listOf(root) + shown.reversed().filter { it !== root }).forEach { w ->
            if (w !== root) canvas.drawColor(Color.argb(128, 0, 0, 0))
            canvas.save()
            canvas.translate((root.width - w.width) / 2f, (root.height - w.height) / 2f)
            w.draw(canvas)
            canvas.restore()
        }
        // ++shots numbers the files 1, 2, 3 in call order; mkdirs creates target/screens on the
        // first shot.
        val file = File("target/screens/${++shots}-$name.png").apply { parentFile.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("   screenshot ${file.absolutePath}")
    }
}
