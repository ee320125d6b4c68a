/*
 * Builds the main screen with Anko: a full-size fragment container, a bottom tab bar with three
 * icon tabs (home, discover with a count badge, mine), and a full-size overlay container.
 * Selecting a tab swaps its icons, logs an analytics event through UmengProxy and passes the
 * position to MainFragmentPresenter. Lifecycle, back-press and event-bus callbacks are forwarded
 * to that same presenter. When the device check has already run at view creation, a delayed check
 * may show the adolescent-mode dialog.
 */
package com.draralio.ace.main

import android.content.Context
import android.graphics.Color
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.draralio.ace.R
import com.draralio.ace.adolescent.AdolescentDialog
import com.draralio.ace.base.BaseFragment
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.udid.FSDevice
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.UMengEventID
import com.draralio.ace.umeng.UmengProxy
import com.draralio.helpers.rotate
import com.draralio.widget.AceTabLayout
import com.draralio.widget.CountView

import org.jetbrains.anko.alignParentBottom
import org.jetbrains.anko.centerInParent
import org.jetbrains.anko.custom.ankoView
import org.jetbrains.anko.dip
import org.jetbrains.anko.frameLayout
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.rightOf
import org.jetbrains.anko.support.v4.UI
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

class MainFragment : BaseFragment() {

    /**
     * Created on first access and holds this fragment, so later calls from tab callbacks and
     * lifecycle methods reach the same presenter instance.
     */
    private val presenter by lazy { MainFragmentPresenter(this) }

    /**
     * Each lateinit view below is assigned inside createView, so reading one before createView has
     * run throws UninitializedPropertyAccessException.
     */
    lateinit var homeContainer : View
    lateinit var discoverContainer: View
    lateinit var mineContainer: View

    lateinit var homeImage: ImageView
    lateinit var discoverImage: ImageView
    lateinit var mineImage: ImageView

    lateinit var followImage: ImageView
    lateinit var followContainer: View

    lateinit var homeRefresh: ImageView
    lateinit var messageCount : CountView

    lateinit var tabLayout: AceTabLayout

    private var titleView: RelativeLayout? = null

    private var adolescent_exit:TextView?=null
    private var rl_adolescent_exit: RelativeLayout? = null

    private var isAdolescent: Boolean = false


    override fun initData() {
        presenter.initData()

    }

    /**
     * The presenter's result is returned unchanged to the caller.
     */
    override fun onBackPress(): Boolean {
        return presenter.onBackPress()
    }

    override fun onResume() {
        super.onResume()
        // Only the message count is refreshed here; presenter.onResume is driven by
        // setUserVisibleHint instead.
        presenter.getMessageCount()

    }

