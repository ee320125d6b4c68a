/*
 * Builds, in code with Anko, a bottom dialog holding a scrollable row of share targets, a second
 * row of report and record actions, and a cancel button. createView sets isCreate and the lateinit
 * container fields, so isShare and hideLink only work once it has run. A tap on a share target
 * goes to the clickItem callback when one was given; otherwise clickShareItem maps the tapped
 * index to a ShareUtil platform and shares the entity stored by setShareData. Taps on the second
 * row go to clickMore as view ids, and cancel sends -1 to clickItem.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import android.graphics.Color
import android.text.SpannableStringBuilder
import android.view.Gravity
import android.view.View
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.Toast
import com.lib.sharelib.ShareUtil
import com.draralio.ace.R
import com.draralio.ace.dialog.BottomDialog
import java.util.regex.Matcher
import java.util.regex.Pattern
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.horizontalScrollView
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.sdk25.coroutines.onClick

class ShareDialog : BottomDialog {
    /**
     * clickItem, when non-null, replaces the built-in sharing entirely and receives the tapped
     * share item's child index (0 to 5) or -1 from cancel. clickMore receives the view id of the
     * tapped action in the second row.
     */
    constructor(
        context: Context,
        theme: Int = R.style.Dialog_Bottom_transparent,
        clickItem: ((Int) -> Unit)? = null,
        clickMore: ((Int) -> Unit)? = null
    ) : super(context, theme) {
        this.clickItem = clickItem
        this.clickMore = clickMore
    }

    /**
     * Set at the start of createView so that isShare can skip its work while the lateinit
     * containers below are still unassigned.
     */
    private var isCreate: Boolean = false
    /**
     * Both callbacks are optional; each click handler below checks for null before invoking.
     */
    private val clickItem: ((Int) -> Unit)?
    private val clickMore: ((Int) -> Unit)?

    var entity: ShareUtil.ShareEntity? = null
    /**
     * These three are assigned only inside createView; reading them earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var shareContainer: HorizontalScrollView
    private lateinit var moreContainer: LinearLayout
    private lateinit var shareLink: LinearLayout

    /**
     * Builds the layout from this.context rather than the parameter, stacking the share row, the
     * action row and the cancel button vertically.
     */
    override fun createView(context: Context): View {
        isCreate = true
        return this.context.verticalLayout {
            backgroundColorResource = R.color.color_302F44
            topPadding = dip(24)
            // The scroll view lets the six 47dp-wide columns, each 20dp apart, overflow the screen
            // width without wrapping.
            shareContainer = horizontalScrollView {
                isHorizontalScrollBarEnabled = false
                linearLayout {
                    horizontalPadding = dip(30)
                    gravity = Gravity.CENTER_HORIZONTAL
                    verticalLayout {
                        // The index is read when the click happens, via indexOfChild on the inner
                        // row, so this first column is 0, then 1 for the next one, up to 5 for the
                        // link column. Reordering the columns changes which platform
                        // clickShareItem picks for each.
                        onClick {
                            if (clickItem == null) {
                                clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))
                            } else {
                                clickItem?.invoke(this@linearLayout.indexOfChild(this@verticalLayout))
                            }
                        }
                        gravity = Gravity.CENTER_HORIZONTAL
                        imageView(R.mipmap.share_icon_circle_wechat_circle).lparams(
                            matchParent,
                            dip(47)
                        )
                        textView {
                            textResource = R.string.weiChat_circle
                            textSize = 12f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(dip(47)) {
                        rightMargin = dip(20)
                    }
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        onClick {
                            if (clickItem == null) {
                                clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))
                            } else {
                                clickItem?.invoke(this@linearLayout.indexOfChild(this@verticalLayout))
                            }
                        }
                        imageView(R.mipmap.share_icon_circle_wechat).lparams(
                            matchParent,
                            dip(47)
                        )
                        textView {
                            textResource = R.string.weiChat
                            textSize = 12f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(dip(47)) {
                        rightMargin = dip(20)
                    }
                    verticalLayout {
                        onClick {
                            if (clickItem == null) {
                                clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))
                            } else {
                                clickItem?.invoke(this@linearLayout.indexOfChild(this@verticalLayout))
                            }
                        }
                        gravity = Gravity.CENTER_HORIZONTAL
                        imageView(R.mipmap.share_icon_circle_qq).lparams(matchParent, dip(47))
                        textView {
                            textResource = R.string.qq
                            textSize = 12f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(dip(47)) {
                        rightMargin = dip(20)
                    }
                    verticalLayout {
                        onClick {
                            if (clickItem == null) {
                                clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))
                            } else {
                                clickItem?.invoke(this@linearLayout.indexOfChild(this@verticalLayout))
                            }
                        }
                        gravity = Gravity.CENTER_HORIZONTAL
                        imageView(R.mipmap.share_icon_circle_qqzone).lparams(
                            matchParent,
                            dip(47)
                        )
                        textView {
                            textResource = R.string.qqzone
                            textSize = 12f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(dip(47)) {
                        rightMargin = dip(20)
                    }
                    verticalLayout {
                        onClick {
                            if (clickItem == null) {
                                clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))
                            } else {
                                clickItem?.invoke(this@linearLayout.indexOfChild(this@verticalLayout))
                            }
                        }
                        gravity = Gravity.CENTER_HORIZONTAL
                        imageView(R.mipmap.share_icon_circle_weibo).lparams(matchParent, dip(47))
                        textView {
                            textResource = R.string.weibo
                            textSize = 12f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(dip(47)) {
                        rightMargin = dip(20)
                    }
                    // As the sixth column this is index 5, which the when in clickShareItem does
                    // not list, so it keeps that method's WEIXIN starting value. It has no right
                    // margin because it is the last column.
                    shareLink = verticalLayout {
                        onClick {
                            if (clickItem == null) {
                                clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))
                            } else {
                                clickItem?.invoke(this@linearLayout.indexOfChild(this@verticalLayout))
                            }
                        }
                        gravity = Gravity.CENTER_HORIZONTAL
                        imageView(R.mipmap.share_icon_link).lparams(matchParent, dip(47))
                        textView {
                            textResource = R.string.share_link
                            textSize = 12f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(dip(47))
                }.lparams(matchParent, wrapContent)
            }.lparams(matchParent, wrapContent)
            // Columns here carry resource ids, and those ids, not positions, are what clickMore
            // receives.
            moreContainer = linearLayout {
                horizontalPadding = dip(30)
                verticalLayout {
                    id = R.id.videoItem_share_report_container
                    onClick {
                        clickMore?.invoke(R.id.videoItem_share_report_container)
                    }
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        id = R.id.videoItem_share_report_image
                        setImageResource(R.mipmap.icon_report)
                    }.lparams(matchParent, dip(47))
                    textView {
                        id = R.id.videoItem_share_report_text
                        textResource = R.string.report
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }
                }.lparams(dip(47)) {
                    rightMargin = dip(20)
                }
                verticalLayout {
                    // Starts hidden, so at first only the report action shows in this row.
                    visibility = View.GONE
                    id = R.id.videoItem_share_record_container
                    onClick {
                        clickMore?.invoke(R.id.videoItem_share_record_container)
                    }
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        id = R.id.videoItem_share_record_image
                        setImageResource(R.mipmap.icon_same_style)
                    }.lparams(matchParent, dip(47))
                    textView {
                        id = R.id.videoItem_share_record_text
                        textResource = R.string.follow_record
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }
                }.lparams(dip(47)) {
                    rightMargin = dip(20)
                }
            }.lparams {
                topMargin = dip(8)
            }
            button {
                textResource = R.string.cancel_text
                textSize = 16f
                textColor = Color.WHITE
                alpha = 0.8f
                backgroundResource = R.drawable.background_white_rect_round3
                // clickItem is told about the cancel with -1 before the dialog closes; with no
                // clickItem the tap only dismisses.
                onClick {
                    clickItem?.invoke(-1)
                    dismiss()
                }
            }.lparams(matchParent, dip(43)) {
                leftMargin = dip(30)
                rightMargin = dip(30)
                bottomMargin = dip(20)
                topMargin = dip(20)
            }
        }
    }

    /**
     * Shows exactly one of the two rows: true shows the share row and hides the action row, false
     * does the reverse. It does nothing before createView has run.
     */
    fun isShare(isShare: Boolean) {
        if (!isCreate) return
        if (isShare) {
            shareContainer.visibility = View.VISIBLE
            moreContainer.visibility = View.GONE
        } else {
            shareContainer.visibility = View.GONE
            moreContainer.visibility = View.VISIBLE
        }
    }

    /**
     * Has no isCreate check, so it relies on createView having already assigned shareLink.
     */
    fun hideLink(isHide: Boolean) {
        if (isHide) {
            shareLink.visibility = View.GONE
        } else {
            shareLink.visibility = View.VISIBLE
        }
    }

    /**
     * Shares entity to the platform chosen by position, then dismisses the dialog in every case,
     * including when entity is null.
     */
    private fun clickShareItem(position: Int) {
        // The local copy lets the null check smart-cast, since the mutable property could be
        // reassigned between the check and its use.
        val entity = entity
        if (entity != null) {
            // Item index in the share row decides the target platform
            var form = ShareUtil.YLPlateForm.WEIXIN
            // Positions 0 to 4 match the column order in createView. Any other value, such as 5
            // from the link column, keeps the WEIXIN starting value.
            when (position) {
                0 -> form = ShareUtil.YLPlateForm.WEIXIN_CIRCLE
                1 -> form = ShareUtil.YLPlateForm.WEIXIN
                2 -> form = ShareUtil.YLPlateForm.TENCENT
                3 -> form = ShareUtil.YLPlateForm.QZONE
                4 -> form = ShareUtil.YLPlateForm.WEIBO
            }
            // Each listener callback except onStart reports the result with a short toast built
            // from the dialog's context.
            ShareUtil.getInstance().share(context, entity, form,
                object : ShareUtil.ShareListener {
                    override fun onStart(platform: ShareUtil.YLPlateForm) {}

                    override fun onComplete(platform: ShareUtil.YLPlateForm) {
                        Toast.makeText(context, "分享成功", Toast.LENGTH_SHORT).show()
                    }

                    override fun onError(
                        platForm: ShareUtil.YLPlateForm,
                        error: ShareUtil.ShareError
                    ) {
                        // The toast is posted through doAsync and uiThread, so it is shown on the
                        // main thread whichever thread reports the error. Error code 200 gets a
                        // fixed message; any other code shows the library's own message.
                        doAsync {
                            uiThread {
                                if (error.getErrorCode() == 200) {
                                    Toast.makeText(context, "分享失败", Toast.LENGTH_SHORT).show()
                                } else {
                                    Toast.makeText(context, error.getErrorMsg(), Toast.LENGTH_SHORT)
                                        .show()
                                }
                            }
                        }
                    }

                    override fun onCancel(platform: ShareUtil.YLPlateForm) {
                        Toast.makeText(context, "取消分享", Toast.LENGTH_SHORT).show()
                    }
                }, 4
            )
        }
        dismiss()
    }

    /**
     * Stores entity and rewrites its title in place, so the caller's object changes too. A null
     * title stays null and an empty title stays empty.
     */
    fun setShareData(entity: ShareUtil.ShareEntity) {
        this.entity = entity
        // Tags like @[a:b] or #[a:b] in the title are reduced to the marker followed by b
        entity.title = entity.title?.run {
            if (isEmpty()) {
                ""
            } else {
                // Group 1 is the marker, group 2 is any run without a colon, and group 3 is any
                // run without a closing bracket. For example, "hi @[12:Tom] and #[5:fun]!" becomes
                // "hi @Tom and #fun!".
                val pattern: Pattern = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]")
                val matcher: Matcher = pattern.matcher(entity.title)
                var lastPos = 0
                val builder = SpannableStringBuilder()
                while (matcher.find()) {
                    // Copies the plain text between the previous match and this one. In the
                    // example this is "hi " (0 to 3) first, then " and " (12 to 17).
                    builder.append(subSequence(lastPos, matcher.start()))
                    // group() is the whole match, so its first character tells which marker to
                    // keep.
                    if (matcher.group().startsWith("@")) builder.append("@") else builder.append("#")
                    // Only the part after the colon survives. In the example the first match gives
                    // "Tom" and lastPos becomes 12.
                    builder.append(matcher.group(3))
                    lastPos = matcher.end()
                }
                // Appends whatever follows the last match, "!" in the example. With no matches at
                // all, lastPos is still 0, so the whole title is copied unchanged.
                if (lastPos < this.length) {
                    builder.append(this.subSequence(lastPos, this.length))
                }
                // The builder only ever receives plain text, so the result is an ordinary String
                // that is assigned back to entity.title.
                builder.toString()
            }
        }
    }
}
