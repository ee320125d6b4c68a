/*
 * Builds the report screen: a title bar, a list of report reasons and a completion button. All
 * user actions are forwarded to ReportPresenter. Title clicks and the button go through clickView.
 * Each reason row goes through clickItem with its text, a selected flag and its row id. Each row
 * keeps its own check-mark state locally in its image visibility. Loading is delegated to the
 * presenter's initData.
 */
package com.draralio.ace.report

import android.view.View
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.sdk25.coroutines.onClick

class ReportActivity : BaseActivity() {
    /**
     * A property named title would generate a getTitle() that clashes with Activity.getTitle(), so
     * the getter is given a different JVM name.
     */
    @get:JvmName("getTitle_2")
    lateinit var title: TitleView

    /**
     * Created on first access, which happens in initData or on the first click.
     */
    internal val presenter: ReportPresenter by lazy { ReportPresenter(this) }

    override fun initData() {
        presenter.initData()
    }

    /**
     * Parallel arrays: contents[i] is shown in the row whose view id is ids[i]. Both hold 8
     * entries and must keep the same order and length, or rows get the wrong ids.
     */
    internal val contents = arrayOf("低俗", "标题夸张", "内容质量差", "含有广告", "播放问题", "政治敏感", "抄袭", "其他问题")
    internal val ids = arrayOf(R.id.report_vulgar, R.id.report_exaggeration, R.id.report_rubbish, R.id.report_advertising, R.id.report_cannot_play, R.id.report_politically_sensitive, R.id.report_copy, R.id.report_other)

    override fun createView() {
        verticalLayout {
            title = ankoView({ TitleView(it) }, theme = 0) {
                id = R.id.title
                titleText.textResource = R.string.user_report

                click = {
                    presenter.clickView(it)
                }
            }.lparams(width = wrapContent) {
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            verticalLayout {
                backgroundColorResource = R.color.color_D8_transparent

                // One row is added per reason, and the index is used to look up both its label and
                // its id.
                contents.forEachIndexed { index, _ ->
                    relativeLayout {
                        horizontalPadding = dip(15)
                        verticalPadding = dip(17)
                        id = ids[index]

                        textView {
                            textColorResource = R.color.white_transparent7
                            text = contents[index]
                            textSize = 15f
                        }

                        // The check mark starts hidden, and the click handler captures it to
                        // toggle it.
                        val checkImage = imageView {
                            visibility = View.GONE
                            imageResource = R.mipmap.icon_ok_gray
                        }.lparams {
                            width = dip(20)
                            height = dip(20)
                            alignParentRight()
                        }

                        onClick {
                            // Every row except the last toggles. For example, clicking the first
                            // row twice sends true then false and shows then hides the check. The
                            // last row never shows a check and always reports false.
                            if (index != contents.lastIndex) {
                                if (checkImage.visibility == View.GONE) {
                                    presenter.clickItem(contents[index],true, ids[index])
                                    checkImage.visibility = View.VISIBLE
                                } else {
                                    presenter.clickItem(contents[index], false, ids[index])
                                    checkImage.visibility = View.GONE
                                }
                            } else {
                                presenter.clickItem(contents[index], false, ids[index])
                            }
                        }
                    }
                }

            }

            button {
                textResource = R.string.complete
                textSize = 15f
                id = R.id.report_complete
                backgroundColorResource = R.color.color_D8_transparent
                // The button passes itself, with id report_complete, to the same handler used for
                // title clicks.
                onClick {
                    presenter.clickView(this@button)
                }
                textColorResource = R.color.white_transparent7
            }.lparams(width = matchParent) {
                height = dip(55)
                topMargin = dip(10)
            }
        }
    }
}
