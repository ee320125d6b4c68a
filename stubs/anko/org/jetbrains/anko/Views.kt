// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// the view builders. Each makes its view with the parent's context, applies the block and adds
// the view to the parent (see custom.ankoView).
package org.jetbrains.anko

import android.app.Activity
import android.content.Context
import android.view.TextureView
import android.view.View
import android.view.ViewManager
import android.webkit.WebView
import android.widget.Button
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.SeekBar
import android.widget.Switch
import android.widget.TextView
import android.widget.ToggleButton
import org.jetbrains.anko.custom.ankoView

inline fun ViewManager.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun Context.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)
inline fun Activity.relativeLayout(init: _RelativeLayout.() -> Unit = {}): RelativeLayout = ankoView({ _RelativeLayout(it) }, 0, init)

inline fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView({ _LinearLayout(it) }, 0, init)
inline fun Context.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView({ _LinearLayout(it) }, 0, init)

/** A LinearLayout with vertical orientation. */
inline fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)
inline fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)
inline fun Activity.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView({ _LinearLayout(it).apply { orientation = LinearLayout.VERTICAL } }, 0, init)

inline fun ViewManager.frameLayout(init: _FrameLayout.() -> Unit = {}): FrameLayout = ankoView({ _FrameLayout(it) }, 0, init)
inline fun Context.frameLayout(init: _FrameLayout.() -> Unit = {}): FrameLayout = ankoView({ _FrameLayout(it) }, 0, init)
inline fun Activity.frameLayout(init: _FrameLayout.() -> Unit = {}): FrameLayout = ankoView({ _FrameLayout(it) }, 0, init)

inline fun ViewManager.scrollView(init: _ScrollView.() -> Unit = {}): ScrollView = ankoView({ _ScrollView(it) }, 0, init)
inline fun Activity.scrollView(init: _ScrollView.() -> Unit = {}): ScrollView = ankoView({ _ScrollView(it) }, 0, init)
inline fun ViewManager.horizontalScrollView(init: _HorizontalScrollView.() -> Unit = {}): HorizontalScrollView =
    ankoView({ _HorizontalScrollView(it) }, 0, init)

inline fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView({ View(it) }, 0, init)

inline fun ViewManager.textView(init: TextView.() -> Unit = {}): TextView = ankoView({ TextView(it) }, 0, init)
/**
 * Sets the text before running init, while Anko runs init first and sets the text last. So here a
 * setText inside init overrides the argument, where in Anko the argument wins.
 */
inline fun ViewManager.textView(text: CharSequence?, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it) }, 0) { setText(text); init() }
inline fun ViewManager.textView(text: Int, init: TextView.() -> Unit = {}): TextView =
    ankoView({ TextView(it) }, 0) { setText(text); init() }

inline fun ViewManager.button(init: Button.() -> Unit = {}): Button = ankoView({ Button(it) }, 0, init)
/**
 * The same order applies here: the button text is set before init, and Anko sets it after.
 */
inline fun ViewManager.button(text: CharSequence?, init: Button.() -> Unit = {}): Button =
    ankoView({ Button(it) }, 0) { setText(text); init() }
inline fun ViewManager.button(text: Int, init: Button.() -> Unit = {}): Button =
    ankoView({ Button(it) }, 0) { setText(text); init() }
inline fun ViewManager.editText(init: EditText.() -> Unit = {}): EditText = ankoView({ EditText(it) }, 0, init)

inline fun ViewManager.imageView(init: ImageView.() -> Unit = {}): ImageView = ankoView({ ImageView(it) }, 0, init)
/**
 * The image resource is set before init here, while Anko sets it after init, so there it overrides
 * an image set inside init.
 */
inline fun ViewManager.imageView(imageResource: Int, init: ImageView.() -> Unit = {}): ImageView =
    ankoView({ ImageView(it) }, 0) { setImageResource(imageResource); init() }

inline fun ViewManager.progressBar(theme: Int = 0, init: ProgressBar.() -> Unit = {}): ProgressBar =
    ankoView({ ProgressBar(it) }, theme, init)
inline fun ViewManager.themedProgressBar(theme: Int, init: ProgressBar.() -> Unit = {}): ProgressBar =
    ankoView({ ProgressBar(it) }, theme, init)
inline fun ViewManager.seekBar(init: SeekBar.() -> Unit = {}): SeekBar = ankoView({ SeekBar(it) }, 0, init)
inline fun ViewManager.themedSwitch(theme: Int, init: Switch.() -> Unit = {}): Switch = ankoView({ Switch(it) }, theme, init)
inline fun ViewManager.toggleButton(init: ToggleButton.() -> Unit = {}): ToggleButton = ankoView({ ToggleButton(it) }, 0, init)
inline fun ViewManager.textureView(init: TextureView.() -> Unit = {}): TextureView = ankoView({ TextureView(it) }, 0, init)
inline fun ViewManager.webView(init: WebView.() -> Unit = {}): WebView = ankoView({ WebView(it) }, 0, init)
