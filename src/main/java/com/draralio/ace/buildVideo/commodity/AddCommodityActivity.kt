/*
 * Builds the screen for adding a commodity from a shop link. It has a URL field with a fetch
 * button, a preview card that starts hidden (image, title, source icon, current price and
 * struck-through old price), a confirm button, and a title-editing bar pinned to the bottom.
 * createView builds the layout with the Anko DSL and stores the views in lateinit fields. Each
 * click is passed to AddCommodityPresenter, which is built lazily around this activity. initData
 * hands the intent to the presenter and adds a layout listener that tracks the soft keyboard and
 * lifts the title bar above it, which relies on createView having assigned commeditText first.
 */
package com.draralio.ace.buildVideo.commodity

import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.common.AppConfig
import com.draralio.common.utils.EmojiInputFilter

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.editText
import org.jetbrains.anko.hintResource
import org.jetbrains.anko.hintTextColor
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.toast
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener

class AddCommodityActivity : BaseActivity() {

    /**
     * Built on first access, which in this class is the initData call, so one presenter serves the
     * activity's lifetime.
     */
    private val presenter by lazy { AddCommodityPresenter(this) }

    /**
     * These views are assigned inside createView; reading any of them earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var goodContainer: LinearLayout
    lateinit var goodImage: ImageView
    lateinit var typeImage: ImageView
    lateinit var oldPrice: TextView
    lateinit var nowPrice: TextView
    lateinit var urlEdit: EditText
    lateinit var goodTitle: TextView

    /**
     * Rewritten on every layout pass: true once the covered height reaches dip(80), false below
     * that.
     */
    var softShow: Boolean = false

    lateinit var commeditText: EditText
    lateinit var editOK: ImageView
    /**
     * Nullable, and the listener touches it only through safe calls, so layout passes before
     * createView assigns it leave it alone.
     */
    var editContainer: View? = null

    /**
     * Baseline covered height while no keyboard is shown, taken from the first nonzero value under
     * dip(80) and never changed afterwards; it stays 0 until such a pass happens.
     */
    private var min: Int = 0
    /**
     * Offset computed on the previous layout pass, compared with the new one to tell whether the
     * bar has just dropped back down.
     */
    var lastY: Float = 0f

    override fun initData() {
        presenter.initData(intent)

        window.decorView?.apply {
            // Fires on every global layout of the window, not only on keyboard changes, so each
            // pass recomputes all state from the current frame.
            viewTreeObserver?.addOnGlobalLayoutListener {
                val rect = Rect()
                getWindowVisibleDisplayFrame(rect)
                // Height covered by the soft keyboard (plus any fixed insets)
                val coveredHeight = rootView.height - (rect.bottom - rect.top)
                if (coveredHeight < dip(80)) {
                    softShow = false
                    // A zero reading is skipped so a frame without insets cannot fix the baseline
                    // at 0, and later small readings never overwrite the first one.
                    if (min == 0 && coveredHeight != 0) {
                        min = coveredHeight
                    }
                } else {
                    softShow = true
                }
                // Lift the bar by the keyboard height minus the baseline inset. For example, with
                // a 2000px root, a 100px baseline and a visible frame of 1100px, coveredHeight is
                // 900 and translationY is -800. With the keyboard hidden, coveredHeight equals
                // min, so the offset is 0.
                editContainer?.translationY = -coveredHeight.toFloat() + min
                // An offset above -10 means the bar is at or near rest, so the keyboard is down. A
                // null container falls back to -10, which fails the test and goes to the else
                // branch.
                if ((editContainer?.translationY ?: -10f) > -10f) {
                    // Hides the bar only when the offset has risen since the last pass, as when
                    // lastY was -800 and the new offset is 0 after the keyboard closes.
                    if (lastY < -coveredHeight.toFloat() + min) {
                        editContainer?.visibility = View.GONE
                    }
                } else if (commeditText.hasFocus()) {
                    editContainer?.visibility = View.VISIBLE
                }
                lastY = -coveredHeight.toFloat() + min
            }
        }
    }

