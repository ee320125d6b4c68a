/*
 * Shows a static help screen that explains the similar-feeling feature: a title bar whose left
 * image closes the screen, then a tagline and a definition text, stacked vertically.
 */
package com.draralio.ace.main.message.messageSetting

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView

import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout

class DiscoverHelperActivity : BaseActivity() {

    /**
     * Builds the whole layout in code; the screen keeps no state and has no behaviour beyond the
     * back action.
     */
    override fun createView() {
        verticalLayout {
            // 标题
            ankoView({ TitleView(it) }, 0) {
                titleText.textResource = R.string.same_feeling_helper
                // 左点击事件
                click = {
                    if (it.id == R.id.title_view_leftImage) {
                        // Only the left image reacts; taps on any other part of the title bar are
                        // ignored.
                        onBackPressed()
                    }
                }
            }.lparams {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }
            // Both text blocks share the same 15dp side padding, 14sp size, colour and 0.7 alpha,
            // so a style change has to be made in both.
            textView {
                text = "有同感，不孤单"
                horizontalPadding = dip(15)
                textSize = 14f
                textColorResource = R.color.color_F5
                alpha = 0.7f
            }.lparams {
                topMargin = dip(20)
            }
            // 说明
            textView {
                text =
                        "同感是指:相互浏览、点赞、评论、分享过同一类视频， 双方对某件事情有共同的认知，或有共同的兴趣爱好!"
                textSize = 14f
                horizontalPadding = dip(15)
                textColorResource = R.color.color_F5
                alpha = 0.7f
            }.lparams {
                topMargin = dip(20)
            }
        }
    }
}
