/*
 * Builds a bottom-sheet share dialog and renders a share poster image to a file. createView builds
 * two choices side by side: an image style with a miniature poster preview, and a link style with
 * avatar and nickname. It also builds a row of share targets and a cancel button, and every click
 * is passed to the MinePresenter. initShareInfo fills both previews from a UserEntity and, when a
 * jump URL is present, calls saveImage. saveImage builds a full-size poster off screen and waits
 * for Glide to load the cover or avatar bitmap before calling saveView, which draws the view into
 * a bitmap and writes it on a background thread, setting imagePath only after a successful write.
 */
package com.draralio.ace.main.mine

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Color
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CircleCrop
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.SimpleTarget
import com.bumptech.glide.request.transition.Transition
import com.draralio.ace.R
import com.draralio.ace.dialog.BottomDialog
import com.draralio.common.AppConfig
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.e
import com.draralio.common.utils.userPath
import com.draralio.net.MD5Util
import com.draralio.net.loadUrl
import com.draralio.net.loadUrlCircle
import com.draralio.widget.LineView
import java.io.File
import java.io.FileOutputStream
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.jetbrains.anko.above
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.alignTop
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.button
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageBitmap
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.uiThread
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * The theme defaults to the transparent bottom-dialog style, so callers usually pass only context
 * and presenter; every click handler in the layout calls into presenter rather than acting
 * locally.
 */
class SharePageDialog(context: Context, theme: Int = R.style.Dialog_Bottom_transparent,private val presenter: MinePresenter) : BottomDialog(context, theme) {

    /**
     * The two option containers whose backgrounds changeType swaps between a dark highlight and
     * transparent to mark the current choice.
     */
    private lateinit var linkShareContainer: RelativeLayout
    private lateinit var imageShareContainer: RelativeLayout
    /**
     * Check icons paired with the two options; changeType always sets one to the chosen image and
     * the other to the unchosen image.
     */
    private lateinit var linkChooseIcon: ImageView
    private lateinit var imageChooseIcon: ImageView
    private lateinit var linkNickName: TextView
    private lateinit var linkAvatar: ImageView

    private lateinit var imageSignature: TextView
    private lateinit var imageNickName: TextView
    /**
     * Assigned only inside saveImage, so it is uninitialized until the first saveImage call, and
     * each call replaces it with the view of a new off-screen poster.
     */
    internal lateinit var imageCoverShare: ImageView
    private lateinit var imagePlayShare: ImageView
    private lateinit var imagePlay: ImageView
    private lateinit var imageAccount: TextView
    /**
     * QR image inside the small in-dialog preview; initShareInfo fills it from shareInfo.url, not
     * from the jump URL used for the saved poster.
     */
    internal lateinit var imageCode: ImageView
    /**
     * Like imagePlayShare and imageCodeShare, rebound on every saveImage call to the newest
     * off-screen poster, so reading these before the first call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var imageCoverContainer: RelativeLayout
    /**
     * Absolute path of the last poster written by saveView. It is reset to null at the start of
     * saveImage and set again only after the file is written, so null means no poster is ready
     * yet.
     */
    var imagePath: String? = null
    private lateinit var imageCover: ImageView
    /**
     * Refers to the miniature preview inside the dialog; saveImage declares a local of the same
     * name for its off-screen poster, which shadows this field there.
     */
    private lateinit var imageBitmapView: RelativeLayout
    private lateinit var imageCodeShare: ImageView


