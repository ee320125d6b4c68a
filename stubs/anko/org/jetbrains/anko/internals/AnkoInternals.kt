// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// the helpers the DSL and the intent functions share.
package org.jetbrains.anko.internals

import android.app.Activity
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoException
import java.io.Serializable

object AnkoInternals {

    fun addView(manager: ViewManager, view: View) {
        when (manager) {
            is ViewGroup -> manager.addView(view)
            is AnkoContext<*> -> manager.addView(view, null)
            else -> throw AnkoException("$manager is not a ViewGroup nor an AnkoContext")
        }
    }

    /** A plain Context has no parent to take the view: it stays unparented for the caller to place. */
    @Suppress("UNUSED_PARAMETER")
    fun addView(ctx: Context, view: View) = Unit

    /** At the top of an Activity the built view becomes its content view. */
    fun addView(activity: Activity, view: View) = activity.setContentView(view)

    fun getContext(manager: ViewManager): Context = when (manager) {
        is ViewGroup -> manager.context
        is AnkoContext<*> -> manager.ctx
        else -> throw AnkoException("$manager is not a ViewGroup nor an AnkoContext")
    }

    /** Theme 0 keeps the context as it is; any other style wraps it for the new view only. */
    fun wrapContextIfNeeded(ctx: Context, theme: Int): Context =
        if (theme == 0) ctx else ContextThemeWrapper(ctx, theme)

    fun internalStartActivity(ctx: Context, activity: Class<out Activity>, params: Array<out Pair<String, Any?>>) =
        ctx.startActivity(createIntent(ctx, activity, params))

    fun internalStartActivityForResult(act: Activity, activity: Class<out Activity>, requestCode: Int,
                                       params: Array<out Pair<String, Any?>>) =
        act.startActivityForResult(createIntent(act, activity, params), requestCode)

    fun internalStartService(ctx: Context, service: Class<out Service>, params: Array<out Pair<String, Any?>>): ComponentName? =
        ctx.startService(createIntent(ctx, service, params))

    fun createIntent(ctx: Context, clazz: Class<*>, params: Array<out Pair<String, Any?>>): Intent {
        val intent = Intent(ctx, clazz)
        if (params.isNotEmpty()) fillIntentArguments(intent, params)
        return intent
    }

    /**
     * Puts each pair into the extras. Strings, boxed numbers and booleans, arrays and lists are
     * Serializable; the extras keep the value object itself, so the typed getters (getIntExtra,
     * getStringArrayExtra, ...) read them back.
     */
    fun fillIntentArguments(intent: Intent, params: Array<out Pair<String, Any?>>) {
        for ((key, value) in params) {
            when (value) {
                null -> intent.putExtra(key, null as Serializable?)
                is CharSequence -> intent.putExtra(key, value)
                is Bundle -> intent.putExtra(key, value)
                is Parcelable -> intent.putExtra(key, value)
                is Serializable -> intent.putExtra(key, value)
                else -> throw AnkoException("Intent extra $key has an unsupported type ${value.javaClass.name}")
            }
        }
    }
}
