/*
 * Shows a bottom-sheet dialog for one product tied to a video, with a share button, a buy button
 * and a close icon. createView builds the layout with the Anko DSL and keeps the views that change
 * later in lateinit fields. show(data, videoID) calls super.show(), saves both arguments and fills
 * those fields from the entity's inner data. jumpToBuy reads the saved data and videoID, sends a
 * purchase-click report, then opens the product in an installed app through a deep link or in
 * WebActivity, depending on the product type. Both buttons dismiss the dialog after acting.
 */
package com.draralio.ace.main.home.video

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.common.WebActivity
import com.draralio.ace.dialog.BottomDialog
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.checkAppExist
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlRound
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import org.jetbrains.anko.*
import org.jetbrains.anko.constraint.layout.*
import org.jetbrains.anko.sdk25.coroutines.onClick

/**
 * clickShare runs when the share button is tapped, just before the dialog closes; when it is null,
 * the button only dismisses the dialog.
 */
class GoodDialog(context: Context, theme: Int = R.style.Dialog_Bottom_transparent, private val clickShare: (() -> Unit)? = null) : BottomDialog(context, theme) {

    /**
     * Set by show and sent as param1 of the purchase report; it stays empty until show runs.
     */
    private var videoID: String = ""
    /**
     * Product wrapper from the last show call; while it or its inner data is null, jumpToBuy only
     * dismisses the dialog.
     */
    private var data: GoodInfoEntity? = null
    /**
     * These views are assigned only inside createView, and show writes to them, so reading them
     * before the layout is built throws UninitializedPropertyAccessException.
     */
    lateinit var imageCover: ImageView
    lateinit var titleText: TextView
    lateinit var typeImage: ImageView
    lateinit var goodShopTitle: TextView
    lateinit var newPrice: TextView
    lateinit var oldPrice: TextView
    override fun createView(context: Context): View {
        // built on the dialog's own context, not the passed one
        return this.context.relativeLayout {
            layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
            backgroundResource = R.drawable.background_white_round3
            verticalLayout {
                leftPadding = dip(15)
                linearLayout {
                    gravity = Gravity.CENTER_VERTICAL
                    // The 1dp padding over a rounded grey background leaves a thin border around
                    // the cover image.
                    imageCover = imageView {
                        id = R.id.videoItem_good_big_image
                        imageResource = R.mipmap.icon_launcher_round
                        padding = dip(1)
                        backgroundResource = R.drawable.background_colore6e6e6_rect_round3
                    }.lparams(width = dip(116), height = dip(116))
                    verticalLayout {
                        titleText = textView {
                            id = R.id.videoItem_good_big_title
                            textSize =  15f
                            textColor = Color.BLACK
                            singleLine = true
                            typeface = Typeface.DEFAULT_BOLD
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams(width = wrapContent,height = wrapContent ){
                            rightMargin = dip(40)
                        }
                        // typeImage and goodShopTitle are both anchored right of the label text,
                        // so they share one spot, and show makes only one of them visible.
                        constraintLayout {
                            id = R.id.videoItem_good_type_container
                            textView {
                                textSize = 11f
                                id = R.id.videoItem_good_type_text
                                textColorResource = R.color.color_666
                                text = "商品来源："
                            }.lparams(width = wrapContent,height = wrapContent){
                                bottomToBottom = R.id.videoItem_good_type_container
                                topToTop = R.id.videoItem_good_type_container
                                leftToLeft = R.id.videoItem_good_type_container
                            }

                            typeImage = imageView {

                            }.lparams(width = dip(18),height = dip(18)){
                                bottomToBottom = R.id.videoItem_good_type_container
                                topToTop = R.id.videoItem_good_type_container
                                leftToRight = R.id.videoItem_good_type_text
                            }

                            // Starts hidden; show reveals it, with typeName as its text, only when
                            // the product has no type icon.
                            goodShopTitle = textView {
                                textSize = 11f
                                visibility = View.GONE
                                textColor = Color.WHITE
                                backgroundResource = R.drawable.background_coloraccent_round3
                            }.lparams(width = wrapContent,height = wrapContent){
                                bottomToBottom = R.id.videoItem_good_type_container
                                topToTop = R.id.videoItem_good_type_container
                                leftToRight = R.id.videoItem_good_type_text
                            }


                        }.lparams(width = wrapContent,height = wrapContent){
                            topMargin = dip(10)
                        }
                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL
                            newPrice = textView {
                                id = R.id.videoItem_good_big_transmit_price
                                textSize = 22f
                                textColorResource = R.color.color_FF8500
                                typeface = Typeface.DEFAULT_BOLD
                            }
                            // Assigning paint.flags replaces every existing flag, so anti-aliasing
                            // is set again alongside strike-through to cross out the original
                            // price.
                            oldPrice = textView {
                                id = R.id.videoItem_good_big_origin_price
                                textSize = 17f
                                textColorResource = R.color.color_cc
                                singleLine = true
                                ellipsize = TextUtils.TruncateAt.END
                                paint.flags = Paint.STRIKE_THRU_TEXT_FLAG or Paint.ANTI_ALIAS_FLAG
                            }.lparams(width = wrapContent,height = wrapContent){
                                leftMargin = dip(12)
                            }
                        }.lparams(width = wrapContent,height = wrapContent){
                            topMargin = dip(25)
                        }
                    }.lparams(width = wrapContent,height = wrapContent){
                        leftMargin = dip(15)
                    }
                }.lparams(width = wrapContent,height = wrapContent){
                    topMargin = dip(30)
                    bottomMargin = dip(25)
                }
                // With weights 1 and 2, the buy button takes two thirds of the row space left
                // after its 15dp margin. For a 345dp row, 330dp remain, giving share 110dp and buy
                // 220dp.
                linearLayout {
                    linearLayout {
                        gravity = Gravity.CENTER
                        backgroundResource = R.drawable.background_coloraccent_rect_round3
                        onClick {shareGood() }
                        imageView {
                            imageResource = R.mipmap.icon_good_share
                        }.lparams(width = dip(18),height = dip(19))
                        textView {
                            text = "分享"
                            textSize = 16f
                            textColorResource = R.color.color_FF8500
                            typeface = Typeface.DEFAULT_BOLD
                        }.lparams(width = wrapContent,height = wrapContent){
                            leftMargin = dip(4)
                        }
                    }.lparams(width = 0,height = dip(45),weight = 1f)
                    linearLayout {
                        backgroundResource = R.drawable.background_coloraccent_round3
                        gravity = Gravity.CENTER
                        onClick {jumpToBuy() }
                        imageView {
                            imageResource = R.mipmap.icon_good_buy
                        }.lparams(width = dip(18),height = dip(19))
                        textView {
                            text = "前往购买"
                            textSize = 16f
                            typeface = Typeface.DEFAULT_BOLD
                            textColorResource = R.color.white
                        }.lparams(width = wrapContent,height = wrapContent){
                            leftMargin = dip(4)
                        }
                    }.lparams(width = 0,height = dip(45),weight = 2f){
                        leftMargin = dip(15)
                    }

                }.lparams(width = matchParent,height = wrapContent){
                    rightMargin = dip(15)
                    bottomMargin = dip(26)
                }
            }.lparams(width = matchParent, height = wrapContent)
            // Added after the content, so the close icon draws on top of it at the top-right
            // corner of the root RelativeLayout.
            imageView {
                imageResource = R.mipmap.icon_cancel
                padding = dip(9)
                onClick { dismiss() }
            }.lparams(width = dip(36),height = dip(36)){
                alignParentRight()
            }
        }
    }

