// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// alert { ... } builds a platform AlertDialog; alert(factory) { ... } uses the builder the factory
// makes (appcompat.v7.Appcompat). show() builds the dialog and shows it.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface

/** Title, message and buttons of an alert; each dialog library builds and shows it in [show]. */
abstract class AlertBuilder<out D : DialogInterface>(val ctx: Context) {
    protected var titleText: CharSequence? = null
    protected var messageText: CharSequence? = null
    protected var positive: Pair<CharSequence, (DialogInterface) -> Unit>? = null
    protected var negative: Pair<CharSequence, (DialogInterface) -> Unit>? = null

    var title: CharSequence
        get() = throw AnkoException("'title' property does not have a getter")
        set(value) { titleText = value }

    var titleResource: Int
        get() = throw AnkoException("'titleResource' property does not have a getter")
        @JvmName("assignTitleResource") set(value) { titleText = ctx.getText(value) }

    var message: CharSequence
        get() = throw AnkoException("'message' property does not have a getter")
        set(value) { messageText = value }

    var messageResource: Int
        get() = throw AnkoException("'messageResource' property does not have a getter")
        @JvmName("assignMessageResource") set(value) { messageText = ctx.getText(value) }

    fun setTitleResource(titleResource: Int) { titleText = ctx.getText(titleResource) }

    fun setMessageResource(messageResource: Int) { messageText = ctx.getText(messageResource) }

    fun positiveButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        positive = buttonText to onClicked
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) =
        positiveButton(ctx.getText(buttonTextResource), onClicked)

    /**
     * Only the resource-id form exists here, unlike Anko, which also has a negativeButton that
     * takes the button text directly.
     */
    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        negative = ctx.getText(buttonTextResource) to onClicked
    }

    abstract fun show(): D
}

interface AlertBuilderFactory<out D : DialogInterface> {
    fun create(ctx: Context): AlertBuilder<D>
}

fun <D : DialogInterface> Context.alert(factory: AlertBuilderFactory<D>, init: AlertBuilder<D>.() -> Unit): AlertBuilder<D> =
    factory.create(this).apply(init)

fun Context.alert(init: AlertBuilder<AlertDialog>.() -> Unit): AlertBuilder<AlertDialog> = AndroidAlertBuilder(this).apply(init)

class AndroidAlertBuilder(ctx: Context) : AlertBuilder<AlertDialog>(ctx) {
    override fun show(): AlertDialog = AlertDialog.Builder(ctx).apply {
        titleText?.let { setTitle(it) }
        messageText?.let { setMessage(it) }
        positive?.let { (text, onClicked) -> setPositiveButton(text) { dialog, _ -> onClicked(dialog) } }
        negative?.let { (text, onClicked) -> setNegativeButton(text) { dialog, _ -> onClicked(dialog) } }
    }.show()
}
