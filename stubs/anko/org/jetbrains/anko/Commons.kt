// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// starting activities and services with extras, bundleOf, toast, find, clipboardManager.
package org.jetbrains.anko

import android.app.Activity
import android.app.Service
import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.os.Bundle
import android.view.View
import android.widget.Toast
import org.jetbrains.anko.internals.AnkoInternals

/** Starts activity [T]; each pair becomes an extra of the Intent. */
inline fun <reified T : Activity> Context.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(this, T::class.java, params)

inline fun <reified T : Activity> AnkoContext<*>.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(ctx, T::class.java, params)

inline fun <reified T : Activity> Activity.startActivityForResult(requestCode: Int, vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivityForResult(this, T::class.java, requestCode, params)

inline fun <reified T : Service> Context.startService(vararg params: Pair<String, Any?>): ComponentName? =
    AnkoInternals.internalStartService(this, T::class.java, params)

fun bundleOf(): Bundle = Bundle()

/** Shows a short toast and returns it. */
fun Context.toast(message: CharSequence): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
fun Context.toast(message: Int): Toast = Toast.makeText(this, message, Toast.LENGTH_SHORT).apply { show() }
fun AnkoContext<*>.toast(message: CharSequence): Toast = ctx.toast(message)
fun AnkoContext<*>.toast(message: Int): Toast = ctx.toast(message)

/** The view with this id under this view; throws when there is none. */
inline fun <reified T : View> View.find(id: Int): T = findViewById<View>(id) as T

val Context.clipboardManager: ClipboardManager
    get() = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
