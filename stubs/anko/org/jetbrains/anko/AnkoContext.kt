// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// AnkoContext (a holder for one built view), AnkoComponent and Context.UI.
package org.jetbrains.anko

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

class AnkoException(message: String) : RuntimeException(message)

interface AnkoComponent<in T> {
    fun createView(ui: AnkoContext<T>): View
}

/** A ViewManager that takes exactly one view (the built layout) and hands it back as [view]. */
interface AnkoContext<out T> : ViewManager {
    val ctx: Context
    val owner: T
    val view: View

    override fun updateViewLayout(view: View, params: ViewGroup.LayoutParams) =
        throw UnsupportedOperationException()

    override fun removeView(view: View) = throw UnsupportedOperationException()

    companion object {
        fun create(ctx: Context): AnkoContext<Context> = AnkoContextImpl(ctx, ctx)
    }
}

open class AnkoContextImpl<T>(override val ctx: Context, override val owner: T) : AnkoContext<T> {
    private var myView: View? = null

    override val view: View
        get() = myView ?: throw IllegalStateException("No view was built in this AnkoContext")

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        if (view == null) return
        check(myView == null) { "This AnkoContext already holds a view" }
        myView = view
        if (params != null) view.layoutParams = params
    }
}

/** Builds a detached view tree with this context; the result is in the returned context's view. */
inline fun Context.UI(init: AnkoContext<Context>.() -> Unit): AnkoContext<Context> =
    AnkoContextImpl(this, this).apply(init)
