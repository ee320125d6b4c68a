/*
 * Builds the home screen: a full-screen container that swaps between a video child fragment and a
 * challenge child fragment, a title bar laid over it, and a hidden upload indicator. Tab selection
 * calls tabChanged, which shows one child and hides every other child in the child fragment
 * manager. It then posts an EventBus message so other screens learn of the switch. Back presses
 * and refreshes go to whichever child matches the tab index, and resume handling, clicks and
 * incoming messages go to HomePresenter.
 */
package com.draralio.ace.main.home

import android.graphics.Color
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.Toast
import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.main.challenge.ChallengeFragment
import com.draralio.ace.main.home.video.VideoFragment
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.widget.UploadView
import com.draralio.common.addFragment
import com.draralio.common.hideFragment
import com.draralio.common.showFragment
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest
import com.draralio.widget.AceTabLayout
import com.draralio.widget.LineView
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.alignParentRight
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.centerHorizontally
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.centerVertically
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.padding
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.sameRight
import org.jetbrains.anko.sameTop
import org.jetbrains.anko.sdk25.coroutines.onClick
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.wrapContent

class HomeFragment : BaseFragment() {
    private val videoFragment = VideoFragment()
    /**
     * Built lazily, so the challenge fragment only exists once the second tab is first chosen; the
     * video fragment is built with the home fragment because it is shown as soon as the view is
     * created.
     */
    private val challengeFragment by lazy { ChallengeFragment() }
    /**
     * Lazy so the presenter receives this fragment only on first use.
     */
    internal val presenter: HomePresenter by lazy { HomePresenter(this) }

    lateinit var uploadView: UploadView
    lateinit var redPoint: ImageView
    lateinit var title: RelativeLayout
    private lateinit var aceTab: AceTabLayout

    /**
     * Children of the outer RelativeLayout are drawn in order, so the title bar and upload view,
     * added after the container, sit on top of the child fragments' content.
     */
    override fun createView() = UI {
        relativeLayout {
            // The id is the target that addFragment puts both child fragments into.
            frameLayout {
                id = R.id.home_fragment_container
                layoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
            }
            title = relativeLayout {
                backgroundResource = R.drawable.background_home_title_black
                horizontalPadding = ctx.dip(16)
                imageView {
                    id = R.id.home_fragment_message
                    padding = ctx.dip(2)
                    imageResource = R.mipmap.icon_home_message
                    onClick { presenter.clickView(this@imageView) }
                }.lparams(ctx.dip(25), ctx.dip(27)) {
                    centerVertically()
                }
                // Pinned to the top-right corner of the message icon by sharing its right and top
                // edges; it starts as GONE, so other code must make it visible.
                redPoint = imageView {
                    visibility = View.GONE
                    imageResource = R.drawable.icon_red_point
                }.lparams(width = ctx.dip(8), height = ctx.dip(8)) {
                    sameRight(R.id.home_fragment_message)
                    sameTop(R.id.home_fragment_message)
                }
                // Starts as GONE. Index 0 is the first tab item and index 1 the second, matching
                // the branches in tabChanged, onBackPress and refresh.
                aceTab = ankoView({ AceTabLayout(it) }, theme = 0) {
                    visibility = View.GONE
                    textColor = ContextCompat.getColor(context, R.color.white_transparent7)
                    textSelectColor = Color.WHITE
                    selectTypeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                    textSize = 16F
                    textSelectSize = 19F
                    showLayer = true
                    tabItem("推荐", 1F)
                    tabItem("挑战", 1F)
                    indicatorWith = 0
                    onTabSelectAfter = { tabChanged(it) }
                }.lparams(ctx.dip(115), matchParent) {
                    centerInParent()
                }
                ankoView({ LineView(it) }, theme = 0) {
                    visibility =  View.GONE
                    setBackgroundResource(R.color.color_97)
                }.lparams(ctx.dip(1),ctx.dip(10)){
                    centerInParent()
                }
                imageView {
                    id = R.id.home_fragment_qrcode
                    padding = ctx.dip(2)
                    onClick { presenter.clickView(this@imageView) }
                    imageResource = R.mipmap.icon_main_qrcode
                }.lparams(ctx.dip(25), ctx.dip(27)) {
                    centerVertically()
                    alignParentRight()
                }
            }.lparams(wrapContent, ctx.dip(75)) {
                centerHorizontally()
                topMargin = ctx.dip(30)
            }
            // Starts as GONE; while visible, a tap only shows a toast and does not act on the
            // upload.
            uploadView = ankoView({ UploadView(it) }, theme = 0) {
                visibility = View.GONE
                onClick { Toast.makeText(ctx, "正在上传中...", Toast.LENGTH_SHORT).show() }
            }.lparams(ctx.dip(40), ctx.dip(40)) {
                topMargin = ctx.dip(20)
                alignParentRight()
                rightMargin = ctx.dip(55)
            }
        }
    }.view.apply {
        // Runs once the view is built, so the video child is in place before any tab is chosen.
        changeToHomeVideo()
    }

