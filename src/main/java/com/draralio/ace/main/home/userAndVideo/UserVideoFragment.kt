/*
 * Builds, with the Anko DSL, a panel anchored to the bottom of the screen that shows a user's
 * avatar, nickname, fan and video counts, a follow button, a signature and a horizontal list of
 * videos. Every tap, back press and event message is handed to a lazily created
 * UserVideoPresenter. When the view is created, the fragment sends a USER_VIDEO_SHOW event that
 * says where the panel was opened from. Data loading waits until the slide-in animation ends plus
 * 100 ms, and tearing down the view cancels that pending load before the presenter is told.
 */
package com.draralio.ace.main.home.userAndVideo

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.common.CommonRecycleAdapter
import com.draralio.ace.widget.AceLinearLayoutManager
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.jetbrains.anko.*
import org.jetbrains.anko.recyclerview.v7.recyclerView
import org.jetbrains.anko.sdk25.coroutines.*
import org.jetbrains.anko.support.v4.UI

class UserVideoFragment : BaseFragment() {

    /**
     * Lazy, so the presenter is built on first use, which is the sendEvent call in createView; it
     * receives this fragment.
     */
    internal val presenter: UserVideoPresenter by lazy { UserVideoPresenter(this) }

    /**
     * The delayed load started when the enter animation ends; it stays null if that animation
     * never finishes.
     */
    private var loadJob: Job? = null

    override fun onDestroyView() {
        // Cancelled first so that a load still waiting out its 100 ms delay cannot call initData
        // after the views are gone.
        loadJob?.cancel()
        presenter.onDestroyView()
        super.onDestroyView()
    }

    /**
     * These are assigned only inside createView; reading any of them before it runs throws
     * UninitializedPropertyAccessException.
     */
    lateinit var avatar: ImageView
    lateinit var vipImage: ImageView
    lateinit var nickname: TextView
    lateinit var fansText: TextView
    lateinit var videoNum: TextView
    lateinit var follow: Button
    lateinit var signature: TextView
    lateinit var recycle: RecyclerView

