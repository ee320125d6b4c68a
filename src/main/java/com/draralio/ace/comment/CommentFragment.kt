/*
 * A comment panel built with Anko: a list of comments, a fixed 45dp input bar with a send button,
 * a view over the input for jumping to login, and an empty-state label. The widgets are made in
 * createView and kept in lateinit fields, while a lazily created CommentPresenter handles clicks,
 * the IME send action and event-bus messages. initData adds a global layout listener that measures
 * the soft keyboard and lifts the edit box above it. Data loading starts only 100 ms after the
 * enter animation ends, and onDestroyView cancels that job and removes the listener.
 */
package com.draralio.ace.comment

import android.graphics.Color
import android.graphics.Rect
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.InputFilter
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.common.CommonViewHolder
import com.draralio.ace.common.HeadFootRecycleAdapter
import com.draralio.ace.utils.ArgumentKey
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.*
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.sdk25.coroutines.onEditorAction
import org.jetbrains.anko.support.v4.UI

class CommentFragment: BaseFragment() {

    /**
     * Built on first use, with this fragment as its argument.
     */
    private val presenter: CommentPresenter by lazy { CommentPresenter(this) }

    /**
     * These non-private fields are assigned only inside createView's apply blocks, so reading one
     * before createView runs throws UninitializedPropertyAccessException.
     */
    lateinit var recycleView:RecyclerView
    lateinit var commentEdit: EditText
    lateinit var textTitle:TextView
    lateinit var commentNull:TextView
    lateinit var sendImage: ImageView
    lateinit var isLoginView: View
    lateinit var footView: TextView
    /**
     * Written by the layout listener: true while the covered height at the bottom of the window is
     * at least 80dp.
     */
    var softShow:Boolean = false

    private var globalLayoutListener: ViewTreeObserver.OnGlobalLayoutListener? = null
    /**
     * The first nonzero covered height seen while the keyboard counts as hidden (for example a
     * 126px navigation bar); edit-box shifts are measured from it.
     */
    private var min:Int = 0
    private var loadJob: Job? = null

    /**
     * The factory builds each CommentItemView in its own AnkoContext; the pool is handed to every
     * item view holder.
     */
    private val viewPool:ViewPool<CommentItemView> by lazy { ViewPool<CommentItemView>{ context -> AnkoContext.create(context).apply { ankoView(::CommentItemView, 0) {} }.view as CommentItemView } }
    override fun initData() {
        view?.apply {
            // Only one listener is ever added, so calling initData again does not stack listeners.
            if (null == globalLayoutListener){
                globalLayoutListener = ViewTreeObserver.OnGlobalLayoutListener {
                    val rect = Rect()
                    this@apply.getWindowVisibleDisplayFrame(rect)
                    // Covered height = root view height minus visible frame height, e.g. 2000 -
                    // 1100 = 900px when the keyboard is up.
                    var bottom = this@apply.rootView.height - (rect.bottom - rect.top)
                    // Anything under 80dp is taken as no keyboard, so a navigation bar is not
                    // mistaken for it.
                    if (bottom < context.dip(80)){
                        // When the keyboard closes with nothing typed, the presenter resets the
                        // input state.
                        if (commentEdit.text.isEmpty()){
                            presenter.resetEdit()
                        }
                        softShow = false
                        if (min == 0 && bottom != 0){
                            min = bottom
                        }
                    }else{
                        softShow = true
                    }
                    // With min = 126 and bottom = 900 this gives -774, lifting the box just above
                    // the keyboard; with the keyboard hidden and bottom = min it gives 0.
                    commentEdit.translationY = -bottom.toFloat() + min
                }
                viewTreeObserver?.addOnGlobalLayoutListener(globalLayoutListener)
            }
        }
    }

