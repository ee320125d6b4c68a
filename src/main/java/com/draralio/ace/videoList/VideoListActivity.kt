/*
 * Builds a full-screen, page-by-page video list screen with Anko and passes nearly every user
 * action, event-bus message and lifecycle callback to a VideoListPresenter. createView stacks
 * several views: a swipe-refresh RecyclerView that snaps one page at a time, a back button, a
 * comment box at the bottom, a view over that box, a divider line and a full-screen container.
 * initData then starts the presenter and keeps the comment box above the soft keyboard. The
 * dialogs are built the first time they are used, and their buttons call back into the presenter.
 * The back key asks the presenter first and may then open MainActivity.
 */
package com.draralio.ace.videoList

import android.app.ActivityManager
import android.content.Context
import android.graphics.Color
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.RelativeLayout
import com.draralio.ace.R
import com.draralio.ace.base.BaseActivity
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.home.video.AceVideoHolder
import com.draralio.ace.main.home.video.GoodDialog
import com.draralio.ace.main.home.video.ShareDialog
import com.draralio.ace.main.home.video.ThinkDialog
import com.draralio.ace.main.home.video.VideoRecycleAdapter
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.widget.AceSwipeRefreshLayout
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.widget.AcePagerSnapHelper
import com.draralio.widget.CycleProgressBar
import com.draralio.widget.LineView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onEditorAction

class VideoListActivity : BaseActivity() {
    /**
     * Holds the first root-to-visible-frame gap the layout listener measures. Later gaps are
     * measured against it, so that first gap counts as "no keyboard".
     */
    var min: Int = 0
    lateinit var refresh: AceSwipeRefreshLayout
    lateinit var commentEdit: EditText
    lateinit var isLoginView: View
    /**
     * Created the first time it is used. It is given this activity, so it can reach the public
     * views and dialogs below.
     */
    val presenter: VideoListPresenter by lazy{
        VideoListPresenter(this)
    }
    lateinit var recycleView:RecyclerView
    /**
     * Stays null until progressDialog is first used, because it is only set inside that lazy
     * block.
     */
    var progressView:CycleProgressBar?=null

