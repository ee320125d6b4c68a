/*
 * Builds a QR-code screen in code with the Anko layout DSL and hands its data loading, button
 * actions and framework callbacks to a QRCodePresenter. createView lays out a title bar, a
 * fixed-size white card (banner, avatar, nickname, QR image and caption) and a row with save and
 * scan actions. The four lateinit view fields are assigned only inside createView, so reading them
 * before it runs throws UninitializedPropertyAccessException. Permission results, activity results
 * and onResume are all passed on to the same presenter instance.
 */
package com.draralio.ace.qrCode

import android.content.Intent
import android.graphics.Color
import android.view.Gravity
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.widget.TitleView
import com.draralio.widget.LineView
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class QRCodeActivity :BaseActivity(){
    /**
     * Public, so code holding this activity can reach these views; each is set once when
     * createView builds the card.
     */
    lateinit var avatar: ImageView
    lateinit var nickname: TextView
    lateinit var qrImage: ImageView
    lateinit var qrContainer: RelativeLayout

    /**
     * Built on first access with a reference to this activity, then reused by initData, the click
     * handlers and every forwarded callback.
     */
    private val presenter by lazy {
        QRCodePresenter(this)
    }

    override fun initData() {
        presenter.initData()
    }

    override fun createView() {
        verticalLayout {
            gravity = Gravity.CENTER_HORIZONTAL
            ankoView({ TitleView(it) }, theme = 0) {
                titleText.textResource = R.string.qr_code
                // Dispatches on the tapped view's id; only the left title image reacts, going
                // back, and any other id is ignored.
                click = { view ->
                    when(view.id){
                        R.id.title_view_leftImage -> onBackPressed()
                    }
                }
            }.lparams{
                topMargin = dip(resources.getDimension(R.dimen.titleViewTopMargin))
            }

            // Children are placed with below(id), so the avatar, nickname and QR image must keep
            // their ids: each one anchors the next view down the card.
            qrContainer = relativeLayout {
                backgroundResource = R.drawable.background_white_round5
                id = R.id.qr_container

                // The banner covers the top 70 dp. The avatar starts 33 dp down and is 75 dp tall,
                // spanning 33 to 108 dp, so it straddles the banner's lower edge.
                imageView {
                    imageResource = R.mipmap.background_qrcode
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(matchParent, dip(70))

                avatar = imageView {
                    id = R.id.qr_avatar
                    backgroundResource = R.drawable.background_white_cycle_fill
                    // The 3 dp padding leaves the white circle background showing as a ring around
                    // the avatar image.
                    padding = dip(3)
                }.lparams(dip(75), dip(75)){
                    centerHorizontally()
                    topMargin = dip(33)
                }

                nickname = textView {
                    id = R.id.qr_nickname
                    textSize = 12f
                    textColor = Color.BLACK
                }.lparams{
                    centerHorizontally()
                    below(R.id.qr_avatar)
                    topMargin = dip(3)
                }

                qrImage = imageView {
                    id = R.id.qr_qr_image
                }.lparams(dip(207), dip(207)){
                    centerHorizontally()
                    below(R.id.qr_nickname)
                    topMargin = dip(13)
                }

                linearLayout {
                    gravity = Gravity.CENTER
                    imageView {
                        imageResource = R.mipmap.icon_launcher_round
                    }.lparams(dip(13), dip(13))
                    textView{
                        // This caption is a literal string, unlike the other labels, which come
                        // from string resources.
                        text = "用高手扫描二维码，加我好友"
                        setTextColor(resources.getColor(R.color.color_999))
                        textSize = 12f
                    }.lparams(wrapContent, wrapContent){
                        leftMargin = dip(4)
                    }
                }.lparams(wrapContent, wrapContent){
                    centerHorizontally()
                    below(R.id.qr_qr_image)
                    topMargin = dip(20)
                }
            }.lparams(dip(287), dip(409)){
                topMargin = dip(60)
            }

            // The 1 dp divider takes its fixed width. Both action cells have width 0 and weight 1,
            // so they split the rest of the row equally inside the 30 dp side padding.
            linearLayout {
                gravity = Gravity.CENTER
                horizontalPadding = dip(30)
                linearLayout {
                    gravity = Gravity.CENTER
                    // The coroutines variant of onClick runs this handler as a coroutine on the UI
                    // thread.
                    onClick { presenter.saveImage() }
                    imageView {
                        imageResource = R.mipmap.icon_qr_down
                    }.lparams(dip(18), dip(18))
                    textView {
                        textResource = R.string.save_image
                        textSize = 15f
                        textColor = Color.WHITE
                    }.lparams(wrapContent, wrapContent){
                        leftMargin = dip(10)
                    }
                }.lparams(width = 0, weight = 1f)

                ankoView({ LineView(it) }, theme = 0) {
                    setBackgroundResource(R.color.white)
                }.lparams(width = dip(1), height = dip(21))

                linearLayout {
                    gravity = Gravity.CENTER
                    onClick { presenter.startScan() }
                    imageView {
                        imageResource = R.mipmap.icon_qr_scan
                    }.lparams(dip(18), dip(18))
                    textView {
                        textResource = R.string.scan_qr
                        textSize = 15f
                        textColor = Color.WHITE
                    }.lparams(wrapContent, wrapContent){
                        leftMargin = dip(10)
                    }
                }.lparams(width = 0, weight = 1f)
            }.lparams(matchParent, wrapContent){
                topMargin = dip(23)
            }
        }
    }

    /**
     * The presenter gets the permission result before the base class handles it.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        presenter.onRequestPermissionsResult(requestCode, permissions, grantResults)
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Here the order is reversed: the base class handles the result first, then the presenter.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        presenter.onActivityResult(requestCode, resultCode, data)
    }

    override fun onResume() {
        // The presenter's onResume runs before super.onResume.
        presenter.onResume()
        super.onResume()
    }
}
