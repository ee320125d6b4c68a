/*
 * Builds the free-text report screen in code with Anko and passes title and button clicks to a
 * lazily created OtherReportPresenter. title and editText are lateinit and are assigned only while
 * createView builds the layout, so presenter code that reads them works only after createView has
 * run. A vertical container stacks a title bar, a 200-character text box and a complete button. A
 * centred image and a caption are placed below that container through RelativeLayout rules.
 */
package com.draralio.ace.report.other

import android.graphics.Color
import android.text.InputFilter
import android.view.Gravity
import android.widget.EditText
import android.widget.RelativeLayout

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

class OtherReportActivity: BaseActivity() {
    private val presenter by lazy { OtherReportPresenter(this) }
    /**
     * The JVM getter is renamed so this property does not clash with Activity's own getTitle()
     * accessor.
     */
    @get:JvmName("getTitle_2")
    lateinit var title: TitleView
    lateinit var editText: EditText

    override fun initData() {
        presenter.initData()
    }

    override fun createView() {
        relativeLayout {
            verticalLayout {
                id = R.id.container
                // Right gravity pushes children narrower than the container, such as the 81dp-wide
                // complete button, to its right edge.
                gravity = Gravity.RIGHT

                // theme 0 tells Anko not to wrap the TitleView's context in an extra theme.
                title = ankoView({ TitleView(it) }, theme = 0) {
                    id = R.id.title
                    titleText.textResource = R.string.user_report
                    // Title clicks use the same presenter entry point as the complete button.
                    click = {
                        presenter.clickView(it)
                    }
                }.lparams {
                    topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                }

                editText = editText {
                    horizontalPadding = dip(10)
                    verticalPadding = dip(5)
                    textColor = Color.WHITE
                    hintTextColor = Color.WHITE
                    hint = "请说明具体问题，我们将尽快处理"
                    // Alpha fades the whole view, so the white text and hint are dimmed along with
                    // the background.
                    alpha = 0.7f
                    textSize = 14f
                    gravity = Gravity.START
                    backgroundResource = R.drawable.background_colord8_tra_round3
                    // Assigning the array replaces any filters already on the EditText, so input
                    // stops at 200 characters.
                    filters = arrayOf<InputFilter>(InputFilter.LengthFilter(200))
                }.lparams(matchParent, dip(120)) {
                    leftMargin = dip(6)
                    rightMargin = dip(6)
                }

                button {
                    id = R.id.report_other_complete
                    textResource = R.string.complete
                    backgroundResource = R.drawable.background_coloraccent_round3
                    textColor = Color.WHITE
                    textSize = 14f
                    // Zero padding keeps the label from being squeezed or clipped inside the fixed
                    // 81 by 30 dp button.
                    setPadding(0, 0, 0, 0)
                    onClick {
                        // this@button passes the Button itself, so the presenter receives the
                        // report_other_complete id.
                        presenter.clickView(this@button)
                    }
                }.lparams(dip(81), dip(30)) {
                    rightMargin = dip(6)
                    topMargin = dip(10)
                }
            }

            imageView {
                id = R.id.report_code_image
                setImageResource(R.mipmap.image_code)
            }.lparams(dip(181), dip(181)) {
                addRule(RelativeLayout.CENTER_HORIZONTAL)
                // This rule only works because the vertical layout was given R.id.container above.
                // The caption below in turn anchors to report_code_image.
                addRule(RelativeLayout.BELOW, R.id.container)
                topMargin = dip(40)
            }

            textView {
                textSize = 17f
                textColor = Color.WHITE
                text = "“高手”微信公众号二维码"
                gravity = Gravity.CENTER
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(10)
                addRule(RelativeLayout.BELOW, R.id.report_code_image)
            }
        }
    }
}
