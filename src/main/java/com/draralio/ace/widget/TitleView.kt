/*
 * Builds a title bar from code inside a FrameLayout: a centred title with an optional small icon,
 * a back image with a text beside it on the left, and an image and a text in a nested layout on
 * the right. The left and right image and text views all pass themselves to the shared click
 * callback, so one handler can tell them apart by view or id. Every lateinit field is assigned in
 * init, so all are usable once the constructor returns.
 */
package com.draralio.ace.widget

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import org.jetbrains.anko.*
import org.jetbrains.anko.sdk25.coroutines.onClick

class TitleView (context: Context) : FrameLayout(context) {
    lateinit var imageLeft: ImageView
    lateinit var titleImage: ImageView
    lateinit var titleText: TextView
    lateinit var leftText: TextView
    lateinit var rightText: TextView
    lateinit var imageRight: ImageView
    // Receives the clicked child view (left/right image or text)
    var click: ((View) -> Unit)? = null

    init {
        relativeLayout {
            rightPadding = dip(10)
            linearLayout {
                gravity = Gravity.CENTER_VERTICAL
                titleImage = imageView {
                    // Starts GONE so it takes no room in the centred row until setTitleImage shows
                    // it.
                    visibility = View.GONE
                }.lparams(width = dip(15),height = dip(15)){
                    rightMargin = dip(2)
                }
                titleText = textView {
                    gravity = Gravity.CENTER
                    textSize = 17f
                    id = R.id.title_view_title
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    textColor = Color.WHITE
                    typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    // Together with singleLine and END ellipsizing, this caps the title at 15 ems,
                    // so a long title ends in an ellipsis.
                    maxEms = 15
                }.lparams(wrapContent,dip(49))

            }.lparams{
                addRule(RelativeLayout.CENTER_IN_PARENT)
            }
            imageLeft = imageView {
                id = R.id.title_view_leftImage
                padding = dip(4)
                onClick {
                    // The click field is read at tap time, so a callback set after construction
                    // still works; while it is null, taps do nothing.
                    click?.let { it(this@imageView) }
                }
                setImageResource(R.mipmap.back_left_white)
            }.lparams(dip(25), dip(25)) {
                addRule(RelativeLayout.CENTER_VERTICAL)
                leftMargin = dip(11)
            }

            leftText = textView {
                id = R.id.title_view_leftText
                textSize = 14f
                textColor = Color.WHITE
                onClick {
                    click?.let { it(this@textView) }
                }
            }.lparams {
                addRule(RelativeLayout.CENTER_VERTICAL)
                // This rule resolves through the id set on imageLeft above.
                rightOf(imageLeft)
                leftMargin =  dip(8)
            }

            relativeLayout {
                // Neither child of this inner layout has position rules, so both sit at its
                // top-left corner.
                imageRight = imageView {
                    id = R.id.title_view_rightImage
                    padding = dip(5)
                    onClick {
                        click?.let { it(this@imageView) }
                    }
                }.lparams(dip(30), dip(30))
                rightText = textView {
                    horizontalPadding = dip(4)
                    verticalPadding = dip(5)
                    gravity = Gravity.CENTER
                    id = R.id.title_view_rightText
                    textSize = 14f
                    textColorResource = R.color.color_999
                    onClick {
                        click?.let { it(this@textView) }
                    }
                }
            }.lparams {
                addRule(RelativeLayout.CENTER_VERTICAL)
                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
            }
        }
    }

    fun setTitleImage(image:Int){
        titleImage.setImageResource(image)
        // Needed because the icon starts GONE; setting the image alone would not show it.
        titleImage.visibility = View.VISIBLE
    }

}
