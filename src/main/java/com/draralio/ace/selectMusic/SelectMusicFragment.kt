/*
 * Builds the music-picker panel as a bottom sheet: a header row of upload, record and cancel
 * controls, a search bar, a main music list and a white search overlay that covers the list. A
 * lazily built upload dialog limits what can be typed into the name and URL fields. Lifecycle
 * calls, back presses, event messages and activity results are passed on to the presenter, which
 * reaches the views through the public fields. The first data load is held back until the enter
 * animation ends, and visible list rows are told by hand when the panel is hidden or shown again.
 */
package com.draralio.ace.selectMusic

import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.base.BaseViewHolder
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.dialog.CommonDialog
import com.draralio.ace.selectMusic.musicList.head.MusicHeadView
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.PermissionCode
import com.draralio.widget.AceSearchView
import com.draralio.widget.CycleProgressBar
import com.draralio.widget.LineView
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.textChangedListener
import org.jetbrains.anko.support.v4.UI

class SelectMusicFragment : BaseFragment() {

    /**
     * Lazy, so the presenter is created on first use and holds this fragment.
     */
    internal val presenter by lazy { SelectMusicPresenter(this) }
    //标题
    lateinit var titleText: TextView
    //上传按钮
    lateinit var upLoadText: TextView
    //更新按钮
    lateinit var updateImage: ImageView
    //录音按钮
    lateinit var startRecordText: TextView
    //录音图片
    lateinit var startRecordImage: ImageView
    //无数据提示
    lateinit var nullText: TextView
    //音乐列表
    lateinit var recycleView: RecyclerView
    //头部View
    val headView by lazy {
        // The activity!! throws if this is first read while the fragment is detached from its
        // activity.
        MusicHeadView(activity!!, HeadItemClickListener(this))
    }
    //普通音乐列表适配器
    val musicAdapter by lazy {
        HeadFootRecycleAdapter(MusicHolderFactory(this), MusicHolderFactory(this),
                clickItem = MusicItemClickHandler(this))
    }
    //查找音乐界面
    lateinit var searchContent: LinearLayout
    //查找音乐输入框
    lateinit var searchView: AceSearchView
    //查找音乐提示
    lateinit var searchText: TextView
    //查找结果列表
    lateinit var searchRecycle: RecyclerView
    //查找音乐列表适配器
    val searchAdapter by lazy {
        CommonRecycleAdapter(SearchHolderFactory, SearchItemClickHandler(this))
    }

    //本地音乐取消按钮
    private lateinit var localCancel: Button
    //本地音乐列表适配器
    val localAdapter by lazy {
        CommonRecycleAdapter(LocalHolderFactory, LocalItemClickListener(this))
    }
    //音乐进度界面
    lateinit var progressView: CycleProgressBar