    override fun createView(): View {
        // A missing arguments bundle, a missing key or a non-String value all fall back to
        // ArgumentValue.MAIN's name.
        val from = arguments?.get(ArgumentKey.USER_VIDEO_FROM.value) as? String ?: ArgumentValue.MAIN.name
        // Sent before any view exists, with isLooping false.
        presenter.sendEvent(EventMessage(EventType.USER_VIDEO_SHOW, UserVideoMessage(from = from, isLooping = false)))
        return UI {
            relativeLayout {
                // A tap on the outer layout routes to onBackPress; its Boolean result is ignored
                // here.
                onClick { onBackPress() }

                // The inner panel, pinned to the parent's bottom by the alignParentBottom rule at
                // its close, with a translucent background and 16/18 dp vertical padding.
                relativeLayout {
                    backgroundColorResource = R.color.black_transparent2
                    topPadding = dip(16)
                    bottomPadding = dip(18)

                    relativeLayout {
                        horizontalPadding = dip(15)

                        // The ids here and below are required because the RelativeLayout rules
                        // refer to sibling views by id, for example
                        // rightOf(R.id.user_video_avatar_container).
                        id = R.id.user_video_user_container
                        relativeLayout {
                            id = R.id.user_video_avatar_container
                            // The avatar, nickname, fans and video count all open the same
                            // presenter.jumpToMine action.
                            avatar = imageView {
                                id = R.id.user_video_avatar
                                onClick { presenter.jumpToMine() }
                            }.lparams(width = matchParent, height = matchParent)

                            // Hidden by default; a 12 dp badge pinned to the bottom-right corner
                            // of the 45 dp avatar box.
                            vipImage = imageView {
                                imageResource = R.mipmap.icon_vip_1
                                id = R.id.user_vip
                                visibility = View.GONE
                            }.lparams(width = dip(12), height = dip(12)) {
                                alignParentBottom()
                                alignParentRight()
                            }
                        }.lparams(width = dip(45), height = dip(45))

                        nickname = textView {
                            id = R.id.user_video_nickname
                            textSize = 14f
                            textColor = Color.WHITE
                            // Caps the nickname at 120 dp on one line and cuts the end with an
                            // ellipsis.
                            maxWidth = dip(120)
                            singleLine = true
                            typeface = Typeface.DEFAULT_BOLD
                            ellipsize = TextUtils.TruncateAt.END
                            onClick { presenter.jumpToMine() }
                        }.lparams(width = wrapContent, height = wrapContent) {
                            leftMargin = dip(13)
                            topMargin = dip(2)
                            rightOf(R.id.user_video_avatar_container)
                        }

                        fansText = textView {
                            id = R.id.user_video_fans
                            textSize = 14f
                            onClick { presenter.jumpToMine() }
                            textColorResource = R.color.color_B6
                        }.lparams(width = wrapContent, height = wrapContent) {
                            leftMargin = dip(13)
                            topMargin = dip(2)
                            rightOf(R.id.user_video_avatar_container)
                            below(R.id.user_video_nickname)
                        }

                        // Placed rightOf the fans text and below the nickname, so the two counts
                        // share one row.
                        videoNum = textView {
                            id = R.id.user_video_video_num
                            textSize = 14f
                            onClick { presenter.jumpToMine() }
                            textColorResource = R.color.color_B6
                        }.lparams(width = wrapContent, height = wrapContent) {
                            leftMargin = dip(10)
                            topMargin = dip(2)
                            rightOf(R.id.user_video_fans)
                            below(R.id.user_video_nickname)
                        }

                        // Starts hidden; it sits centred vertically at the right edge of the 45 dp
                        // user row.
                        follow = button {
                            id = R.id.user_video_follow
                            textResource = R.string.follow
                            textSize = 14f
                            textColor = Color.WHITE
                            padding = 0
                            visibility = View.GONE
                            backgroundResource = R.drawable.background_white_rect_round14
                            onClick { presenter.clickFollow() }
                        }.lparams(width = dip(63), height = dip(30)) {
                            centerVertically()
                            alignParentRight()
                        }

                    }.lparams(width = matchParent, height = dip(45))

                    // The 25 dp right padding versus 15 dp left keeps the signature text away from
                    // the panel's right edge.
                    signature = textView {
                        textColor = Color.WHITE
                        textSize = 14f
                        id = R.id.user_video_signature
                        leftPadding = dip(15)
                        rightPadding = dip(25)
                    }.lparams(width = matchParent, height = wrapContent) {
                        below(R.id.user_video_user_container)
                        topMargin = dip(10)
                    }

                    recycle = recyclerView {
                        // The view-type argument is ignored, so every item uses the same
                        // UserVideoViewHolder; item clicks pass the view and its position to the
                        // presenter.
                        var adapter = CommonRecycleAdapter(
                            { context: Context, _: Int -> UserVideoViewHolder.createViewHolder(context) }
                            , { view, position -> presenter.clickItem(view, position) }
                        )

                        // Horizontal and not reversed; the list is 199 dp tall, 12 dp below the
                        // signature.
                        layoutManager = AceLinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
                        this.adapter = adapter
                    }.lparams(width = matchParent, height = dip(199)) {
                        below(R.id.user_video_signature)
                        topMargin = dip(12)
                    }
                }.lparams(width = matchParent, height = wrapContent) { alignParentBottom() }
            }
        }.view
    }

    override fun onBackPress(): Boolean {
        return presenter.onBackPress()
    }

    /**
     * transit and nextAnim are ignored: entering always plays dialog_bottom_enter and schedules
     * the data load, and exiting always plays dialog_bottom_exit.
     */
    override fun onCreateAnimation(transit: Int, enter: Boolean, nextAnim: Int): Animation {
        return if (enter) {
            val enterAnimation = AnimationUtils.loadAnimation(activity, R.anim.dialog_bottom_enter)
            enterAnimation.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationStart(animation: Animation?) {}

                override fun onAnimationRepeat(animation: Animation?) {}

                override fun onAnimationEnd(animation: Animation?) {
                    // Load data shortly after the enter animation has finished
                    loadJob = GlobalScope.launch(Dispatchers.Main) {
                        // Runs on the main dispatcher; if loadJob is cancelled during the delay,
                        // initData is skipped.
                        delay(100)
                        if (isActive) {
                            presenter.initData()
                        }
                    }
                }
            })
            enterAnimation
        } else {
            AnimationUtils.loadAnimation(activity, R.anim.dialog_bottom_exit)
        }
    }

    /**
     * Event messages go to the presenter unchanged.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

}