    override fun initData() {
        presenter.initData()
        // Moves the comment box up by the height the soft keyboard takes
        commentEdit.viewTreeObserver?.addOnGlobalLayoutListener {
            val rect = Rect()
            commentEdit.getWindowVisibleDisplayFrame(rect)
            val rootHeight = commentEdit.rootView.getHeight()
            // The gap is the part of the root view that lies outside the visible frame. For
            // example, with a 1920 px root, a 1080 px visible frame and a baseline of 72, the gap
            // is 840, so transY is -840 + 72 = -768 and the box moves up 768 px. When the keyboard
            // closes, the gap returns to 72 and transY returns to 0.
            val height = rootHeight - (rect.bottom - rect.top)

            if (min==0){
                min=height
            }
            val transY = -height + min
            commentEdit.translationY = transY.toFloat()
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

    override fun createView() {
        // Keeps the screen on while this window is shown, so playback is not cut off when the
        // screen would time out.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        relativeLayout {
            val refreshLayout = ankoView({ AceSwipeRefreshLayout(it) }, theme = 0) {
                canRefresh = false
                // canRefresh starts false. When a refresh does fire, the presenter handles it.
                setOnRefreshListener { presenter.onRefresh() }
                val recycle = recyclerView {
                    isFocusable = true
                    isNestedScrollingEnabled = false
                    requestFocus()
                    id = R.id.video_list_recycle
                    layoutManager = LinearLayoutManager(this@VideoListActivity)
                    // The holder factory passes lambdas, so each holder asks the presenter for its
                    // pure and looper flags every time it needs them instead of keeping a copy.
                    // Player state changes go back to the presenter. The trailing lambda passes
                    // item clicks on with the view and its position.
                    adapter = VideoRecycleAdapter({ context, _ ->
                        AceVideoHolder(context, {presenter.isPure()},
                            {presenter.isLooper()}).also {
                            it.from = ArgumentValue.VIDEO_LIST
                            it.onStateChange = { state ->
                                presenter.onPlayerStateChange(state)
                            }

                        }
                    }) { view, i ->
                        presenter.clickItem(view, i)
                    }
                    addOnScrollListener(object : RecyclerView.OnScrollListener(){
                        override fun onScrollStateChanged(recyclerView: RecyclerView, newState: Int) {
                            // Reports a position only after scrolling settles.
                            // findLastCompletelyVisibleItemPosition returns
                            // RecyclerView.NO_POSITION (-1) when no item is fully visible, and
                            // that value is passed on as it is.
                            if (newState == RecyclerView.SCROLL_STATE_IDLE){
                                val layoutManager = layoutManager as LinearLayoutManager
                                presenter.updatePagerPosition(layoutManager.findLastCompletelyVisibleItemPosition())
                            }
                        }
                    })
                }
                recycleView=recycle
                // Records each snapped page in index. For page 0 it waits 500 ms on the main
                // thread and reports page 0 only if index is still 0. If the user snaps to another
                // page within that time, the delayed report is dropped.
                val snapHelper = AcePagerSnapHelper{ index ->
                    this@VideoListActivity.index = index
                    if (this@VideoListActivity.index == 0) {
                        GlobalScope.launch(Dispatchers.Main) {
                            delay(500)
                            if (isActive && this@VideoListActivity.index == 0) {
                                presenter.updatePagerPosition(this@VideoListActivity.index)
                            }
                        }
                    }
                }
                snapHelper.attachToRecyclerView(recycleView)
            }
            refresh = refreshLayout
            val back = imageView {
                setPadding(dip(5), dip(5), dip(5), dip(5))
                onClick { onBackPressed() }
                setImageResource(R.mipmap.back_left_white)
            }
            // The top margin is the status bar height plus 5 dp. When AppConfig.statusheight is 0
            // or less, a fixed 25 dp is used.
            back.layoutParams = (RelativeLayout.LayoutParams(dip(30), dip(30))).also {
                it.leftMargin = dip(10)
                it.topMargin = if(AppConfig.statusheight>0) AppConfig.statusheight+dip(5) else dip(25)
            }
            val comment = editText {
                hint = "喜欢就要说出来"
                textSize = 15f
                id=R.id.video_list_comment
                alpha = 0.8f
                this.imeOptions = EditorInfo.IME_ACTION_SEND
                // Only the IME send action posts a comment. Other editor actions are ignored.
                onEditorAction { _, actionId, _ ->
                    if (actionId == EditorInfo.IME_ACTION_SEND){
                        presenter.sendComment()
                    }
                }
                inputType= InputType.TYPE_CLASS_TEXT
                setHintTextColor(ContextCompat.getColor(this@VideoListActivity,R.color.color_999))
                setTextColor(Color.WHITE)
                backgroundDrawable = null
                leftPadding = dip(15)
                gravity = Gravity.CENTER_VERTICAL
            }
            // A 50 dp row pinned to the bottom. Its translationY is changed by the keyboard
            // listener in initData.
            comment.layoutParams=RelativeLayout.LayoutParams(matchParent,
                dip(50)).also {
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            commentEdit = comment

            // A 45 dp view added after the comment box and pinned to the bottom, so it lies over
            // the lower part of the box. Login state is checked once, here, to hide it. Tapping it
            // posts JUMP_LOGIN on the event bus.
            val loginView = view {
                if (AppConfig.isLogin)visibility = View.GONE
                onClick { EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))}
            }
            loginView.layoutParams = RelativeLayout.LayoutParams(matchParent,dip(45)).also {
                it.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
            }
            this@VideoListActivity.isLoginView = loginView

            // A 1 px line placed right above the comment box by using the box's id.
            ankoView({ LineView(it) }, theme = 0) {
                alpha = 0.5f
                setBackgroundResource(R.color.color_A2)
            }.lparams(matchParent,1){above(R.id.video_list_comment)}
            // Added last, so this matching container is drawn above every other child.
            frameLayout { id = R.id.container }.lparams(matchParent,matchParent)
        }
    }
    /**
     * Tapping a share item passes its index to clickShareItem, and the more action goes to
     * clickReport.
     */
    val shareDialog: ShareDialog by lazy {
        ShareDialog(this,clickItem={index ->
                    presenter.clickShareItem(index)
            },clickMore = {presenter.clickReport(it)})
    }
    val thinkDialog: ThinkDialog by lazy {
        ThinkDialog(this,clickItem = {presenter.clickThink(it)})
    }
    /**
     * The last page index reported by the snap helper. The delayed page-0 check reads it again.
     */
    var index = 0
    val goodDialog: GoodDialog by lazy {
        GoodDialog(this, R.style.Dialog_Bottom){
            presenter.clickGoodShare()
        }
    }