    override fun createView(): View = UI {
            relativeLayout { //点击空白出关闭
                onClick { activity?.onBackPressed() }
                verticalLayout { //内容布局
                    setBackgroundColorResource(R.color.color_15132B)
                    relativeLayout {
                        textView { //title
                            setTextResource(R.string.comment)
                            textColor = 0xFFFFFFFF.toInt()
                            textSize = 14f
                        }.lparams(wrapContent, wrapContent){
                            centerInParent()
                        }.apply {
                            textTitle = this
                        }
                        imageView { //取消按钮
                            setImageResource(R.mipmap.icon_cancel_xx)
                            val dip = context.dip(5)
                            setPadding(dip, dip,dip, dip)
                            onClick { activity?.onBackPressed() }
                        }.lparams(dip(20), dip(20)){
                            alignParentRight()
                            centerVertical()
                            rightMargin = dip(10)
                        }
                    }.lparams(matchParent, dip(40))

                    recyclerView { //列表
                        layoutManager = LinearLayoutManager(activity)
                        // The item holder factory ignores parent and viewType, passes the USER_ID
                        // argument or "" when it is absent, and sends reply clicks to the
                        // presenter; activity!! throws if the fragment is detached.
                        adapter = HeadFootRecycleAdapter(null, {
                            parent, viewType ->
                            CommentViewHolder.createViewHolder(activity!!, viewPool, arguments?.getString(ArgumentKey.USER_ID.value) ?: ""){
                                index, itemData, view -> presenter.clickReply(index, itemData, view)
                            }
                        }, null, {
                            context ->
                            CommonViewHolder(context.relativeLayout {
                                textView {
                                    textColor = Color.WHITE
                                    alpha = 0.4F
                                    textSize = 12F
                                    visibility = android.view.View.GONE
                                    gravity = Gravity.CENTER
                                    setText(R.string.loading_more)
                                }.lparams(matchParent, wrapContent){
                                    leftMargin = dip(10)
                                    topMargin = dip(10)
                                    centerHorizontal()
                                }.apply {
                                    footView = this
                                }
                            })
                        }, { view, index -> presenter.clickItemView(view, index)})
                    }.lparams(matchParent, matchParent).apply {
                        recycleView = this
                    }
                }.lparams(matchParent, (AppConfig.screenHeight * 0.8f).toInt()){
                    alignParentBottom ()
                    bottomMargin = dip(45)
                }

                editText { //评论框
                    textSize = 15f
                    // The editor-action check below compares against the same value.
                    imeOptions = EditorInfo.IME_ACTION_SEND
                    inputType = InputType.TYPE_CLASS_TEXT
                    id = R.id.video_list_comment
                    hint = "有爱评论，说点好听的"
                    textColor = 0xFFFFFFFF.toInt()
                    setHintTextColor(ContextCompat.getColor(activity!!, R.color.white_transparent))
                    setBackgroundColorResource(R.color.color_28273B)
                    setLeftPadding(dip(15))
                    // The 52dp right padding keeps typed text clear of the 45dp send button placed
                    // over the right end.
                    setRightPadding(dip(52))
                    // Input is capped at 500 characters.
                    filters = arrayOf(InputFilter.LengthFilter(500))
                    gravity = Gravity.CENTER_VERTICAL
                    onEditorAction { v, actionId, event -> if (actionId == EditorInfo.IME_ACTION_SEND) presenter.clickSend() }
                }.lparams(matchParent, dip(45)){
                    alignParentBottom()
                }.apply {
                    commentEdit = this
                }

                // Added after the edit box with the same size and bottom alignment, so it lies on
                // top of it and takes its clicks while visible, posting JUMP_LOGIN.
                view { //登录
                    onClick { EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN)) }
                }.lparams(matchParent, dip(45)){
                    alignParentBottom()
                }.apply {
                    isLoginView = this
                }

                // Added last of the bottom views, so it sits above both the edit box and the login
                // view in the right corner.
                imageView {
                    setImageResource(R.mipmap.icon_push)
                    padding = context.dip(13)
                    onClick { presenter.clickSend() }
                }.lparams(dip(45), dip(45)){
                    alignParentBottom()
                    alignParentRight()
                    rightMargin = dip(5)
                }.apply {
                    sendImage = this
                }

                textView { //没有评论显示时的 title
                    setTextColorResource(R.color.white_transparent)
                    setTextResource(R.string.comment_null)
                    gravity = Gravity.CENTER
                }.lparams(matchParent, wrapContent){
                    bottomMargin = dip(200)
                    alignParentBottom()
                }.apply {
                    commentNull = this
                }

            }
        }.view

    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if (enter){
            // On enter, loading waits for the slide-in to finish.
            AnimationUtils.loadAnimation(activity, R.anim.dialog_bottom_enter).apply {
                setAnimationListener(object : Animation.AnimationListener{
                    override fun onAnimationRepeat(animation: Animation?) {

                    }

                    override fun onAnimationEnd(animation: Animation?) {
                        // The job is kept so onDestroyView can cancel it; the isActive check after
                        // the 100 ms delay stops presenter.initData from running once it is
                        // cancelled.
                        loadJob = GlobalScope.launch(Dispatchers.Main) {
                            delay(100)
                            if (isActive){
                                presenter.initData()
                            }
                        }
                    }

                    override fun onAnimationStart(animation: Animation?) {

                    }
                })
            }
        }else{
            // Exit uses its own animation with no listener.
            AnimationUtils.loadAnimation(activity, R.anim.dialog_bottom_exit)
        }
    }

    /**
     * Event-bus messages go to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) { presenter.message(eventMessage)}

    override fun onDestroyView() {
        // The pending load is cancelled first so it cannot reach the presenter after the view is
        // gone.
        loadJob?.cancel()
        loadJob = null
        super.onDestroyView()
        // The listener is removed and cleared so a later initData can add a fresh one.
        if (null != globalLayoutListener){
            view?.apply {
                viewTreeObserver?.removeOnGlobalLayoutListener(globalLayoutListener)
                globalLayoutListener = null
            }
        }
    }
}