    //音乐上传界面
    val uploadMusicDialog: CommonDialog by lazy {
        // The card (UploadMusicDialogUi) hands its two fields over as it is built; the rules below
        // are added to them.
        val dialog = CommonDialog(UI { UploadMusicDialogUi(this@SelectMusicFragment).createView(this) }.view, R.style.AlertDialogTransparent, true)
        // editMusicName is lateinit, so the UI call above must have run and assigned it before
        // this block reads it; otherwise the read throws.
        editMusicName.apply {
            imeOptions = EditorInfo.IME_ACTION_NEXT
            // Returning true consumes both the down and up events for Enter, so no newline is ever
            // inserted; every other key passes through.
            onKey { _, keyCode, _ ->
                //Disable spanning to next line
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    return@onKey true
                else
                    return@onKey false
            }
            // oldString is the last accepted value and lives only in this lazy block; it starts
            // empty.
            var oldString = ""
            textChangedListener {
                onTextChanged { _, _, _, _ ->
                    if (text.length > 20) {
                        // Puts back the last accepted text. For example, typing a 21st character
                        // restores the earlier 20, and pasting 25 characters into an empty field
                        // restores "". The setText fires this listener again with the shorter
                        // text, which then lands in the else branch.
                        setText(oldString)
                        context.toast(R.string.too_long_no_input).show()
                    } else {
                        oldString = this@apply.text.toString()
                    }
                }
            }
            // Gaining focus in either field clears focus from the other, so at most one of the two
            // holds it.
            onFocusChange { _, hasFocus ->
                if (hasFocus) editMusicUrl.clearFocus()
            }
        }
        editMusicUrl.apply {
            imeOptions = EditorInfo.IME_ACTION_DONE
            onKey { _, keyCode, _ ->
                //Disable spanning to next line
                if (keyCode == KeyEvent.KEYCODE_ENTER)
                    return@onKey true
                else
                    return@onKey false
            }
            onFocusChange { _, hasFocus ->
                if (hasFocus) editMusicName.clearFocus()
            }
            var oldString = ""
            textChangedListener {
                onTextChanged { _, _, _, _ ->
                    val reg = "^(http|www|ftp|)?(://)?(([0-9]{1,3}\\.){3}[0-9]{1,3}|([0-9a-z_!~*'()-]+\\.)*([0-9a-z][0-9a-z-]{0,61})?[0-9a-z]\\.[a-z]{2,6})(:[0-9]{1,4})?((/?)|(/[0-9a-zA-Z_!~*'().;?:@&=+\$,%#-]+)+/?)$"
                    // The URL field allows up to 200 characters, using the same revert-and-toast
                    // rule as the name field.
                    if (text.length > 200) {
                        setText(oldString)
                        context.toast(R.string.too_long_no_input).show()
                    } else {
                        oldString = this@apply.text.toString()
                        // A non-empty value that fails the pattern only raises a toast. The text
                        // is still kept and stored as oldString.
                        if (!TextUtils.isEmpty(oldString) && !oldString.matches(Regex(reg))) context.toast("url不符合格式")
                    }
                }
            }
        }
        // Clearing both fields on dismiss means the next show starts empty. Each setText("") also
        // resets oldString through the listeners, and the empty URL skips the pattern check.
        dialog.setOnDismissListener {
            editMusicName.setText("")
            editMusicUrl.setText("")
        }
        dialog
    }

    lateinit var editMusicName: EditText
    lateinit var editMusicUrl: EditText
    //取消按钮
    lateinit var  cancelImage: ImageView