    /**
     * Any index other than 0 opens the challenge content; for example, index 1 and an unexpected
     * index 2 both do.
     */
    internal fun tabChanged(select: Int) {
        if (select == 0) {
            changeToHomeVideo()
        } else {
            changeToChallenge()
        }
    }

    /**
     * Adds the fragment with its tag on first use and shows it afterwards, so it is never added to
     * the container twice.
     */
    private fun changeToHomeVideo() {
        if (videoFragment.isAdded) {
            showFragment(videoFragment)
        } else {
            addFragment(videoFragment, R.id.home_fragment_container, videoFragment.fragmentTag)
        }
        // Hides every other child rather than only the challenge fragment, so anything else in the
        // child manager is hidden too.
        val fragments = childFragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != videoFragment)
                hideFragment(fragment)
        }
        // Posted on every switch, including the first call made while the view is built.
        EventBus.getDefault().post(EventMessage(EventType.JUMP_HOME_VIDEO))
    }


    private fun changeToChallenge() {
        if (challengeFragment.isAdded) {
            showFragment(challengeFragment)
        } else {
            addFragment(challengeFragment, R.id.home_fragment_container,challengeFragment.fragmentTag)
        }
        val fragments = childFragmentManager.fragments
        for (fragment in fragments) {
            if (fragment != challengeFragment)
                hideFragment(fragment)
        }
        // Only the switch to challenge is reported to the server; switching back to video is not.
        ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
                "referpage" to EventPage.HOME_PAGE.value,
                "action" to ActionID.TAB_CHANGE.value,
                "param1" to EventPage.HOME_CHALLENGE.value)
        EventBus.getDefault().post(EventMessage(EventType.JUMP_CHALLENGE))
    }

    /**
     * Uses the tab index, not which child is visible, to choose the fragment that handles back;
     * its Boolean result is passed straight through.
     */
    override fun onBackPress(): Boolean {
        return if (aceTab.selectIndex == 0) {
            videoFragment.onBackPress()
        } else {
            challengeFragment.onBackPress()
        }
    }

    fun refresh() = if (aceTab.selectIndex == 0) {
        videoFragment.refresh()
    } else {
        challengeFragment.refresh()
    }

    /**
     * Reset on each resume, so the duration sent in onPause covers only the latest resumed period.
     */
    private var resumeTime = System.currentTimeMillis()
    override fun onResume() {
        super.onResume()
        resumeTime = System.currentTimeMillis()
        // Skipped while hidden; onHiddenChanged makes the call once the fragment is shown again
        // while still resumed.
        if (!isHidden) presenter.onResume()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (isResumed && !hidden)
            presenter.onResume()
    }

    override fun onPause() {
        super.onPause()
        // Sends whole seconds using integer division, so 4,500 ms since resume is reported as 4
        // and anything under 1,000 ms as 0.
        UmengProxy.onEventValue(activity, UMengEventID.HOME_DURATION.value, mutableMapOf("ace_event" to "duration"), ((System.currentTimeMillis() - resumeTime) / 1000).toInt())
    }

    /**
     * Hands each incoming EventMessage to the presenter without filtering it.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

}
