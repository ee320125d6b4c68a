/*
 * A bottom sheet whose view is built in createView: a poster preview, five share columns and a
 * cancel button. Setting image loads the poster into imageSmall, so image may only be set after
 * createView has run. Tapping the preview builds imageDialog lazily on first use, shows it and
 * loads the same path into imageBig. clickShareItem maps the column index to a platform, closes
 * the sheet and shares image together with the text fields of shareInfo.
 */
package com.draralio.ace.challenge

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import com.lib.sharelib.ShareUtil
import com.draralio.ace.R
import com.draralio.ace.dialog.BottomDialog
import com.draralio.common.entity.ShareInfoEntity
import com.draralio.net.loadUrl
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.button
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Bottom sheet with the challenge poster saved by ChallengePresenter.saveShare. The poster is shared
 * as an image to the platform picked (columns 0 to 4); tapping it opens it full screen
 * (ImageDialogCreator), where it can be saved to the album.
 */
class ChallengeShareDialog(context: Context, theme: Int = R.style.Dialog_Bottom) : BottomDialog(context, theme) {

    var challengeID = ""
    /**
     * Supplies title, desc and url for the share. When it is null, all three are passed as null.
     */
    var shareInfo: ShareInfoEntity? = null
    /**
     * This class never assigns it. It must be set before the preview is tapped, because the tap
     * handler loads into it right after showing imageDialog.
     */
    lateinit var imageBig: ImageView
    private lateinit var imageSmall: ImageView
    /**
     * Created on the first tap of the preview, or on the first dismissImage call if that comes
     * earlier.
     */
    private val imageDialog by lazy { ImageDialogCreator(context, this).invoke() }

    /**
     * Path of the saved poster; setting it shows the poster in the sheet.
     */
    var image = ""
        set(value) {
            // imageSmall is lateinit, so setting image before createView throws
            // UninitializedPropertyAccessException.
            field = value
            // cacheAble = false is passed, so each new path is loaded again rather than taken from
            // a cache.
            imageSmall.loadUrl(value, cacheAble = false)
        }

    override fun createView(context: Context): View {
        return context.verticalLayout {
            backgroundColorResource = R.color.color_302F44
            imageSmall = imageView {
                scaleType = ImageView.ScaleType.FIT_CENTER
                onClick {
                    imageDialog.show()
                    // The large view is loaded after show, so it reads the image value current at
                    // the time of the tap.
                    imageBig.loadUrl(image, cacheAble = false)
                }
            }.lparams(matchParent, dip(240)) {
                topMargin = dip(15)
            }
            textView(R.string.share_to) {
                textSize = 13f
                textColor = Color.WHITE
                gravity = Gravity.CENTER_HORIZONTAL
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(10)
                bottomMargin = dip(10)
            }
            linearLayout {
                horizontalPadding = dip(30)
                // The icons and names arrays must stay in the same order and length as the when in
                // clickShareItem. Index 4, or any higher index, maps to WEIBO.
                val icons = arrayOf(R.mipmap.share_icon_circle_wechat_circle, R.mipmap.share_icon_circle_wechat,
                        R.mipmap.share_icon_circle_qq, R.mipmap.share_icon_circle_qqzone, R.mipmap.share_icon_circle_weibo)
                val names = arrayOf(R.string.weiChat_circle, R.string.weiChat, R.string.qq, R.string.qqzone, R.string.weibo)
                icons.forEachIndexed { index, icon ->
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        onClick { clickShareItem(index) }
                        imageView {
                            imageResource = icon
                        }.lparams(dip(47), dip(47))
                        textView(names[index]) {
                            textSize = 12f
                            textColor = Color.WHITE
                        }.lparams {
                            topMargin = dip(5)
                        }
                    }.lparams(0, wrapContent, 1f)
                }
            }
            button(R.string.cancel_text) {
                textSize = 16f
                textColor = Color.WHITE
                background = null
                onClick { dismiss() }
            }.lparams(matchParent, dip(45)) {
                topMargin = dip(15)
            }
        }
    }

    private fun clickShareItem(position: Int) {
        // The sheet closes before the platform is chosen and shared, whatever the share's outcome.
        dismiss()
        val platform = when (position) {
            0 -> ShareUtil.YLPlateForm.WEIXIN_CIRCLE
            1 -> ShareUtil.YLPlateForm.WEIXIN
            2 -> ShareUtil.YLPlateForm.TENCENT
            3 -> ShareUtil.YLPlateForm.QZONE
            else -> ShareUtil.YLPlateForm.WEIBO
        }
        val entity = ShareUtil.ShareEntity().apply {
            imgPath = image
            title = shareInfo?.title
            desc = shareInfo?.desc
            shareUrl = shareInfo?.url
        }
        // The listener receives this dialog and the platform picked.
        ShareUtil.instance.shareImage(entity, platform, ShareItemListener(this, platform))
    }

    fun dismissImage() {
        imageDialog.dismiss()
    }
}