    /**
     * The visibility hint can arrive before the fragment is resumed; the isResumed guard skips
     * presenter.onResume and presenter.onPause in that case.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!isResumed) {
            return
        }
        if (isVisibleToUser) {
            presenter.onResume()
        } else {
            presenter.onPause()
        }
    }

    override fun createView(): View {
        val view = UI {

            relativeLayout {
                frameLayout {

                    id = R.id.fragment_container

                    lparams(matchParent, matchParent)
                }
                // Passing theme 0 makes Anko use the parent context without wrapping it in a
                // theme.
                tabLayout = ankoView({ AceTabLayout(it) }, theme = 0) {

                    id = R.id.change_fragment_tab

                    // dip converts density-independent pixels to pixels, so at a density of 2.0
                    // the icons are 42 px square.
                    val tabImageSize = dip(21)
                    tabItemView({
                        it.relativeLayout {

                            homeContainer = verticalLayout {

                                gravity = Gravity.CENTER

                                homeImage = imageView {
                                    imageResource = R.mipmap.icon_main_home_select
                                }.lparams(tabImageSize, tabImageSize)

                            }.lparams(wrapContent, wrapContent) {
                                centerInParent()
                            }

                            // This view is centred on the same spot as homeContainer and stays
                            // hidden until the home tab is clicked.
                            homeRefresh = imageView {
                                imageResource = R.mipmap.icon_main_refresh
                                visibility = View.GONE
                            }.lparams(dip(20), dip(20)) {
                                centerInParent()
                            }
                        }

                    }, 1f)

                    tabItemView({
                        it.relativeLayout {
                            horizontalPadding = dip(2)

                            relativeLayout {
                                discoverContainer = verticalLayout {

                                    // The id lets messageCount be positioned with rightOf inside
                                    // the same RelativeLayout.
                                    id = R.id.message_container

                                    gravity = Gravity.CENTER

                                    this@MainFragment.discoverImage = imageView {
                                        imageResource = R.mipmap.icon_main_discover
                                    }.lparams(tabImageSize, tabImageSize)

                                }.lparams(wrapContent, wrapContent) {
                                    centerInParent()
                                }

                                // The badge starts hidden and is 16 dp tall, placed to the right
                                // of the discover icon.
                                messageCount = ankoView({ CountView(it) }, theme = 0) {
                                    visibility = View.GONE
                                }.lparams(wrapContent, dip(16)) {
                                    rightOf(R.id.message_container)
                                }

                            }.lparams(wrapContent, wrapContent) { centerInParent() }

                        }

                    }, 1f)

                    tabItemView({
                        it.relativeLayout {
                            horizontalPadding = dip(2)

                            mineContainer = verticalLayout {

                                gravity = Gravity.CENTER

                                this@MainFragment.mineImage = imageView {
                                    imageResource = R.mipmap.icon_main_mine
                                }.lparams(tabImageSize, tabImageSize)

                            }.lparams(dip(50), wrapContent) {
                                centerInParent()
                            }

                        }

                    }, 1f)


                    indicatorColor = Color.TRANSPARENT

                    // Only clicks on tab 0 react here; the video refresh is requested before the
                    // rotation animation starts.
                    onTabClick = {
                        if (it == 0) {
                            presenter.refreshVideo()
                            // Show the refresh icon while it rotates, then restore the home icon
                            homeRefresh.rotate(400) { state ->
                                if (state == 0) {

                                    homeRefresh.visibility = View.VISIBLE
                                    homeContainer.visibility = View.GONE

                                } else {

                                    homeRefresh.visibility = View.GONE
                                    homeContainer.visibility = View.VISIBLE
                                }
                            }
                        }
                    }

                    // The tab at selectIndex is reset to its unselected icon first, then the tab
                    // at position gets its selected icon; for example, with selectIndex 0 and
                    // position 2, home shows icon_main_home, mine shows icon_main_mine_select, and
                    // TAB_MINE is logged.
                    onTabSelectBefore = { position ->

                        if (selectIndex == 0) {
                            homeImage.imageResource = R.mipmap.icon_main_home
                        } else if (selectIndex == 1) {
                            discoverImage.imageResource = R.mipmap.icon_main_discover
                        } else if (selectIndex == 2) {
                            mineImage.imageResource = R.mipmap.icon_main_mine
                        }


                        if (position == 0) {
                            homeImage.imageResource = R.mipmap.icon_main_home_select
                            UmengProxy.onEvent(this@MainFragment.activity, UMengEventID.TAB_HOME.value)
                        } else if (position == 1) {
                            discoverImage.imageResource = R.mipmap.icon_main_discover_select
                            UmengProxy.onEvent(this@MainFragment.activity, UMengEventID.TAB_DISCOVER.value)
                        } else if (position == 2) {
                            mineImage.imageResource = R.mipmap.icon_main_mine_select
                            UmengProxy.onEvent(this@MainFragment.activity, UMengEventID.TAB_MINE.value)
                        } else { //发布视频
                            UmengProxy.onEvent(this@MainFragment.activity, UMengEventID.TAB_SHOOT.value)

                        }
                        presenter.onTabChange(position)
                    }

                }.lparams(matchParent, resources.getDimension(R.dimen.mainBottomViewHeight).toInt()) {
                    alignParentBottom()
                }

                // Added last, this full-size frame is drawn above both the fragment container and
                // the tab bar.
                frameLayout {

                    id = R.id.container

                }.lparams(matchParent,matchParent)

            }
        }.view

        // hasChecked is read only once, when the view is created; if it turns true later, no
        // dialog check is scheduled for this view.
        if (FSDevice.hasChecked) {
            view.postDelayed(Runnable {
                // The check runs 1000 ms later, so activity may be null by then; the null test
                // avoids reading preferences on a detached fragment. An enabled adolescent switch
                // skips the dialog.
                if (activity != null && !activity!!.get(PreferenceKey.ADOLESCENT_SWITCH, false)) {
                    val currentTime = System.currentTimeMillis()
                    // The fallback is now minus 90,000,000 ms (25 hours), so with no stored time
                    // the gap exceeds the threshold and the dialog is shown.
                    val lastTime = (if (activity == null) null else activity!!.get(PreferenceKey.ADOLESCENT_TIME, System.currentTimeMillis() - 90000000)) as Long
                    // The threshold is 86,400,000 ms (24 hours), which still fits in an Int before
                    // it is compared with the Long difference.
                    if (currentTime - lastTime > 24*3600*1000) {
                        AdolescentDialog(activity as Context).show()
                    }
                }
            }, 1000)
        }
        return view
    }



    /**
     * Event-bus messages go straight to the presenter.
     */
    override fun message(eventMessage: EventMessage) {
        presenter.message(eventMessage)
    }

}
