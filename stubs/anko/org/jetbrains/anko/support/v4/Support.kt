// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// the support-library Fragment helpers, swipeRefreshLayout, onRefresh and onPageChangeListener.
package org.jetbrains.anko.support.v4

import android.app.Activity
import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.view.ViewPager
import android.support.v4.widget.SwipeRefreshLayout
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import org.jetbrains.anko.AnkoContext
import org.jetbrains.anko.AnkoContextImpl
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.internals.AnkoInternals
import org.jetbrains.anko.wrapContent

/** Builds a detached view tree with the fragment's activity as context. */
inline fun Fragment.UI(init: AnkoContext<Fragment>.() -> Unit): AnkoContext<Fragment> =
    AnkoContextImpl(requireActivity(), this).apply(init)

inline fun <reified T : Activity> Fragment.startActivity(vararg params: Pair<String, Any?>) =
    AnkoInternals.internalStartActivity(requireActivity(), T::class.java, params)

inline fun ViewManager.swipeRefreshLayout(init: SwipeRefreshLayout.() -> Unit = {}): SwipeRefreshLayout =
    ankoView({ SwipeRefreshLayout(it) }, 0, init)

fun SwipeRefreshLayout.onRefresh(l: () -> Unit) = setOnRefreshListener { l() }

fun ViewPager.onPageChangeListener(init: __ViewPager_OnPageChangeListener.() -> Unit) =
    addOnPageChangeListener(__ViewPager_OnPageChangeListener().apply(init))

class __ViewPager_OnPageChangeListener : ViewPager.OnPageChangeListener {
    private var _onPageSelected: ((Int) -> Unit)? = null

    // Scroll progress and scroll state changes are dropped here, while Anko lets handlers be set
    // for onPageScrolled and onPageScrollStateChanged.
    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {}

    override fun onPageSelected(position: Int) {
        _onPageSelected?.invoke(position)
    }

    fun onPageSelected(listener: (position: Int) -> Unit) {
        _onPageSelected = listener
    }

    override fun onPageScrollStateChanged(state: Int) {}
}
