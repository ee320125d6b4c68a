/*
 * Builds a shop detail screen in code with Anko. A full-screen list shows a shop header, video
 * rows and a loading footer, and a nearly transparent title bar, a back arrow and a container
 * frame are stacked over it. initData, onPause, onResume, onDestroy, back presses, scroll events,
 * event messages and header taps are all passed to a ShopPresenter built from this activity. Views
 * are exposed as public fields: the header fields are assigned only while headView is first built,
 * and the dialogs, footer and adapter are each created lazily on first read.
 */
package com.draralio.ace.poi.shop

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.main.home.video.ShareDialog
import com.draralio.ace.widget.LoadFootView
import com.draralio.ace.widget.ShopStarView
import com.draralio.common.utils.EventMessage
import com.draralio.widget.LineView
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.verticalPadding
import org.jetbrains.anko.wrapContent

/**
 * Acts only as the view layer. It keeps no screen state beyond view references, and each callback
 * does its Android work and then hands control to presenter.
 */
class ShopActivity : BaseActivity() {

    /**
     * Created on first read and given the activity itself; the click lambdas in headView also call
     * into it.
     */
    internal val presenter by lazy { ShopPresenter(this) }

    override fun initData() {
        presenter.initData()
    }

    override fun createView() {
        // Keeps the display awake for as long as this window is visible.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Children of this RelativeLayout are drawn in the order they are added, so the list is at
        // the bottom and the title bar, back arrow and container frame paint over it.
        relativeLayout {
            // Setting adapter = videoAdapter here forces the adapter, and with it its head and
            // load factories, to be built as soon as this layout is created.
            recycle =
                recyclerView {
                    // Declares that adapter changes never alter the RecyclerView's own size, which
                    // fits its match_parent size in both directions.
                    setHasFixedSize(true)
                    val layoutManager = LinearLayoutManager(this@ShopActivity)
                    // With item prefetch switched on, the layout manager may prefetch up to 3
                    // items.
                    layoutManager.initialPrefetchItemCount=3
                    this.layoutManager = layoutManager
                    layoutManager.isItemPrefetchEnabled=true

                    adapter = videoAdapter
                    addOnScrollListener(object : RecyclerView.OnScrollListener() {
                        override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                            // Each scroll step passes only the vertical delta dy; horizontal
                            // movement is ignored.
                            presenter.onScrolled(dy)
                        }

                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            // When scrolling comes to rest, the no-argument overload gives the
                            // presenter one final call with no delta after a drag or fling ends.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                                presenter.onScrolled()
                            }
                        }
                    })
                }.lparams(width = matchParent, height = matchParent)

            // Title bar laid over the top of the list. At alpha 0.01 it is all but invisible while
            // still taking its full height, and it shows this fixed shop name until other code
            // sets new text.
            shopNameTop = textView {
                backgroundColorResource = R.color.black_Theme
                bottomPadding = dip(20)
                topPadding = dip(25)
                alpha = 0.01f
                horizontalPadding = dip(35)
                textSize = 16f
                typeface = Typeface.DEFAULT_BOLD
                textColor = Color.WHITE
                singleLine = true
                ellipsize = TextUtils.TruncateAt.END
                gravity = Gravity.CENTER
                text = "云南铜锅鱼·滇大池蒸汽石锅鱼"
                // An empty click listener still makes the bar clickable, so taps on it are
                // consumed here and do not reach the list rows underneath.
                onClick { }
            }.lparams(width = matchParent, height = wrapContent)

            // A 20dp square placed 15dp from the left and 30dp from the top, added after the title
            // bar so it draws above it. A tap runs this activity's onBackPressed, so the presenter
            // gets the first chance to handle it.
            imageView(R.mipmap.back_left_white) {
                horizontalPadding = dip(2)
                verticalPadding = dip(2)
                onClick { onBackPressed() }
            }.lparams(dip(20), dip(20)) {
                leftMargin = dip(15)
                topMargin = dip(30)
            }
            // Added last and sized to match the parent, so whatever is put into R.id.container is
            // drawn above every other child. While it is empty it shows nothing.
            frameLayout {
                id = R.id.container
            }.lparams(width = matchParent, height = matchParent)
        }
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    /**
     * The presenter reports whether it handled the press. Only when it returns false does the
     * default back behaviour run.
     */
    override fun onBackPressed() {
        val isSuccess = presenter.onBackPressed()
        if (!isSuccess) {
            super.onBackPressed()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }

    /**
     * Overrides a BaseActivity hook; the event goes to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

    /**
     * shopName, dianPing, address, distance, shopTime, shopTimeContainer, shopScore, shopImage and
     * shopStarView are assigned only by the headView builder. Reading any of them before headView
     * is first evaluated throws UninitializedPropertyAccessException.
     */
    lateinit var shopName: TextView
    /**
     * shopNameTop and recycle are assigned in createView instead.
     */
    lateinit var shopNameTop: TextView
    lateinit var dianPing: View
    lateinit var address: TextView
    lateinit var distance: TextView
    lateinit var shopTime: TextView
    lateinit var shopTimeContainer: View
    lateinit var shopScore: TextView
    lateinit var recycle: RecyclerView
    /**
     * Dialog asking whether to keep watching video on a non-WIFI connection. Its view is built
     * once, on first read: a 245 by 185dp white box pushed 65dp down, then a 114 by 106dp icon
     * added after it. The icon therefore draws on top, and its lower 41dp (106 minus 65) overlaps
     * the top of the box.
     */
    val dialog: CommonDialog by lazy {
        CommonDialog(UI {
            relativeLayout {
                relativeLayout {
                    backgroundResource = R.drawable.background_white_round3
                    textView("当前为非WIFI环境,是否使用流量观看视频") {
                        horizontalPadding = dip(40)
                        gravity = Gravity.CENTER
                        textColorResource = R.color.color_515253
                        textSize = 15f
                    }.lparams {
                        centerInParent()
                    }

                    ankoView({ LineView(it) }, theme = 0) {
                        backgroundResource = R.color.color_E5E5E5
                    }.lparams(width = matchParent, height = dip(1)) {
                        // Placed 49dp above the bottom edge, so the line sits just above the
                        // 48dp-tall button row.
                        bottomMargin = dip(49)
                        alignParentBottom()
                    }

                    linearLayout {
                        // The pause button hands its click to DialogDismissClickHandler, and the
                        // continue button hands its click to DialogPlayClickHandler. Each handler
                        // is built for this activity on every click, then called with the click
                        // lambda's coroutine receiver and the button.
                        button("暂停播放") {
                            onClick { DialogDismissClickHandler(this@ShopActivity)(this, this@button) }
                            textSize = 16f
                            textColorResource = R.color.color_666
                            backgroundDrawable = null
                        }.lparams(width = 0, height = dip(48)) {
                            // Width 0 with weight 1 on both buttons splits the row evenly on
                            // either side of the 1dp separator.
                            weight = 1f
                        }
                        ankoView({ LineView(it) }, theme = 0) {
                            backgroundResource = R.color.color_E5E5E5
                        }.lparams(width = dip(1), height = dip(48))
                        button("继续播放") {
                            onClick { DialogPlayClickHandler(this@ShopActivity)(this, this@button) }
                            textSize = 16f
                            textColor = Color.BLACK
                            backgroundDrawable = null
                        }.lparams(width = 0, height = dip(48)) {
                            weight = 1f
                        }
                    }.lparams(width = matchParent, height = wrapContent) {
                        alignParentBottom()
                    }
                }.lparams(width = dip(245), height = dip(185)) {
                    topMargin = dip(65)
                    centerHorizontally()
                }
                imageView(R.mipmap.icon_wifi_state).lparams(width = dip(114), height = dip(106)) {
                    centerHorizontally()
                }
            }
        }.view, R.style.AlertDialogTransparent)
    }

    val shareDialog: ShareDialog by lazy {
        ShareDialog(this)
    }

    // Built on a plain Context so the footer is not set as the activity's content view
    val loadView: LoadFootView by lazy {
        (this as Context).ankoView({ LoadFootView(it) }, theme = 0) {
            // Only the footer's inner footView is recoloured; the text turns gray.
            footView.textColor = Color.GRAY
        }
    }

    /**
     * The header is headView, the footer loadView; a row click goes to the presenter's clickItem.
     */
    val videoAdapter: HeadFootRecycleAdapter by lazy {
        // The head and load factories receive the activity, the item factory is a shared object,
        // the fourth argument is null, and row clicks go to VideoAdapterClickHandler.
        HeadFootRecycleAdapter(VideoAdapterHeadHolderFactory(this), VideoAdapterItemHolderFactory, null,
                VideoAdapterLoadHolderFactory(this), VideoAdapterClickHandler(this))
    }
    lateinit var shopImage: ImageView
    lateinit var shopStarView: ShopStarView

    /**
     * Built once on first read, and building it is what fills the header fields. The shop picture
     * is 180dp tall, and a 100dp dark backdrop is drawn over its top so white text placed there
     * stays readable.
     */
    val headView: View by lazy {
        UI {
            relativeLayout {
                shopImage = imageView(R.mipmap.background_shop_poi) {
                    id = R.id.shop_image
                    scaleType = ImageView.ScaleType.CENTER_CROP
                }.lparams(width = matchParent, height = context.dip(180))
                frameLayout {
                    backgroundResource = R.drawable.background_home_title_black
                }.lparams(width = matchParent, height = context.dip(100))
                verticalLayout {
                    horizontalPadding = context.dip(15)
                    shopName = textView {
                        textSize = 19f
                        typeface = Typeface.DEFAULT_BOLD
                        textColor = Color.WHITE
                        singleLine = true
                        ellipsize = TextUtils.TruncateAt.END
                    }.lparams(width = matchParent, height = wrapContent)

                    linearLayout {
                        gravity = Gravity.CENTER_VERTICAL
                        shopStarView = ankoView({ ShopStarView(it) }, theme = 0) {
                        }.lparams {
                            rightMargin = context.dip(10)
                        }
                        // Shows a zero score until other code sets shopScore.
                        shopScore = textView("0.0分") {
                            textSize = 14f
                            textColor = Color.WHITE
                        }.lparams {
                            rightMargin = context.dip(15)
                        }
                        // The review count and per-person price views are GONE, carry fixed text
                        // and are not kept in fields, so this class never shows or changes them.
                        textView("点评数:3353") {
                            textSize = 14f
                            visibility = View.GONE
                            textColor = Color.WHITE
                        }.lparams {
                            rightMargin = context.dip(15)
                        }
                        textView {
                            visibility = View.GONE
                            text = "¥155/人"
                            textSize = 14f
                            textColor = Color.WHITE
                        }
                    }
                    ankoView({ LineView(it) }, theme = 0) {
                        backgroundResource = R.color.color_292929
                    }.lparams(width = matchParent, height = 1) {
                        topMargin = context.dip(15)
                    }
                    relativeLayout {
                        // The whole time row, divider included, is kept as shopTimeContainer, so
                        // it can be handled as one view separately from shopTime's text.
                        shopTimeContainer = this
                        linearLayout {
                            verticalPadding = dip(21)
                            gravity = Gravity.CENTER_VERTICAL
                            imageView(R.mipmap.icon_shop_time).lparams(width = dip(15), height = dip(15))
                            shopTime = textView {
                                textSize = 14f
                                textColor = Color.WHITE
                            }.lparams {
                                leftMargin = context.dip(10)
                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            centerVertically()
                        }
                        ankoView({ LineView(it) }, theme = 0) {
                            backgroundResource = R.color.color_292929
                        }.lparams(width = matchParent, height = 1) {
                            alignParentBottom()
                        }
                    }.lparams(width = matchParent, height = context.dip(77))
                    relativeLayout {
                        relativeLayout {
                            linearLayout {
                                // The id lets distance be placed below this row.
                                id = R.id.shop_address_container
                                // A tap on the address row or on the distance text calls
                                // presenter.jumpToGaoDe; the phone icon calls presenter.callPhone
                                // instead.
                                onClick { presenter.jumpToGaoDe() }

                                gravity = Gravity.CENTER_VERTICAL

                                imageView(R.mipmap.icon_location).lparams(width = dip(15), height = dip(15))
                                address = textView {
                                    textSize = 14f
                                    textColor = Color.WHITE
                                    maxLines = 2
                                    ellipsize = TextUtils.TruncateAt.END
                                }.lparams {
                                    leftMargin = context.dip(10)
                                    rightMargin = context.dip(40)
                                }
                            }
                            distance = textView {
                                textSize = 12f
                                textColorResource = R.color.color_999
                                onClick { presenter.jumpToGaoDe() }
                            }.lparams(width = wrapContent, height = wrapContent) {
                                // A left margin of 25dp equals the 15dp location icon plus the
                                // address text's 10dp margin, so the distance lines up under the
                                // address text.
                                leftMargin = context.dip(25)
                                below(R.id.shop_address_container)
                                topMargin = context.dip(10)
                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            centerVertically()
                        }
                        imageView(R.mipmap.icon_phone) {
                            onClick { presenter.callPhone() }
                        }.lparams(width = dip(25), height = dip(27)) {
                            centerVertically()
                            alignParentRight()
                        }
                    }.lparams(width = matchParent, height = context.dip(77))
                    ankoView({ LineView(it) }, theme = 0) {
                        backgroundResource = R.color.color_292929
                    }.lparams(width = matchParent, height = 1)
                    relativeLayout {
                        // Starts GONE, so it receives no clicks until other code makes dianPing
                        // visible; after that, a tap calls presenter.goToDaZhong.
                        visibility = View.GONE
                        dianPing = this
                        onClick { presenter.goToDaZhong() }
                        linearLayout {
                            gravity = Gravity.CENTER_VERTICAL

                            imageView(R.mipmap.icon_dazhongdianping).lparams(width = dip(22), height = dip(22))
                            textView("了解更多前往大众点评主页") {
                                textSize = 14f
                                textColor = Color.WHITE
                            }.lparams {
                                leftMargin = context.dip(10)
                            }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            centerVertically()
                        }
                        imageView(R.mipmap.right_enter_white) {
                            padding = context.dip(1)
                        }.lparams(width = dip(18), height = dip(18)) {
                            centerVertically()
                            alignParentRight()
                        }
                        ankoView({ LineView(it) }, theme = 0) {
                            backgroundResource = R.color.color_292929
                        }.lparams(width = matchParent, height = 1) {
                            alignParentBottom()
                        }
                    }.lparams(width = matchParent, height = context.dip(77))
                }.lparams(width = matchParent, height = wrapContent) {
                    // Anchored below R.id.shop_image with a 20dp margin, so the text column starts
                    // 200dp down (180 plus 20).
                    below(R.id.shop_image)
                    topMargin = context.dip(20)
                }
            }
        }.view
    }

}