    /**
     * Builds the whole dialog tree with Anko DSL and stores the views that later methods update
     * into the lateinit fields, so initShareInfo and changeType must not run before this has
     * executed.
     */
    override fun createView(context: Context): View {
        return context.verticalLayout {
            backgroundColorResource = R.color.color_302F44
            topPadding = dip(8)
            textView(R.string.choose_share_type){
                textSize = 16f
                textColor = Color.WHITE
                gravity = Gravity.CENTER_HORIZONTAL
            }.lparams(matchParent, wrapContent)
            linearLayout {
                backgroundResource = R.drawable.background_gray_round2
                // Left option, the image share style; it starts highlighted with the dark
                // background and the chosen icon, matching changeType(0).
                imageShareContainer = relativeLayout {
                    backgroundColorResource = R.color.black_transparent
                    // Type 0 is the image style and type 1 the link style, the same values
                    // changeType distinguishes.
                    onClick { presenter.chooseType(0)  }
                    textView(R.string.image_type) {
                        id = R.id.mine_dialog_share_image_title
                        textColor = Color.WHITE
                        textSize = 12f
                    }.lparams {
                        topMargin = dip(17)
                        centerHorizontally()
                    }
                    // A 64 by 114 dp miniature of the poster that saveImage renders at full size;
                    // its children are laid out the same way, with smaller text and spacing.
                    imageBitmapView = relativeLayout {
                        id = R.id.mine_dialog_share_image_container
                        // Tapping the miniature asks the presenter to show a larger image view,
                        // separately from choosing the share type.
                        onClick {  presenter.showImageDialog() }
                        imageView {
                            id = R.id.mine_dialog_share_image
                            backgroundResource = R.mipmap.background_share_image
                        }
                        relativeLayout {
                            imageCover = imageView {
                                padding = 1
                                scaleType = ImageView.ScaleType.CENTER_CROP
                                id = R.id.mine_dialog_share_cover
                            }.lparams(matchParent, matchParent)
                            imagePlay = imageView {
                                imageResource = R.mipmap.icon_share_play
                            }.lparams {
                                width = dip(10)
                                height = dip(10)
                                centerInParent()
                            }
                        }.lparams {
                            width = dip(40)
                            height = dip(40)
                            centerHorizontally()
                            topMargin = dip(10)
                        }
                        // The signature is pinned to the bottom, and the views after it stack
                        // upward with above(): name above signature, account above name, divider
                        // above account. Changing an id here breaks that chain.
                        imageSignature = textView {
                            id = R.id.mine_dialog_share_image_signature
                            text = "本宝宝暂时没想好签名"
                            textSize = 3f
                            maxLines = 3
                            ellipsize = TextUtils.TruncateAt.END
                            textColor = Color.WHITE
                        }.lparams {
                            leftMargin = dip(5)
                            rightMargin = dip(17)
                            alignParentBottom()
                            bottomMargin = dip(8)
                        }
                        imageNickName = textView {
                            id = R.id.mine_dialog_share_image_name
                            textSize = 4f
                            textColor = Color.WHITE
                            singleLine = true
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams {
                            leftMargin = dip(5)
                            rightMargin = dip(17)
                            bottomMargin = dip(1)
                            above(R.id.mine_dialog_share_image_signature)
                        }
                        imageAccount = textView(R.string.ace_account_number) {
                            id = R.id.mine_dialog_share_image_account
                            textSize = 5f
                            textColor = Color.WHITE
                            singleLine = true
                            ellipsize = TextUtils.TruncateAt.END
                        }.lparams {
                            leftMargin = dip(5)
                            rightMargin = dip(17)
                            bottomMargin = dip(1)
                            above(R.id.mine_dialog_share_image_name)
                        }
                        // theme = 0 creates the LineView without a theme overlay; it is a 12 by 1
                        // dp divider placed above the account line.
                        ankoView({ LineView(it) }, theme = 0) {
                            setBackgroundResource(R.drawable.background_c63_686)
                        }.lparams {
                            leftMargin = dip(5)
                            width = dip(12)
                            height = dip(1)
                            bottomMargin = dip(1)
                            above(R.id.mine_dialog_share_image_account)
                        }
                        // The QR block gets the shared id R.id.container so the decorative text
                        // image below can be placed above it; the block's top lines up with the
                        // account text, at the right edge.
                        relativeLayout {
                            id = R.id.container
                            imageCode = imageView {
                                id = R.id.mine_dialog_share_image_code
                            }.lparams {
                                width = dip(12)
                                height = dip(12)
                                centerHorizontally()
                            }
                            textView {
                                textSize = 2f
                                textColor = Color.WHITE
                                text = "长按识别二维码"
                            }.lparams {
                                below(R.id.mine_dialog_share_image_code)
                                topMargin = dip(2)
                                centerHorizontally()
                            }
                        }.lparams {
                            alignTop(R.id.mine_dialog_share_image_account)
                            alignParentRight()
                            rightMargin = dip(4)
                            width = dip(15)
                        }
                        imageView {
                            imageResource = R.mipmap.background_share_text
                        }.lparams(matchParent, dip(20)) {
                            bottomMargin = dip(6)
                            above(R.id.container)
                        }
                    }.lparams(dip(64), dip(114)) {
                        topMargin = dip(12)
                        centerHorizontally()
                        below(R.id.mine_dialog_share_image_title)
                    }
                    imageChooseIcon = imageView{
                        imageResource = R.mipmap.icon_share_type_choose
                    }.lparams{
                        width = dip(20)
                        height = dip(20)
                        bottomMargin = dip(14)
                        alignParentBottom()
                        centerHorizontally()
                    }
                }.lparams(0, matchParent, 1f)

                // Right option, the link share style; it starts with a transparent background and
                // the unchosen icon.
                linkShareContainer = relativeLayout {
                    onClick { presenter.chooseType(1) }
                    textView {
                        textColor = Color.WHITE
                        id = R.id.mine_dialog_share_link_title
                        textSize = 12f
                        setText(R.string.link_type)
                    }.lparams {
                        topMargin = dip(17)
                        centerHorizontally()
                    }
                    // Shows the bundled default avatar until initShareInfo loads the first avatar
                    // URL, if one exists.
                    linkAvatar = imageView{
                        id = R.id.mine_dialog_share_link_head
                        imageResource = R.mipmap.icon_avatar_defult
                    }.lparams{
                        width = dip(53)
                        height = dip(53)
                        topMargin = dip(18)
                        centerHorizontally()
                        below(R.id.mine_dialog_share_link_title)
                    }
                    linkNickName = textView {
                        textColor = Color.WHITE
                        id = R.id.mine_dialog_share_link_name
                        textSize = 12f
                    }.lparams {
                        centerHorizontally()
                        topMargin = dip(5)
                        below(R.id.mine_dialog_share_link_head)
                    }
                    textView {
                        textColor = Color.WHITE
                        id = R.id.mine_dialog_share_link_desc
                        textSize = 10f
                        text = "高手上瘾我在高手上等你"
                        alpha = 0.69f
                    }.lparams {
                        centerHorizontally()
                        topMargin = dip(3)
                        below(R.id.mine_dialog_share_link_name)
                    }
                    linkChooseIcon = imageView{
                        imageResource = R.mipmap.icon_share_type_unchoose
                    }.lparams{
                        width = dip(20)
                        height = dip(20)
                        bottomMargin = dip(15)
                        alignParentBottom()
                        centerHorizontally()
                    }
                }.lparams(0, matchParent, 1f)
            }.lparams(matchParent, dip(204)){
                leftMargin = dip(9)
                rightMargin = dip(9)
            }

            textView(R.string.share_to) {
                textSize = 13f
                textColor = Color.WHITE
                gravity = Gravity.CENTER_HORIZONTAL
            }.lparams(matchParent, wrapContent) {
                topMargin = dip(10)
                bottomMargin = dip(10)
            }

            // Five equal-width share targets. The value sent to the presenter is the child index
            // in this row, not a fixed constant.
            linearLayout {
                horizontalPadding = dip(30)

                // Each share item reports its position in this row
                verticalLayout {
                    // Worked example: in declaration order, WeChat moments is 0, WeChat is 1, QQ
                    // is 2, Qzone is 3 and Weibo is 4, so inserting or reordering children changes
                    // what the presenter receives.
                    onClick { presenter.clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))  }
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        imageResource = R.mipmap.share_icon_circle_wechat_circle
                    }.lparams {
                        width = dip(47)
                        height = dip(47)
                    }
                    textView(R.string.weiChat_circle) {
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }
                }.lparams(0, wrapContent, 1f)

                verticalLayout {
                    gravity = Gravity.CENTER_HORIZONTAL
                    onClick { presenter.clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))  }
                    imageView {
                        imageResource = R.mipmap.share_icon_circle_wechat
                    }.lparams {
                        width = dip(47)
                        height = dip(47)
                    }
                    textView(R.string.weiChat) {
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }
                }.lparams(0, wrapContent, 1f)

                verticalLayout {
                    onClick { presenter.clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))  }
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        imageResource = R.mipmap.share_icon_circle_qq
                    }.lparams {
                        width = dip(47)
                        height = dip(47)
                    }
                    textView(R.string.qq) {
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }
                }.lparams(0, wrapContent, 1f)

                verticalLayout {
                    onClick { presenter.clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))  }
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        imageResource = R.mipmap.share_icon_circle_qqzone
                    }.lparams {
                        width = dip(47)
                        height = dip(47)
                    }
                    textView(R.string.qqzone) {
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }
                }.lparams(0, wrapContent, 1f)

                verticalLayout {
                    onClick { presenter.clickShareItem(this@linearLayout.indexOfChild(this@verticalLayout))  }
                    gravity = Gravity.CENTER_HORIZONTAL
                    imageView {
                        imageResource = R.mipmap.share_icon_circle_weibo
                    }.lparams {
                        width = dip(47)
                        height = dip(47)
                    }
                    textView(R.string.weibo) {
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams {
                        topMargin = dip(5)
                    }
                }.lparams(0, wrapContent, 1f)
            }


            ankoView({ LineView(it) }, theme = 0) {
                alpha = 0.18f
                setBackgroundResource(R.color.color_E0E0E2)
            }.lparams(matchParent, dip(1)) {
                topMargin = dip(15)
            }

            // The cancel button reports -1 through the same clickShareItem path, which keeps it
            // distinct from the share indices 0 to 4.
            button(R.string.cancel_text) {
                textSize = 16f
                textColor = Color.WHITE
                alpha = 0.8f
                background = null
                onClick { presenter.clickShareItem(-1) }
            }.lparams(matchParent, dip(45))
        }
    }

    /**
     * Fills both previews from userEntity. A non-empty cover selects the video-style preview with
     * a play icon; otherwise the first avatar is shown as a circle. QR work is queued on the main
     * dispatcher, so it runs after this method returns.
     */
    fun initShareInfo(userEntity: UserEntity,cover:String = ""){
        // The account line is the localized label, a colon, then the alias; for example, alias abc
        // gives label:abc.
        imageAccount.text= context.getString(R.string.ace_account_number)+":"+userEntity.alias
        imageNickName.text = userEntity.nickName
        linkNickName.text = userEntity.nickName
        // The avatar is loaded only when the URL list is non-null and non-empty.
        userEntity.avatarUrls?.firstOrNull()?.let { linkAvatar.loadUrlCircle(it) }
        // An empty signature is replaced by a fixed placeholder text so the poster never shows a
        // blank signature line.
        if(userEntity.signature.isNotEmpty()){
            imageSignature.text = userEntity.signature
        }else{
            imageSignature.text = "本宝宝暂时还没有想好签名"
        }
        // With a cover, the play icon is shown and the rectangular frame background is used around
        // the cover image.
        if(cover.isNotEmpty()){
            imagePlay.visibility = View.VISIBLE
            imageCover.loadUrl(cover)
            imageCover.setBackgroundResource(R.mipmap.background_share_rect)
        }else{
            // With no cover and no avatar URL, nothing here changes, so the cover view keeps
            // whatever it showed before.
            userEntity.avatarUrls?.firstOrNull()?.let {
                imageCover.loadUrlCircle(it)
                imagePlay.visibility = View.GONE
                imageCover.setBackgroundResource(R.drawable.background_white_cycle)
            }
        }

        // Without shareInfo, no QR is shown and saveImage is never called, so imagePath stays as
        // it was.
        userEntity.shareInfo?.let { shareInfo ->
            val url = shareInfo.url
            GlobalScope.launch(Dispatchers.Main){
                // A null url passes null to setImageBitmap, which clears the preview QR image
                // instead of failing.
                imageCode.setImageBitmap(url?.getQrcode())
                // Only the jump URL starts the off-screen poster; the preview QR above comes from
                // shareInfo.url.
                if(userEntity.shareInfo?.jumpUrl != null){
                    var bitmap = userEntity.shareInfo?.jumpUrl!!.getQrcode()
                    // The QR bitmap is passed through setImageWidth before being placed in the
                    // poster's 106 dp code view.
                    bitmap = bitmap.setImageWidth()
                    saveImage(userEntity,cover,bitmap)
                }
            }
        }
    }

    /**
     * Type 0 highlights the image option; any other value, not only 1, highlights the link option.
     * It changes visuals only and does not store the choice.
     */
    fun changeType(type:Int){
       if(type == 0){
           imageShareContainer.backgroundColorResource = R.color.black_transparent
           linkShareContainer.backgroundColorResource = R.color.transparent
           linkChooseIcon.setImageResource(R.mipmap.icon_share_type_unchoose)
           imageChooseIcon.setImageResource(R.mipmap.icon_share_type_choose)
       }else{
           imageShareContainer.backgroundColorResource = R.color.transparent
           linkShareContainer.backgroundColorResource = R.color.black_transparent
           linkChooseIcon.setImageResource(R.mipmap.icon_share_type_choose)
           imageChooseIcon.setImageResource(R.mipmap.icon_share_type_unchoose)
       }
    }

    // Builds the share poster off screen and saves it once its cover image is loaded
    internal fun saveImage(userEntity: UserEntity,cover:String = "",bitmapCode:Bitmap){
        // Cleared first so that, while a new poster is being rendered, callers cannot pick up the
        // path of a file about to be replaced.
        imagePath = null
        // The file name depends only on alias, nickname and signature, so a changed cover for the
        // same user reuses the same name and overwrites the earlier poster.
        val fileName = MD5Util.getMD5(userEntity.alias+"-"+userEntity.nickName+"-"+userEntity.signature)+".jpg"
        // Any existing poster under this name is removed before rebuilding; saveView deletes again
        // right before writing.
        if(File(userPath,fileName).exists()){
            val file = File(userPath,fileName)
            file.delete()
        }
        // Built with context.frameLayout and never added to the dialog, so it is only measured and
        // drawn by saveView, not displayed.
        val imageBitmapView = context.frameLayout {
            relativeLayout {
                imageView {
                    id = R.id.mine_dialog_share_image
                    backgroundResource = R.mipmap.background_share_image
                }.lparams(matchParent, matchParent)
                // A 220 dp square cover area 60 dp from the top; the 2 dp padding lets the frame
                // background show around the cover.
                imageCoverContainer = relativeLayout {
                    padding = dip(2)
                    imageCoverShare = imageView{
                        scaleType = ImageView.ScaleType.CENTER_CROP
                    }.lparams(matchParent, matchParent)
                    imagePlayShare = imageView{
                        imageResource = R.mipmap.icon_share_play
                    }.lparams{
                        width = dip(40)
                        height = dip(40)
                        centerInParent()
                    }
                }.lparams{
                    width= dip(220)
                    height = dip(220)
                    centerHorizontally()
                    topMargin = dip(60)
                }
                // Uses isNullOrEmpty here, while initShareInfo uses isNotEmpty; both give the
                // fixed placeholder when the signature is empty.
                textView {
                    id = R.id.mine_dialog_share_image_signature
                    text = "本宝宝暂时还没有想好签名"
                    if (!userEntity.signature.isNullOrEmpty()) {
                        text = userEntity.signature
                    }
                    textSize = 12f
                    textColor = Color.WHITE
                }.lparams(wrapContent, dip(100)) {
                    leftMargin = dip(30)
                    alignParentBottom()
                    rightMargin = dip(150)
                }
                textView {
                    id = R.id.mine_dialog_share_image_name
                    textSize = 16f
                    textColor = Color.WHITE
                    text = userEntity.nickName
                }.lparams {
                    leftMargin = dip(30)
                    bottomMargin = dip(4)
                    above(R.id.mine_dialog_share_image_signature)
                }
                textView {
                    id = R.id.mine_dialog_share_image_account
                    textSize = 20f
                    textResource = R.string.ace_account_number
                    textColor = Color.WHITE
                    singleLine = true
                    ellipsize = TextUtils.TruncateAt.END
                    // This assignment replaces the text set from textResource above, so the poster
                    // shows label, colon, alias, as in the preview.
                    text = context.getString(R.string.ace_account_number)+":"+userEntity.alias
                }.lparams {
                    leftMargin = dip(30)
                    rightMargin = dip(150)
                    bottomMargin = dip(4)
                    above(R.id.mine_dialog_share_image_name)
                }
                ankoView({ LineView(it) }, theme = 0) {
                    setBackgroundResource(R.drawable.background_c63_686)
                }.lparams {
                    width = dip(50)
                    height = dip(3)
                    leftMargin = dip(30)
                    bottomMargin = dip(4)
                    above(R.id.mine_dialog_share_image_account)
                }
                // A 145 dp wide block on the right, its top aligned with the account line; the 20
                // dp right padding keeps the code away from the edge.
                relativeLayout {
                    id = R.id.container
                    rightPadding = dip(20)
                    imageCodeShare = imageView {
                        padding = dip(1)
                        id = R.id.mine_dialog_share_image_code
                        // The QR bitmap built in initShareInfo from the jump URL is drawn
                        // stretched to 106 by 106 dp with FIT_XY.
                        imageBitmap = bitmapCode
                        scaleType = ImageView.ScaleType.FIT_XY
                    }.lparams {
                        width = dip(106)
                        height = dip(106)
                        centerHorizontally()
                    }

                    textView {
                        text = "长按图片识别二维码"
                        textSize = 10f
                        textColor = Color.WHITE
                    }.lparams {
                        below(R.id.mine_dialog_share_image_code)
                        topMargin = dip(5)
                        centerHorizontally()
                    }
                }.lparams(dip(145), wrapContent) {
                    alignParentRight()
                    alignTop(R.id.mine_dialog_share_image_account)
                }
                // A 110 dp decorative text image placed 40 dp above the QR block, across the full
                // width.
                imageView {
                    imageResource = R.mipmap.background_share_text
                }.lparams(matchParent, dip(110)) {
                    above(R.id.container)
                    bottomMargin = dip(40)
                }
            }.lparams(matchParent, matchParent)
        }
        // Saving happens only inside the Glide callback, so the poster is written only after a
        // cover or avatar bitmap has loaded; if loading never succeeds, imagePath stays null.
        if(cover.isNotEmpty()){
            imagePlayShare.visibility = View.VISIBLE
            imageCoverContainer.backgroundResource = R.mipmap.background_share_rect
            // Loads the cover as a Bitmap into a SimpleTarget so the result can be set directly on
            // imageCoverShare before the view is drawn.
            Glide.with(context).asBitmap().load(cover).apply(
                RequestOptions().apply(
                    RequestOptions().skipMemoryCache(false)
                )
            ).into(object : SimpleTarget<Bitmap>() {
                override fun onResourceReady(
                    resource: Bitmap,
                    transition: Transition<in Bitmap>?
                ) {
                    imageCoverShare.setImageBitmap(resource)
                    // The cover bitmap is set before saveView runs, so it appears in the drawn
                    // image; reversing these two calls would save the poster without its cover.
                    saveView(imageBitmapView,fileName)
                }
            })
        }else{
            // With no cover, a null or empty avatar list means no load starts and saveView is
            // never called for this poster.
            userEntity.avatarUrls?.let{
                it.firstOrNull()?.let {
                    imagePlayShare.visibility = View.GONE
                    imageCoverContainer.backgroundResource = R.drawable.background_white_cycle
                    // The avatar is loaded with CircleCrop, matching the white circle background
                    // behind it, and the play icon is hidden.
                    Glide.with(context).asBitmap().load(it).apply(
                        RequestOptions.bitmapTransform(
                            CircleCrop()
                        )
                    ).into(object : SimpleTarget<Bitmap>() {
                        override fun onResourceReady(
                            resource: Bitmap,
                            transition: Transition<in Bitmap>?
                        ) {
                            imageCoverShare.setImageBitmap(resource)
                            saveView(imageBitmapView,fileName)
                        }
                    })
                }
            }
        }

    }

    /**
     * Lays out the detached view at no more than screen size, takes its drawing cache on the
     * calling thread, then compresses the bitmap to a file on a background thread. imagePath is
     * set only on success, and the finally block runs in either case.
     */
    internal fun saveView(view: View,fileName:String){
        // The drawing cache must be enabled before view.drawingCache is read below; otherwise no
        // cached bitmap of the view is produced.
        view.isDrawingCacheEnabled = true
        // A detached view has no parent to measure it, so it is measured here with AT_MOST limits
        // of the screen size, which caps the poster at the screen width and height from AppConfig.
        view.measure(View.MeasureSpec.makeMeasureSpec(AppConfig.screenWidth,View.MeasureSpec.AT_MOST),View.MeasureSpec.makeMeasureSpec(AppConfig.screenHeight,View.MeasureSpec.AT_MOST))
        // Layout at the origin with the measured size gives every child its position, which
        // drawing the cache requires.
        view.layout(0,0,view.measuredWidth,view.measuredHeight)
        // The bitmap is captured on the calling thread, and only file writing moves to the
        // background.
        val bitmap = view.drawingCache
        doAsync {
            try {
                val userDirectory = File(userPath)
                // Creates the user directory, including missing parents, on the first save.
                if(!userDirectory.exists()){
                    userDirectory.mkdirs()
                }
                val file = File(userPath,fileName)
                if(file.exists()){
                    file.delete()
                }
                FileOutputStream(file).use { fos ->
                if(fileName.endsWith(".png")){
                    bitmap.compress(Bitmap.CompressFormat.PNG,70,fos)
                }else{
                    bitmap.compress(Bitmap.CompressFormat.JPEG,70,fos)
                }
                fos.flush()
                fos.close()
                }
                // Set only after compression and close have finished, so a non-null imagePath
                // points to a complete file.
                imagePath = file.absolutePath
            }catch (e:Exception){
                // Any error in creating the directory or writing the file is only logged, and
                // imagePath stays null.
                e("view","save failed!")
            }finally {
                // Removal runs on the UI thread whether or not the write succeeded. The as? cast
                // and ?. skip it when the view has no ViewGroup parent, as with the detached
                // poster.
                uiThread {
                    (view.parent as? ViewGroup)?.removeView(view)
                }
            }
        }
    }
}
