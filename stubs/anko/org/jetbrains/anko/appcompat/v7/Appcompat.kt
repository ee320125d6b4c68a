// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// alerts shown with the support library's AlertDialog, and the switchCompat builder.
package org.jetbrains.anko.appcompat.v7

import android.content.Context
import android.support.v7.app.AlertDialog
import android.support.v7.widget.SwitchCompat
import android.view.ViewManager
import org.jetbrains.anko.AlertBuilder
import org.jetbrains.anko.AlertBuilderFactory
import org.jetbrains.anko.custom.ankoView

object Appcompat : AlertBuilderFactory<AlertDialog> {
    override fun create(ctx: Context): AlertBuilder<AlertDialog> = AppcompatAlertBuilder(ctx)
}

val appcompat: Appcompat get() = Appcompat

class AppcompatAlertBuilder(ctx: Context) : AlertBuilder<AlertDialog>(ctx) {
    override fun show(): AlertDialog = AlertDialog.Builder(ctx).apply {
        titleText?.let { setTitle(it) }
        messageText?.let { setMessage(it) }
        positive?.let { (text, onClicked) -> setPositiveButton(text) { dialog, _ -> onClicked(dialog) } }
        negative?.let { (text, onClicked) -> setNegativeButton(text) { dialog, _ -> onClicked(dialog) } }
    }.show()
}

inline fun ViewManager.switchCompat(init: SwitchCompat.() -> Unit = {}): SwitchCompat = ankoView({ SwitchCompat(it) }, 0, init)
