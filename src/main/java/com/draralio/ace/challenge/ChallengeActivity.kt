/*
 * Builds a screen in code with the Anko layout DSL and forwards its lifecycle, scroll, click and
 * event messages to ChallengePresenter. The screen has a 3-column grid list, a 50dp title bar, a
 * header container and a 103dp bottom bar. The presenter is created lazily, and layout callbacks
 * also ask it for the span size and the item offsets. View fields are lateinit and are set only
 * inside createView, while the adapter, header view and dialogs are lazy and built on first
 * access. onStop and onRestart replay detach and attach callbacks on the view holders that are
 * visible.
 */
package com.draralio.ace.challenge

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.graphics.Typeface
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.base.BaseRecycleAdapter
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.home.video.ShareDialog
import com.draralio.ace.widget.BubbleView
import com.draralio.ace.widget.TitleView
import com.draralio.common.utils.EventMessage
import com.draralio.widget.LineView
import org.jetbrains.anko.UI
import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.backgroundColorResource
import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.below
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.button
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.linearLayout
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.singleLine
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textColorResource
import org.jetbrains.anko.textResource
import org.jetbrains.anko.textView
import org.jetbrains.anko.topPadding
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * Holds no screen rules of its own: each override either passes the call to presenter or builds or
 * refreshes views, so behaviour changes belong in ChallengePresenter.
 */
class ChallengeActivity : BaseActivity() {

