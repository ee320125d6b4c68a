/*
 * Recycles views: getView returns a pooled view or builds one with create, and reBackView returns
 * views for reuse, both under the pool's lock.
 */
package com.draralio.ace.comment

import android.content.Context
import android.view.View
import java.util.LinkedList

class ViewPool<T : View>(private val create: (Context) -> T) {
    private val views = LinkedList<T>()

    fun getView(context: Context): T = synchronized(this) {
        return@synchronized if (views.isEmpty()) {
            create(context)
        } else {
            views.removeFirst()
        }
    }

    fun reBackView(view: T) = synchronized(this) {
        views.addLast(view)
    }
}
