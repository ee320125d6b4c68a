/*
 * Presenter bound to a BaseFragment, taking the fragment's activity at construction as its
 * context.
 */
package com.draralio.ace.base

open class FragmentPresenter(private val fragment: BaseFragment) : BasePresenter(fragment.activity) {

}