    /**
     * Internal, so the handler and factory classes given this activity can reach it. It is built
     * on first access, which can be initData or a layout callback, whichever runs first.
     */
    internal val presenter: ChallengePresenter by lazy { ChallengePresenter(this) }
    /**
     * Returns whatever presenter.initData returns, with no work of its own.
     */
    override fun initData() = presenter.initData()
    /**
     * super runs before the presenter so the base activity's pause handling is done first.
     */
    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    /**
     * Mirrors onPause: super first, then the presenter.
     */
    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }
    /**
     * The item views stay attached while the activity is only stopped, so RecyclerView fires no
     * attach callback on return. This walks each position from first to last visible, looks up its
     * holder, and calls onViewAttachedToWindow on each that is a BaseViewHolder. Positions with no
     * holder give null and are skipped by the safe cast.
     */
    override fun onRestart() {
        super.onRestart()
        (recycleView.layoutManager as GridLayoutManager).run {
            (findFirstVisibleItemPosition()..findLastVisibleItemPosition())
                    .map { recycleView.findViewHolderForAdapterPosition(it) }
                    .forEach { (it as? BaseViewHolder)?.onViewAttachedToWindow() }
        }
    }

    /**
     * Counterpart of onRestart: the same visible range gets onViewDetachedFromWindow, so holders
     * can release work while the screen is hidden and resume it in onRestart.
     */
    override fun onStop() {
        super.onStop()
        (recycleView.layoutManager as GridLayoutManager).run {
            (findFirstVisibleItemPosition()..findLastVisibleItemPosition())
                    .map { recycleView.findViewHolderForAdapterPosition(it) }
                    .forEach { (it as? BaseViewHolder)?.onViewDetachedFromWindow() }

        }
    }

    /**
     * Keeps the screen on while this window is shown. The root RelativeLayout stacks its children
     * in order: list, title bar, titleContainer, bottom bar, then a full-size frame. Later
     * children draw above earlier ones, so the title and bottom bars overlay the list.
     */
    override fun createView() {
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        relativeLayout {
            // Fills the whole root, so the list scrolls underneath the title bar and the bottom
            // bar.
            recycleView=recyclerView {
                backgroundColorResource = R.color.color_0B080E
                // Worked case outside plaza mode: position 0 fills the row, positions 1 to 3 share
                // the next row, and positions 4 to 6 the row after.
                val manager = GridLayoutManager(this@ChallengeActivity, 3)
                // The lookup is asked again on each layout pass, so a change in isPlazaList only shows
                // after the next layout. In plaza mode every row fills all 3 spans. Otherwise
                // position 0 takes a full row and each later item takes 1 of 3 columns.
                manager.setSpanSizeLookup(object : GridLayoutManager.SpanSizeLookup() {
                    override fun getSpanSize(position: Int): Int {
                        if (presenter.isPlazaList()) return manager.spanCount
                        else return if (position == 0) manager.spanCount else 1
                    }
                })
                // Each scroll event reaches the presenter twice. onScrolled passes dy to both
                // onScrolled and onVideoScroll, and a state change passes newState and then calls
                // onVideoScroll with no argument.
                addOnScrollListener(object : RecyclerView.OnScrollListener() {
                    override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                        presenter.onScrolled(dy)
                        presenter.onVideoScroll(dy)
                    }

                    override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                        presenter.onScrollStateChanged(newState)
                        presenter.onVideoScroll()
                    }
                })
                // This first access to the lazy challengeAdapter builds it with the activity's
                // holder factories and click handler.
                this.adapter = challengeAdapter
                this.layoutManager = manager
                addItemDecoration(object : RecyclerView.ItemDecoration() {
                    // Offsets are set only in plaza mode. The item whose adapter position equals the
                    // data size gets 75dp of bottom space and every other item gets 0. With a null
                    // parent the position falls back to 0.
                    override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView,
                                                state: RecyclerView.State) {
                        if (presenter.isPlazaList()) {
                            val i = if (parent == null) 0 else parent.getChildAdapterPosition(view)
                            // Example: with 10 data items only the view at adapter position 10
                            // matches. If the adapter is not a BaseRecycleAdapter or its data is
                            // null, the result is not true and the bottom offset is 0.
                            val isFooterPosition = (parent?.adapter as? BaseRecycleAdapter<*>)?.let {
                                it.data?.size == i
                            } == true
                            if (isFooterPosition) outRect?.bottom = dip(75) else
                                            outRect?.bottom=0
                        }
                    }
                })
            }.lparams(matchParent, matchParent)

            // Gets id title so titleContainer can be placed below it with below(R.id.title).
            relativeLayout {
                id = R.id.title
                // Fills the bar behind TitleView and the centred title text, giving the bar its
                // background colour.
                titleBack=frameLayout {
                    backgroundResource=R.color.black_Theme
                }.lparams(matchParent, matchParent)
                titleView=ankoView({ TitleView(it) }, theme = 0) {
                    topPadding = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                    imageRight.imageResource=R.mipmap.icon_challenge_share
                    // The value TitleView passes to click goes straight to presenter.clickHead.
                    this.click = { presenter.clickHead(it) }
                }
                // A TextView marquee only scrolls while the view is selected and on a single line,
                // which is why singleLine, the focus flags and isSelected are all set here.
                title=textView {
                    gravity = Gravity.CENTER
                    singleLine = true
                    isFocusable = true
                    isFocusableInTouchMode = true
                    isSelected = true
                    setTextIsSelectable(true)
                    ellipsize = TextUtils.TruncateAt.MARQUEE
                    // Repeats the marquee for Int.MAX_VALUE cycles.
                    marqueeRepeatLimit = Int.MAX_VALUE
                    textColorResource = R.color.color_FCDB00
                    textSize = 19f
                    topPadding = dip(resources.getDimension(R.dimen.titleViewTopMargin))
                }.lparams(matchParent, matchParent) {
                    centerInParent()
                    // The 40dp side margins keep the centred text clear of the bar's left and
                    // right ends.
                    leftMargin = dip(40)
                    rightMargin = dip(40)
                }
            }.lparams(matchParent, dip(50))

            // The empty onClick makes the container clickable, so taps on it are consumed instead
            // of reaching the list underneath.
            titleContainer=verticalLayout {
                this.onClick { }
            }.lparams(matchParent, wrapContent) {
                below(R.id.title)
            }

            // Anchored to the bottom of the root at 103dp high. It holds laboratoryView and
            // bubbleView, which overlap the bottom of the list.
            bottomContainer=relativeLayout {
                backgroundResource = R.drawable.background_main_item_back
                // Starts as GONE, and nothing in this class makes it visible. Its two columns
                // report a choice through presenter.clickLaboratory: 1 for the left column and -1
                // for the right.
                laboratoryView=linearLayout {
                    visibility=View.GONE
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        this.onClick { presenter.clickLaboratory(1) }
                        trueImg=textView{
                            id = R.id.challenge_bubble_true
                            backgroundResource = R.drawable.background_layer_color_4b4b75
                            textSize=20f
                            typeface = Typeface.DEFAULT_BOLD
                            gravity = Gravity.CENTER
                            textColor = Color.WHITE
                            text="真"
                        }.lparams(dip(50), dip(50))
                        trueText=textView{
                            id = R.id.challenge_bubble_true_text
                            textSize=13f
                            gravity = Gravity.CENTER
                            textColor = Color.WHITE
                        }
                    }.lparams {
                        // The 170dp right margin is the only gap between the two columns.
                        rightMargin = dip(170)
                    }
                    verticalLayout {
                        gravity = Gravity.CENTER_HORIZONTAL
                        this.onClick { presenter.clickLaboratory(-1) }
                        falseImg=textView{
                            id = R.id.challenge_bubble_false
                            backgroundResource = R.drawable.background_layer_color_4b4b75
                            textSize=20f
                            textColor = Color.WHITE
                            typeface = Typeface.DEFAULT_BOLD
                            gravity = Gravity.CENTER
                            text="假"
                        }.lparams(dip(50), dip(50))
                        falseText=textView{
                            id = R.id.challenge_bubble_true_text
                            textSize=13f
                            textColor = Color.WHITE
                            gravity = Gravity.CENTER
                        }
                    }
                }.lparams(wrapContent, wrapContent) {
                    alignParentBottom()
                    centerHorizontally()
                    bottomMargin = dip(9)
                }
                // A 75x75dp button, centred and raised 28dp from the bottom of the bar. Taps go to
                // presenter.clickJoin.
                bubbleView=ankoView({ BubbleView(it) }, theme = 0) {
                    id = R.id.challenge_bubble_join
                    text.textResource = R.string.join
                    this.onClick { presenter.clickJoin() }
                }.lparams(dip(75), dip(75)) {
                    bottomMargin = dip(28)
                    centerHorizontally()
                    leftMargin = dip(50)
                }
            }.lparams(matchParent, dip(103)) {
                alignParentBottom()
                centerHorizontally()
            }
            // Last child of the root, so it fills the screen above every other view. With id
            // container, views added to it later cover the whole screen.
            frameLayout {
                id = R.id.container
            }.lparams(matchParent, matchParent)
        }
    }


    /**
     * These lateinit fields are assigned only inside createView. Reading one before that throws
     * UninitializedPropertyAccessException.
     */
    lateinit var  recycleView:RecyclerView
    lateinit var  titleBack: View
    lateinit var titleView: TitleView
    /**
     * Activity already has a getTitle() that returns a CharSequence. Renaming the JVM getter
     * avoids a signature clash with this TextView property.
     */
    @get:JvmName("getTitle_2")
    lateinit var title:TextView
    lateinit var bubbleView :BubbleView
    lateinit var bottomContainer: View
    lateinit var  titleContainer: LinearLayout
    lateinit var  laboratoryView: View
    lateinit var  trueText: TextView
    lateinit var  falseText: TextView
    lateinit var falseImg: TextView
    lateinit var trueImg: TextView

    /**
     * Built on first access. Its click and tab-change callbacks get this activity, so they can
     * reach presenter.
     */
    val headView: ChallengeHeadView by lazy {
        ChallengeHeadView(this).apply {
            clickView = ChallengeHeadClickHandler(this@ChallengeActivity)
            onTabChanged = ChallengeTabChangeHandler(this@ChallengeActivity)
        }
    }

    /**
     * Header holders, item holders, view-type choice and item clicks each come from a separate
     * class built with this activity.
     */
    val challengeAdapter:HeadFootRecycleAdapter by lazy {
        HeadFootRecycleAdapter(ChallengeHeadHolderFactory(this), ChallengeItemHolderFactory(this),
                ChallengeItemTypeSelector(this), clickItem = ChallengeItemClickHandler(this))
    }
    /**
     * Built on first access with the bottom dialog style.
     */
    val shareDialog: ChallengeShareDialog by lazy { ChallengeShareDialog(this@ChallengeActivity, R.style.Dialog_Bottom) }
    /**
     * Anko UI builds the view tree without adding it to the activity, and the resulting view is
     * wrapped in a CommonDialog. The dialog's buttons call clickLaboratory with a second argument
     * of true, unlike the bottom-bar columns, so the presenter can tell where the choice came
     * from.
     */
    val laboratory: CommonDialog by lazy {
       UI {
           relativeLayout {
               verticalLayout {
                   id = R.id.challenge_alter_container
                   backgroundResource = R.drawable.background_white_round3
                   horizontalPadding = dip(15)
                   bottomPadding = dip(28)
                   gravity = Gravity.CENTER_HORIZONTAL
                   textView {
                       textResource = R.string.reminder2
                       textColor = Color.BLACK
                       typeface = Typeface.DEFAULT_BOLD
                       textSize = 17f
                   }.lparams {
                       topMargin = dip(13)
                   }
                   textView {
                       text = "发布观点前，请先选择“真”、“假”"
                       textColor = Color.BLACK
                       gravity = Gravity.CENTER
                       textSize = 14f
                   }.lparams {
                       topMargin = dip(6)
                   }
                   linearLayout {
                       textView {
                           backgroundResource = R.drawable.background_layer_color_4b4b75
                           textSize = 20f
                           typeface = Typeface.DEFAULT_BOLD
                           gravity = Gravity.CENTER
                           textColor = Color.WHITE
                           text = "真"
                           this.onClick { presenter.clickLaboratory(1, true) }
                       }.lparams(dip(60), dip(60)) {
                           rightMargin = dip(67)
                       }
                       textView {
                           this.onClick { presenter.clickLaboratory(-1, true) }
                           backgroundResource = R.drawable.background_layer_color_4b4b75
                           textSize = 20f
                           textColor = Color.WHITE
                           typeface = Typeface.DEFAULT_BOLD
                           gravity = Gravity.CENTER
                           text = "假"
                       }.lparams(dip(60), dip(60))
                   }.lparams(wrapContent, wrapContent) {
                       topMargin = dip(22)
                   }
               }.lparams(dip(243), wrapContent) {
                   centerHorizontally()
               }
               imageView {
                   imageResource = R.mipmap.icon_cancel_black
                   padding = dip(7)
               }.lparams(dip(30), dip(30)) {
                   // Pins the cancel icon to the right edge of the white card. This code sets no
                   // click listener on it.
                   addRule(RelativeLayout.ALIGN_RIGHT, R.id.challenge_alter_container)
               }
           }
       }.view.let {
           CommonDialog(it,R.style.AlertDialogTransparent)
       }
    }
    /**
     * The same UI-to-CommonDialog pattern as laboratory. It is a prompt whose left button is wired
     * to ChallengeDismissDialogAction and right button to ChallengeDismissAndPlayAction, both
     * built with this activity.
     */
    val dialog: CommonDialog by lazy {
        UI {
            relativeLayout {
                relativeLayout {
                    backgroundResource = R.drawable.background_white_round3
                    textView {
                        text = "当前为非WIFI环境,是否使用流量观看视频"
                        horizontalPadding = dip(40)
                        gravity = Gravity.CENTER
                        textColorResource = R.color.color_515253
                        textSize = 15f
                    }.lparams {
                        centerInParent()
                    }
                    ankoView({ LineView(it) }, theme = 0) {
                        backgroundResource = R.color.color_E5E5E5
                    }.lparams(matchParent, dip(1)) {
                        alignParentBottom()
                        // Sits 49dp above the card's bottom, just over the 48dp button row, so the
                        // line separates the text from the buttons.
                        bottomMargin = dip(49)
                    }
                    linearLayout {
                        button {
                            text = "暂停播放"
                            textSize = 16f
                            textColorResource = R.color.color_666
                            backgroundDrawable = null
                            this.onClick(ChallengeDismissDialogAction(this@ChallengeActivity))
                        }.lparams(0, dip(48), 1f)
                        ankoView({ LineView(it) }, theme = 0) {
                            backgroundResource = R.color.color_E5E5E5
                        }.lparams(dip(1), dip(48))
                        button {
                            text = "继续播放"
                            textSize = 16f
                            textColor = Color.BLACK
                            backgroundDrawable = null
                            this.onClick(ChallengeDismissAndPlayAction(this@ChallengeActivity))
                        }.lparams(0, dip(48), 1f)
                    }.lparams(matchParent, wrapContent) {
                        alignParentBottom()
                    }
                }.lparams(dip(245), dip(185)) {
                    topMargin = dip(65)
                    centerHorizontally()
                }
                imageView {
                    imageResource = R.mipmap.icon_wifi_state
                }.lparams(dip(114), dip(106)) {
                    centerHorizontally()
                }
            }
        }.view.let {
            CommonDialog(it,R.style.AlertDialogTransparent)
        }
    }

    /**
     * Built on first access, with this activity as its only argument.
     */
    val videoShareDialog:ShareDialog by lazy { ShareDialog(this@ChallengeActivity) }


    /**
     * When presenter.onBackPressed returns true the press is consumed and nothing else runs.
     * Otherwise super handles it, and the root of the current task is then checked, so that a
     * screen not opened from MainActivity still returns to it.
     */
    override fun onBackPressed() {
        presenter.onBackPressed().let {if(it) return;  }
        super.onBackPressed()
        //1、获取ActivityManager
        val activityManager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        //2、获取当前任务栈
        val list: List<ActivityManager.RunningTaskInfo> = activityManager.getRunningTasks(1)
        //3、获取ComponentName
        val componentName = list[0].baseActivity
        //4、如果任务栈底不是MainActivity，则启动MainActivity
        if(componentName?.className!=MainActivity::class.java.name){
            // Anko's reified helper builds an Intent for MainActivity and starts it from this
            // activity.
            startActivity<MainActivity>()
        }
    }
    /**
     * Every EventMessage the base activity delivers is passed to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) { presenter.message(eventMessage) }
}