    private fun jumpToBuy() {
        data?.apply {
            // Here this.data is the entity's inner data object, whose fields (link, type, itemID,
            // goodID) the rest of the block reads unqualified.
            this.data?.apply {
                // The report is sent before the type is checked, so it goes out even when the link
                // is later rejected.
                ReportRest.instance.report(EventURL.EVENT_UGC_ACTION, *arrayOf(
                    "referpage" to EventPage.HOME_TAB_PAGE_PLAY_PAGE.value,
                    "action" to ActionID.CLICK_PURCHASE.value,
                    "param1" to videoID,
                    "param2" to goodID
                ))
                when(type){
                    0 ->{//淘宝
                        // Type 0 needs "http" somewhere in link. Otherwise a toast is shown and
                        // return@apply leaves only this inner block, so dismiss below still runs.
                        if (!link.contains("http")){
                            context.toast("很遗憾，链接失效")
                            return@apply
                        }
                        var newUrl = link
                        if (!link.startsWith("http")){
                            val start = link.indexOf("http")
                            var end = link.indexOf(" ", start)
                            if (end < 0) end = link.length
                            newUrl = link.substring(start, end).trim()
                        }
                        // If the app's package is not installed, the extracted URL opens in
                        // WebActivity instead of an external app.
                        if (!context.checkAppExist("com.taobao.taobao")) {
                            context.startActivity<WebActivity>(ArgumentKey.URL.value to newUrl, ArgumentKey.TITLE.value to "淘宝")
                        } else {
                            val url = newUrl.replace("https://", "taobao://")
                            val uri = Uri.parse(url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            // FLAG_ACTIVITY_NEW_TASK lets startActivity work when the dialog's
                            // context is not an Activity.
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }
                    }
                    1 ->{//京东
                        // For type 1, a missing app means link opens in WebActivity. When the app
                        // is present, link is ignored and only itemID is used.
                        if (!context.checkAppExist("com.jingdong.app.mall")) {
                            context.startActivity<WebActivity>(ArgumentKey.URL.value to link, ArgumentKey.TITLE.value to "京东")
                        } else {
                            // The deep link carries itemID as skuId inside a JSON params string;
                            // the other values are fixed literals.
                            val url = "openApp.jdMobile://virtual?params={\"category\":\"jump\",\"des\":\"productDetail\",\"skuId\":\"$itemID\",\"sourceType\":\"JSHOP_SOURCE_TYPE\",\"sourceValue\":\"JSHOP_SOURCE_VALUE\"}"
                            val uri = Uri.parse(url)
                            val intent = Intent(Intent.ACTION_VIEW, uri)
                            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
                            context.startActivity(intent)
                        }
                    }
                    else ->{//web
                        // Any other type value opens link in WebActivity as is, with no check that
                        // it is a valid URL.
                        context.startActivity<WebActivity>(ArgumentKey.URL.value to link, ArgumentKey.TITLE.value to "商品")
                    }
                }


            }
        }
        // Runs on every path, including null data and the early return for a bad link.
        dismiss()
    }

    private fun shareGood() {
        // The dialog closes whether or not a share callback was supplied.
        clickShare?.invoke()
        dismiss()
    }

    /**
     * Must be called after createView has run, because it writes to the lateinit views. Calling it
     * again with another product overwrites the saved data and videoID.
     */
    fun show(data: GoodInfoEntity, videoID: String) {
        super.show()
        this.data = data
        this.videoID = videoID
        data.data?.apply {
            // A resize query string is appended to image before loading, with a corner radius of
            // 3. This assumes image has no query string of its own.
            imageCover.loadUrlRound(image +"?x-oss-process=image/resize,h_250", 3)
            newPrice.text = "¥ $transmitPrice"
            oldPrice.text = "¥ $originPrice"
            // A non-empty typeIcon selects the icon, and an empty one selects the text name. Both
            // views have their visibility set on each branch, so reusing the dialog for a
            // different product leaves no stale view showing.
            if(typeIcon.isNotEmpty()){
                typeImage.loadUrl(typeIcon)
                typeImage.visibility = View.VISIBLE
                goodShopTitle.visibility = View.GONE
            }else{
                typeImage.visibility = View.GONE
                goodShopTitle.visibility = View.VISIBLE
                goodShopTitle.text = typeName
            }
            titleText.text = title
        }
    }
}
