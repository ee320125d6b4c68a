/*
 * Runtime-retained annotation for classes or files naming a presenter class, defaulting to
 * BasePresenter.
 */
package com.draralio.ace.annotation

import com.draralio.ace.base.BasePresenter
import kotlin.reflect.KClass

@Target(
    AnnotationTarget.CLASS,
    AnnotationTarget.FILE
)
@Retention(AnnotationRetention.RUNTIME)
annotation class PresenterType(val clazz: KClass<*> = BasePresenter::class)