    //加载进度条
    val progressDialog by lazy {
        CommonDialog(UI(ProgressDialogUi(this)).view, R.style.AlertDialogTransparent, false)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        presenter.onHiddenChanged(hidden)
        if (!hidden) {
            // Hiding a fragment only changes view visibility, so the rows stay attached to the
            // window. Their holders get no attach or detach callback unless it is sent by hand
            // here.
            if (isResumed) {
                val last = (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                val first = (recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                (first..last).map { recycleView.findViewHolderForAdapterPosition(it) }.forEach {
                    val holder = it as? BaseViewHolder ?: return@forEach
                    holder.onViewAttachedToWindow()
                }
            }
        }else {
            if (isResumed) {
                val last = (recycleView.layoutManager as LinearLayoutManager).findLastVisibleItemPosition()
                val first = (recycleView.layoutManager as LinearLayoutManager).findFirstVisibleItemPosition()
                (first..last).map { recycleView.findViewHolderForAdapterPosition(it) }.forEach {
                    val holder = it as? BaseViewHolder ?: return@forEach
                    holder.onViewDetachedFromWindow()
                }
                // Hiding the panel also resets the search bar. This happens only while the
                // fragment is resumed.
                searchView.resetSearch()
            }
        }
    }

    override fun onDestroyView() {
        // Each lifecycle override runs the framework's super call first and then tells the
        // presenter.
        super.onDestroyView()
        presenter.onDestroyView()
    }

    override fun onPause() {
        super.onPause()
        presenter.onPause()
    }

    override fun onResume() {
        super.onResume()
        presenter.onResume()
    }

    override fun createView(): View = UI {
        frameLayout {
            topPadding = dip(25)
            // The outer frame handles taps that reach it, outside the white card or on card areas
            // that do not take clicks, as a back press.
            onClick { BackPressClickAction(this@SelectMusicFragment)(this, it!!) }

            verticalLayout {
                // Lets the card itself take focus.
                isFocusable = true
                isFocusableInTouchMode = true
                backgroundResource = R.drawable.background_white_round_top8
                relativeLayout {
                    leftPadding = dip(5)
                    rightPadding = dip(5)
                    gravity = Gravity.CENTER_VERTICAL

                    upLoadText = textView {
                        id = R.id.music_update_text
                        setTextColorResource(R.color.color_666)
                        textSize = 14f
                        setPadding(dip(10),dip(10),dip(2),dip(10))
                        setText(R.string.upload)
                        onClick { UploadClickAction(this@SelectMusicFragment)(this, it!!) }
                    }.lparams(wrapContent, wrapContent) { alignParentLeft();centerVertically() }

                    updateImage = imageView {
                        id = R.id.music_update_image
                        verticalPadding = dip(16)
                        imageResource = R.mipmap.icon_update_video
                        onClick { UploadButtonClickAction(this@SelectMusicFragment)(this, it!!) }
                    }.lparams(wrapContent, dip(44)){ rightOf(R.id.music_update_text);centerVertically() }

                    titleText = textView {
                        setPadding(dip(15),dip(15),dip(15),dip(15))
                        textColor = Color.BLACK
                        textSize = 17f
                        setText(R.string.chooseMusic)
                        // The empty handler makes the title clickable, so a tap on it is used up
                        // here and does not fall through to the frame's back-press handler.
                        onClick { }
                    }.lparams(wrapContent, wrapContent) { centerHorizontally() }

                    startRecordImage = imageView {
                        id = R.id.music_record_image
                        imageResource = R.mipmap.right_enter_balck
                        onClick { NoMusicRecordButtonClickAction(this@SelectMusicFragment)(this, it!!) }
                    }.lparams(wrapContent, dip(12)) { alignParentRight();centerVertically();rightMargin = dip(15) }

                    startRecordText = textView {
                        setTextColorResource(R.color.color_666)
                        textSize = 14f
                        setPadding(dip(10),dip(10),dip(2),dip(10))
                        setText(R.string.start_shoot_movie)
                        onClick { NoMusicRecordClickAction(this@SelectMusicFragment)(this, it!!) }
                    }.lparams(wrapContent, wrapContent) { centerVertically();leftOf(R.id.music_record_image) }

                    cancelImage = imageView {
                        // Starts hidden and overlaps the record controls on the right. Tapping it
                        // asks the presenter to cancel the data being shown.
                        visibility = View.GONE
                        imageResource = R.mipmap.cancel_x_black
                        onClick { presenter.cancelShowData() }
                    }.lparams(dip(25), dip(25)) { rightMargin = dip(5);topMargin = dip(5);alignParentRight() }

                }.lparams(matchParent,wrapContent)

                // The search view's callbacks all receive this fragment and are set when the view
                // is built.
                searchView = ankoView({ AceSearchView(it) }, 0) {
                    clickSearch = SearchSubmitListener(this@SelectMusicFragment)
                    // Closing search hides the results overlay; resetting is handled separately
                    // through resetListener.
                    closeListener = SearchStopAction(this@SelectMusicFragment)
                    resetListener = ClearSearchAction(this@SelectMusicFragment)
                    stateChange = SearchToggleListener(this@SelectMusicFragment)
                }.lparams(matchParent, dip(35)) { leftMargin = dip(10);bottomMargin = dip(15) }

                relativeLayout {
                    nullText = textView {
                        setTextColorResource(R.color.black_transparent)
                        textSize = 15f
                        visibility = View.GONE
                        // The empty-list hint starts hidden.
                        text = "未找到任何视频文件"
                    }.lparams(wrapContent, wrapContent) { centerInParent() }

                    verticalLayout {
                        id = R.id.video_local_cancel
                        backgroundColor = Color.WHITE

                        ankoView({ LineView(it) }, 0) {
                            setBackgroundResource(R.color.color_F2)
                        }.lparams(matchParent, dip(1))

                        // The bottom cancel bar sits under a one-pixel divider.
                        localCancel = button {
                            id = R.id.video_local_cancel
                            setTextColorResource(R.color.color_333)
                            textSize = 15f
                            backgroundColor = Color.WHITE
                            setText(R.string.cancel_text)
                            onClick { CancelClickAction(this@SelectMusicFragment)(this, it!!) }
                        }.lparams(matchParent, dip(45))
                    }.lparams { alignParentBottom() }

                    // The main list sits above the cancel bar.
                    recycleView = recyclerView {
                        id = R.id.search_recycle
                        layoutManager = LinearLayoutManager(activity)
                        adapter = musicAdapter
                        // A null item animator turns off the add, remove and change animations
                        // when items are updated.
                        itemAnimator = null
                    }.lparams(matchParent, matchParent) { above(R.id.video_local_cancel) }

                    // This is added after the list and fills the same space, so when made visible
                    // it covers the list. Its empty click handler keeps taps from reaching the
                    // list or the frame below.
                    searchContent = verticalLayout {
                        onClick { }
                        backgroundColor = Color.WHITE
                        visibility = View.GONE

                        searchText = textView {
                            textColorResource = R.color.color_A09FA5
                            textSize = 15f
                            gravity = Gravity.CENTER_HORIZONTAL
                            // The hint text is HTML from a string resource. Tapping it builds the
                            // upload dialog on its first use and shows it.
                            text = Html.fromHtml(resources.getString(R.string.search_music_upload))
                            visibility = View.GONE
                            onClick { uploadMusicDialog.show() }
                        }.lparams(matchParent,wrapContent)

                        // Search results get their own list and adapter, separate from the main
                        // list.
                        searchRecycle = recyclerView {
                            id = R.id.music_recycle
                            layoutManager = LinearLayoutManager(activity)
                            adapter = searchAdapter
                            itemAnimator = null
                        }.lparams(matchParent, wrapContent) { topMargin = dip(15) }

                    }.lparams(matchParent, matchParent)
                }
            }
        }
    }.view

    override fun onBackPress(): Boolean {
        // The presenter is told first. The result from super decides whether the back press is
        // consumed.
        presenter.onBackPress()
        return super.onBackPress()
    }

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation? {
        return when {
            // The enter case is checked first, so the EDIT argument only affects exit.
            enter ->
                AnimationUtils.loadAnimation(activity,R.anim.dialog_bottom_enter).apply {
                    setAnimationListener(object : Animation.AnimationListener{
                        override fun onAnimationRepeat(animation: Animation?) { }
                        // Data loading starts only once the slide-in animation finishes, not when
                        // the view is created.
                        override fun onAnimationEnd(animation: Animation?) { presenter.initData() }
                        override fun onAnimationStart(animation: Animation?) { }
                    })
                }
            // When opened with the EDIT value, leaving uses no custom animation. Every other exit
            // uses the bottom exit animation.
            arguments?.get(ArgumentKey.FRAGMENT_SELECT_MUSIC_FROM.value) == ArgumentValue.EDIT -> null
            else -> AnimationUtils.loadAnimation(activity,R.anim.dialog_bottom_exit)
        }
    }

    /**
     * Event messages go straight to the presenter without any filtering.
     */
    override fun message(eventMessage: EventMessage) { presenter.message(eventMessage) }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // The presenter re-checks local music or local video for the two permission request
            // codes whatever the resultCode is. Other codes do nothing here, and super is called
            // for every code.
            PermissionCode.REQUEST_LOCAL_MUSIC_CODE.value -> presenter.checkLocalMusic()
            PermissionCode.REQUEST_LOCAL_VIDEO_CODE.value -> presenter.checkLocalVideo()
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

}