    /**
     * Built the first time it is shown. Building it also sets progressView, which starts at
     * percent 0. Dismissing the dialog in any way cancels the download through the presenter.
     */
    val progressDialog:CommonDialog by lazy {
        this.UI {
            relativeLayout {
                verticalLayout {
                    verticalPadding = dip(14)
                    gravity = Gravity.CENTER_HORIZONTAL
                    backgroundResource = R.drawable.background_black_transparent_round9
                    progressView = ankoView({ CycleProgressBar(it) }, theme = 0) {
                        id=R.id.music_dialog_progress
                        percent = 0
                        textSize = 10f
                        progressColor = ContextCompat.getColor(context,R.color.white)
                        progressWith = context.dip(3)
                    }.lparams(dip(40), dip(40))

                    textView("正在保存到相册"){
                        textSize = 12f
                        textColor = Color.WHITE
                    }.lparams{
                        topMargin = dip(10)
                    }
                }.lparams(dip(120), wrapContent) {
                    centerInParent()
                }
            }
        }.run {
            CommonDialog(view, R.style.AlertDialogTransparent, false, true).apply {
                setOnDismissListener {
                    presenter.cancelDownload()
                }
            }
        }
    }

    /**
     * Asks whether to download over mobile data. Cancel calls dismissNetDialog and Continue calls
     * goonDownload, so the presenter decides what happens next.
     */
    val netDialog: CommonDialog by lazy {
        this.UI{
            relativeLayout {
                relativeLayout {
                    backgroundResource= R.drawable.background_white_round3
                    textView {
                        text="当前为非WIFI环境,是否使用流量下载视频"
                        horizontalPadding = dip(40)
                        gravity = Gravity.CENTER
                        setTextColorResource(R.color.color_515253)
                        textSize = 15f
                    }.lparams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT){centerInParent()}

                    ankoView({ LineView(it) }, theme = 0) {
                            setBackgroundResource(R.color.color_E5E5E5)
                    }.lparams(matchParent,dip(1)){
                        // A 49 dp bottom margin puts this divider just above the 48 dp button row.
                        bottomMargin = dip(49)
                        alignParentBottom()
                    }

                    linearLayout {
                        button("取消"){
                            textSize=16f
                            setTextColorResource(R.color.color_666)
                            backgroundDrawable=null
                            onClick {
                               presenter.dismissNetDialog()
                            }
                        }.lparams(0,dip(48)){weight = 1f}
                        ankoView({ LineView(it) }, theme = 0) {
                            setBackgroundResource(R.color.color_E5E5E5)
                        }.lparams(dip(1),dip(48))
                        button("继续"){
                            textSize=16f
                            setTextColor(Color.BLACK)
                            backgroundDrawable=null
                            onClick {
                                presenter.goonDownload()
                            }
                        }.lparams(0,dip(48)){weight=1f}
                    }.lparams(matchParent,wrapContent){alignParentBottom()}
                }.lparams(dip(245),dip(185)){
                    // The card starts 65 dp from the top, and the 106 dp tall icon is centred from
                    // the top. So the icon hangs 41 dp over the card's upper edge.
                    topMargin = dip(65)
                    centerHorizontally()
                }

                imageView {
                    imageResource = R.mipmap.icon_wifi_state
                }.lparams(dip(114),dip(106)){
                    centerHorizontally()
                }
            }
        }.run { CommonDialog(view, R.style.AlertDialogTransparent) }
    }

    /**
     * Every event-bus message goes to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.event(eventMessage)
    }
    override fun onBackPressed() {
        // The normal back behaviour runs only when the presenter returns false, meaning it did not
        // handle the key itself.
        if (!presenter.onBackPress()){
            super.onBackPressed()
            val systemService = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
            // Only the top task is checked. If the list comes back empty, nothing more happens.
            val runningTasks = systemService.getRunningTasks(1)
            if(runningTasks.isEmpty()) return
            // Opens the main screen when this was the only activity left in a task not started from it
            if (runningTasks[0].baseActivity?.className!=MainActivity::class.java.name&&runningTasks[0].numActivities<=1){
                startActivity<MainActivity>()
            }

        }
    }

    /**
     * The presenter is torn down after the activity's own onDestroy has run.
     */
    override fun onDestroy() {
        super.onDestroy()
        presenter.onDestroy()
    }
}
