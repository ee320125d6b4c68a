/*
 * Builds the adolescent-mode introduction screen in code with Anko's constraint layout DSL: a back
 * title bar, a centered icon, a heading and three bulleted explanation paragraphs stacked top to
 * bottom, plus a bottom button that opens AdolescentSetActivity. Each paragraph is constrained
 * below the previous view's id, so those ids form the vertical chain. Events that arrive through
 * BaseActivity's message hook go to a lazily created presenter, which closes this screen once
 * setup reports that it has finished.
 */
package com.draralio.ace.adolescent

import android.graphics.Color
import android.graphics.Typeface
import android.support.constraint.ConstraintLayout.LayoutParams.PARENT_ID
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ImageSpan

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage

import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.constraint.layout.constraintLayout
import org.jetbrains.anko.constraint.layout.matchConstraint
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.wrapContent

class AdolescentIntroductionActivity : BaseActivity() {

    /**
     * Created on first access, which in this class is the first forwarded event.
     */
    private val presenter by lazy { AdolescentIntroductionPresenter(this) }

    override fun createView() {
        constraintLayout {
            // Theme argument 0 applies no extra theme, and the click handler reacts only to the
            // left image, so clicks elsewhere on the title do nothing.
            ankoView({ TitleView(it) }, 0) {
                imageLeft.imageResource = R.mipmap.icon_back_black
                click = { if (it.id == R.id.title_view_leftImage) onBackPressed() }
            }.lparams(matchParent, dip(40)){
                topToTop = PARENT_ID
                topMargin = dip(10)
            }
            imageView {
                id = R.id.adolescent_introduction_image
                imageResource = R.mipmap.icon_san
            }.lparams(dip(108), dip(108)){
                leftToLeft = PARENT_ID
                topToTop = PARENT_ID
                rightToRight = PARENT_ID
                topMargin = dip(100)
            }
            textView {
                id = R.id.adolescent_introduction_text1
                textSize = 22f
                text = "青少年模式"
                textColorResource = R.color.color_black
                typeface = Typeface.DEFAULT_BOLD
            }.lparams(wrapContent, wrapContent){
                // Anchors the heading under the icon by the icon's id, and the paragraphs below
                // chain the same way, so renaming or removing an id breaks the stack.
                topToBottom = R.id.adolescent_introduction_image
                topMargin = dip(10)
                leftToLeft = PARENT_ID
                rightToRight = PARENT_ID
            }
            textView {
                id = R.id.adolescent_introduction_text2
                textSize = 14f
                textColorResource = R.color.color_999
                // The first leading space is replaced by a bullet icon
                val imgSpan = ImageSpan(context, R.drawable.icon_color3b98fc_circle, ImageSpan.ALIGN_BASELINE)
                val span = SpannableString("  在青少年模式中，我们精选了一批教育类、知识类内容呈现在首页，每日晚22点至次日凌晨6时期间无法使用软件。")
                // The span runs from index 0 to 1, so only the first of the two leading spaces
                // becomes the icon, and the second stays as a gap before the text. Without the
                // leading spaces, the icon would cover the first character.
                span.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = span
            }.lparams(matchConstraint, wrapContent){
                topToBottom = R.id.adolescent_introduction_text1
                topMargin = dip(22)
                leftToLeft = PARENT_ID
                rightToRight = PARENT_ID
                leftMargin = dip(25)
                rightMargin = dip(25)
            }
            textView {
                id = R.id.adolescent_introduction_text3
                textSize = 14f
                textColorResource = R.color.color_999
                // Uses the same bullet technique as the paragraph above.
                val imgSpan = ImageSpan(context, R.drawable.icon_color3b98fc_circle, ImageSpan.ALIGN_BASELINE)
                val span = SpannableString("  在青少年模式中，将自动为你开启时间锁，时间锁默认设置为40分钟；单日使用时长超过出发时间，需输入密码才能继续使用。")
                span.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = span
            }.lparams(matchConstraint, wrapContent){
                topToBottom = R.id.adolescent_introduction_text2
                topMargin = dip(22)
                leftToLeft = PARENT_ID
                rightToRight = PARENT_ID
                leftMargin = dip(25)
                rightMargin = dip(25)
            }
            textView {
                id = R.id.adolescent_introduction_text4
                textSize = 14f
                textColorResource = R.color.color_999
                val imgSpan = ImageSpan(context, R.drawable.icon_color3b98fc_circle, ImageSpan.ALIGN_BASELINE)
                val span = SpannableString("  开启青少年模式，需要先设置功能独立密码，如需重制密码，请前往“我的”-“设置”。")
                span.setSpan(imgSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE)
                text = span
            }.lparams(matchConstraint, wrapContent){
                topToBottom = R.id.adolescent_introduction_text3
                topMargin = dip(22)
                leftToLeft = PARENT_ID
                rightToRight = PARENT_ID
                leftMargin = dip(25)
                rightMargin = dip(25)
            }
            button {
                id = R.id.adolescent_dialog_know
                backgroundResource = R.drawable.background_color1096f4_round8
                text = "开启青少年模式"
                textSize = 15f
                // Passes the extra style = 0 to AdolescentSetActivity, and this screen stays on
                // the stack until the finish event arrives.
                setOnClickListener { startActivity<AdolescentSetActivity>("style" to 0) }
                textColor = Color.WHITE
                typeface = Typeface.DEFAULT_BOLD
            }.lparams(matchParent, dip(45)) {
                leftToLeft = PARENT_ID
                rightToRight = PARENT_ID
                bottomToBottom = PARENT_ID
                leftMargin = dip(25)
                rightMargin = dip(25)
                bottomMargin = dip(34)
            }
        }
    }

    /**
     * Every event is handed on unfiltered, and the presenter decides which ones to react to.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }
}