    override fun createView() {
        relativeLayout {
            verticalLayout {
                // The click lambda gets the tapped view, and only the left image id leads to a
                // back press.
                ankoView({ TitleView(it) }, theme = 0) {
                    titleText.textResource = R.string.releaseVideo
                    click = { view ->
                        if (view.id == R.id.title_view_leftImage) {
                            onBackPressed()
                        }
                    }
                }.lparams {
                    topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                }
                relativeLayout {
                    // The id lets urlEdit be placed to its left through the LEFT_OF rule.
                    button {
                        id = R.id.commodity_obtain_info
                        textSize = 17f
                        textColor = Color.WHITE
                        textResource = R.string.obtain_commodity_info
                        backgroundColorResource = R.color.color_FF8500
                        onClick {
                            presenter.obtainInfo()
                        }
                    }.lparams(width = dip(88), height = matchParent) {
                        addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                    }
                    // Takes whatever width the 88dp button leaves in the 54dp row.
                    urlEdit = editText {
                        padding = dip(15)
                        backgroundResource = R.drawable.background_colord8_tra_round3
                        gravity = Gravity.CENTER_VERTICAL
                        singleLine = true
                        textSize = 14f
                        textColor = Color.WHITE
                        hintTextColor = ContextCompat.getColor(context, R.color.color_999)
                        hintResource = R.string.obtain_commodity_edit_hint
                    }.lparams(width = matchParent, height = matchParent) {
                        addRule(RelativeLayout.LEFT_OF, R.id.commodity_obtain_info)
                    }
                }.lparams(width = matchParent, height = dip(54)) {
                    topMargin = dip(18)
                }
                linearLayout {
                    textView {
                        textSize = 12f
                        textColorResource = R.color.colorAccent
                        text = "注："
                    }.lparams {
                        leftMargin = dip(15)
                    }
                    textView {
                        textSize = 12f
                        textColor = Color.WHITE
                        text = "当前只支持淘宝和京东链接"
                    }.lparams {
                        leftMargin = dip(1)
                    }
                }.lparams {
                    topMargin = dip(10)
                }
                // Starts hidden and shares its rounded background with the URL field.
                goodContainer = linearLayout {
                    padding = dip(15)
                    gravity = Gravity.CENTER_VERTICAL
                    visibility = View.GONE
                    backgroundResource = R.drawable.background_colord8_tra_round3

                    goodImage = imageView {
                        id = R.id.commodity_image
                    }.lparams(width = dip(115), height = dip(115))
                    verticalLayout {
                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL
                            goodTitle = textView {
                                textColor = Color.WHITE
                                textSize = 17f
                                singleLine = true
                                // The 184dp covers the horizontal space the row's other parts
                                // take: 15dp padding on each side, the 115dp image, the 14dp
                                // margin and the 22dp edit icon with its margin, 181dp in all.
                                maxWidth = AppConfig.screenWidth - dip(184)
                                ellipsize = TextUtils.TruncateAt.END
                            }.lparams(width = wrapContent, height = wrapContent)
                            imageView {
                                imageResource = R.mipmap.icon_edit_good_title
                                padding = dip(1)
                                onClick {
                                    presenter.inputTitle()
                                }
                            }.lparams(width = dip(18), height = dip(18)) {
                                leftMargin = dip(4)
                            }
                        }.lparams(width = wrapContent, height = wrapContent)
                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL
                            textView {
                                textColor = Color.WHITE
                                textSize = 14f
                                text = "商品来源："
                            }
                            // No image is set here, so the icon stays empty until something
                            // assigns a drawable to typeImage.
                            typeImage = imageView {
                            }.lparams(width = dip(16), height = dip(16)) {
                                leftMargin = dip(2)
                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            topMargin = dip(7)
                        }
                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL
                            nowPrice = textView {
                                textColorResource = R.color.color_FF8500
                                textSize = 16f
                            }.lparams(width = wrapContent, height = wrapContent)
                            oldPrice = textView {
                                textColor = Color.WHITE
                                textSize = 14f
                                // Setting flags replaces the paint's existing flags, so
                                // anti-aliasing is turned back on together with the
                                // strike-through.
                                paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                            }.lparams(width = wrapContent, height = wrapContent) {
                                leftMargin = dip(14)
                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            topMargin = dip(21)
                        }
                    }.lparams {
                        leftMargin = dip(14)
                    }
                }.lparams(width = matchParent, height = wrapContent) {
                    topMargin = dip(31)
                }
            }
            // Pinned 65dp above the bottom, separately from the vertical layout above it.
            button {
                text = "确定添加"
                textSize = 16f
                textColor = Color.WHITE
                backgroundResource = R.drawable.background_coloraccent_round3
                onClick {
                    presenter.addCommodity()
                }
            }.lparams(width = matchParent, height = dip(45)) {
                leftMargin = dip(15)
                rightMargin = dip(15)
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
                bottomMargin = dip(65)
            }
            // Pinned to the bottom and hidden. The layout listener moves it with translationY and
            // switches its visibility.
            editContainer = relativeLayout {
                visibility = View.GONE
                commeditText = editText {
                    // Starting unfocused keeps the listener's hasFocus check false, so the bar
                    // does not appear until the user focuses this field.
                    clearFocus()
                    horizontalPadding = dip(5)
                    backgroundColor = Color.WHITE
                    textColor = Color.BLACK
                    hint = "请输入商品名"
                    textSize = 17f
                    // Assigning filters replaces any default input filters, leaving only the emoji
                    // filter, which shows a toast when it rejects input.
                    filters = arrayOf(EmojiInputFilter { toast("标题不能包含表情符") })
                    hintTextColor = Color.GRAY
                    textChangedListener {
                        afterTextChanged {
                            // Limit the commodity name to 100 characters
                            val length = commeditText.text.toString().length
                            if (length > 100) {
                                // Cutting the text calls afterTextChanged again, but the length is
                                // then exactly 100 and nothing more happens. Pasting text that
                                // makes 120 characters drops the last 20.
                                commeditText.text.delete(100, length)
                                presenter.showToast("商品名最多100个字")
                            }
                        }
                    }
                }.lparams(width = matchParent, height = matchParent) {
                    // The 60dp margin matches the confirm icon's width, so the two do not overlap.
                    rightMargin = dip(60)
                }
                editOK = imageView {
                    backgroundResource = R.drawable.background_coloraccent
                    horizontalPadding = dip(17)
                    verticalPadding = dip(14)
                    imageResource = R.mipmap.icon_add_commodity_ok
                    onClick {
                        val text = commeditText.text
                        // Leading and trailing whitespace is trimmed before the title reaches the
                        // presenter.
                        presenter.inputTitleOK(text.trim().toString())
                    }
                }.lparams(width = dip(60), height = matchParent) {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }.lparams(width = matchParent, height = dip(45)) {
                addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
        }
    }

}
