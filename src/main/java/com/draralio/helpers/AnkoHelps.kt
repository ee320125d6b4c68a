/*
 * These extension functions on ViewManager let Anko DSL layouts build the project's custom widgets
 * inline. Each one gives Anko's ankoView a factory that constructs the widget from the supplied
 * context and passes theme 0, so the context is used without a theme wrapper. It then runs the
 * caller's init block on the new view, and ankoView adds the view to the receiver and returns it.
 * lineView differs by also applying a background resource after init.
 */
package com.draralio.helpers

import android.view.ViewManager
import com.draralio.widget.AceEditText
import com.draralio.widget.AceExpandTextView
import com.draralio.widget.AceRecycleView
import com.draralio.widget.AceSearchView
import com.draralio.widget.AceTabLayout
import com.draralio.widget.AceViewPager
import com.draralio.widget.CountView
import com.draralio.widget.CycleProgressBar
import com.draralio.widget.FollowLayout
import com.draralio.widget.JellyLayout
import com.draralio.widget.LRCTextView
import com.draralio.widget.LineView
import com.draralio.widget.MultipleProgressBar
import com.draralio.widget.PointView
import com.draralio.widget.R
import com.draralio.widget.RecordProgressBar
import com.draralio.widget.ScheduleView
import org.jetbrains.anko.custom.ankoView

/**
 *  Anko 自定义view 接调
 * */


inline fun ViewManager.aceSearchView(init: AceSearchView.() -> Unit): AceSearchView {
    // The factory lambda receives the Context that ankoView supplies. ankoView runs the init block
    // on the created view before adding it to the parent.
    return ankoView({ AceSearchView(it) }, theme = 0) { init() }
}

inline fun ViewManager.aceTabLayout(init: AceTabLayout.() -> Unit): AceTabLayout {
    return ankoView({ AceTabLayout(it) }, theme = 0) { init() }
}

inline fun ViewManager.aceViewPager(init: AceViewPager.() -> Unit): AceViewPager {
    return ankoView({ AceViewPager(it) }, theme = 0) { init() }
}

inline fun ViewManager.aceRecycleView(init: AceRecycleView.() -> Unit): AceRecycleView {
    return ankoView({ AceRecycleView(it) }, theme = 0) { init() }
}

inline fun ViewManager.aceExpandTextView(init: AceExpandTextView.() -> Unit): AceExpandTextView {
    return ankoView({ AceExpandTextView(it) }, theme = 0) { init() }
}
inline fun ViewManager.jellyLayout(init: JellyLayout.() -> Unit): JellyLayout {
    return ankoView({ JellyLayout(it) }, theme = 0) { init() }
}
/**
 * color is a resource ID passed to setBackgroundResource, not a packed ARGB value; the default
 * comes from the widget module's R.
 */
inline fun ViewManager.lineView(color: Int = R.color.notification_icon_bg_color,init: LineView.() -> Unit): LineView {
    return ankoView({ LineView(it) }, theme = 0) {
        init()
        // This runs after init, so this background replaces any background set inside the init
        // block.
        setBackgroundResource(color)
    }
}
inline fun ViewManager.countView(init: CountView.() -> Unit): CountView {
    return ankoView({ CountView(it) }, theme = 0) { init() }
}
inline fun ViewManager.pointView(init: PointView.() -> Unit): PointView {
    return ankoView({ PointView(it) }, theme = 0) { init() }
}
inline fun ViewManager.followLayout(init: FollowLayout.() -> Unit): FollowLayout{
    return ankoView({ FollowLayout(it) }, theme = 0) { init() }
}
inline fun ViewManager.aceEditText(init: AceEditText.() -> Unit): AceEditText {
    return ankoView({ AceEditText(it) }, theme = 0) { init() }
}

inline fun ViewManager.lrcTextView(init: LRCTextView.() -> Unit): LRCTextView {
    return ankoView({ LRCTextView(it) }, theme = 0) { init() }
}
/**
 * Like the next three, this is expression-bodied and passes theme positionally; the return type is
 * inferred as the widget type from the factory.
 */
inline fun ViewManager.cycleProgressBar(init: CycleProgressBar.() -> Unit) = ankoView({ CycleProgressBar(it) }, 0) { init() }

inline fun ViewManager.recordProgressBar(init: RecordProgressBar.() -> Unit) = ankoView({ RecordProgressBar(it) }, 0) { init() }

inline fun ViewManager.multipleProgressBar(init: MultipleProgressBar.() -> Unit) = ankoView({ MultipleProgressBar(it) }, 0) { init() }

inline fun ViewManager.scheduleView(init: ScheduleView.() -> Unit)= ankoView({ ScheduleView(it) }, 0) { init() }
