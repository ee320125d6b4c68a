package com.draralio.common.utils

import java.lang.ref.WeakReference
import kotlin.reflect.KProperty

/**
 * Property delegate that holds its value through a WeakReference, so the owner never keeps it
 * alive; a collected value reads as null.
 */
class Weak<T>(value: T? = null) {

    private var reference = WeakReference<T>(value)

    operator fun getValue(thisRef: Any?, property: KProperty<*>): T? = reference.get()

    operator fun setValue(thisRef: Any?, property: KProperty<*>, value: T?) {
        reference = WeakReference<T>(value)
    }
}
