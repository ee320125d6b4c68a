/*
 * Builds a screen with a title bar and an empty container, then places a FollowFragment into that
 * container. The title's left image acts as the back button.
 */
package com.draralio.ace.main.follow

import android.widget.LinearLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.replaceFragment
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MyFollowActivity : BaseActivity() {
    /**
     * One fragment instance per activity, created the first time it is used.
     */
    private val followFragment: FollowFragment by lazy { FollowFragment() }
    override fun createView() {
        verticalLayout {
            ankoView({ TitleView(it) }, 0) {
                titleText.setText(R.string.follow)
                // Only the left image id is handled, so clicks on other title parts do nothing.
                click = {
                    when(it.id) {
                        R.id.title_view_leftImage -> onBackPressed()
                    }
                }

            }.layoutParams = LinearLayout.LayoutParams(wrapContent, wrapContent).apply { topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin)) }

            frameLayout {
                id = R.id.fragment_container

            }
        }

        // Runs after the layout is built, so the container with this id already exists when the
        // fragment is placed into it.
        replaceFragment(followFragment, R.id.fragment_container, followFragment.fragmentTag)

    }
}
