/*
 * Presenter for the main screen fragment that switches bottom tabs by showing one cached child
 * fragment in R.id.fragment_container and hiding every other child, reporting each switch and
 * posting an EventBus message afterwards. Tabs other than home first check AppConfig.isLogin; when
 * logged out they re-apply the current tab index and post JUMP_LOGIN instead. Overlays such as the
 * music picker and user-video pages are added to R.id.container on top of the tabs, and
 * onBackPress unwinds them in a fixed priority order. Incoming events reach message(), and the
 * unread badge is filled from counts the model requests. initData must run first so the home tab
 * is shown.
 */
package com.draralio.ace.main

import android.Manifest
import android.view.View

import com.draralio.ace.R
import com.draralio.ace.base.BaseFragment
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.record.RecordActivity
import com.draralio.ace.login.LoginActivity
import com.draralio.ace.main.discover.DiscoverFragment
import com.draralio.ace.main.follow.FollowFragment
import com.draralio.ace.main.home.HomeFragment
import com.draralio.ace.main.home.userAndVideo.UserVideoFragment
import com.draralio.ace.main.home.userAndVideo.UserVideoMessage
import com.draralio.ace.main.mine.mineFragment.MineFragment
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.selectMusic.SelectMusicFragment
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.setAceArguments
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.addFragment
import com.draralio.common.get
import com.draralio.common.hideFragment
import com.draralio.common.showFragment
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.declareAndGetPermission
import com.draralio.net.entity.MessageCountEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.ActionID
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.internals.AnkoInternals

/**
 * The hosting MainFragment supplies the activity for the base presenter and is also the target of
 * every fragment transaction and tab bar change made here.
 */
class MainFragmentPresenter(private val fragment: MainFragment) : BasePresenter(fragment.activity) {
    /**
     * Created on first use with this presenter passed in; getMessageCount and clearMessageCount
     * are its only users here.
     */
    private val model: MainFragmentModel by lazy { MainFragmentModel(this) }
    /**
     * Time in milliseconds of the last refresh that refreshVideo actually ran; starting at 0 lets
     * the first call pass the 1500 ms gate.
     */
    private var lastTime: Long = 0// 点击时间间隔

    //缓存Fragment
    private val homeFragment= HomeFragment()
    /**
     * One instance for the presenter's lifetime, tagged with FRAGMENT_MINE_FROM = MAIN; after
     * EXIT_LOGIN removes it, the next changeToMine re-adds this same instance because isAdded is
     * then false.
     */
    private val mineFragment: BaseFragment by lazy { MineFragment().setAceArguments(
        ArgumentKey.FRAGMENT_MINE_FROM.value to ArgumentValue.MAIN) }
    /**
     * Lazy singletons like this one are reused across tab switches, so the show or add decision
     * depends only on isAdded.
     */
    private val discoverFragment: DiscoverFragment by lazy {  DiscoverFragment() }
    private val followFragment: FollowFragment by lazy { FollowFragment() }
    /**
     * Reading any property of this field creates the fragment, even if it was never shown.
     */
    private val selectMusicFragment: SelectMusicFragment by lazy { SelectMusicFragment() }

    /**
     * Lets other components react to the main screen pausing, after the base presenter has handled
     * its own pause.
     */
    override fun onPause() {
        super.onPause()
        EventBus.getDefault().post(EventMessage(EventType.UPDATE_MAIN_PAUSE))
    }

    /**
     * Counterpart of onPause that broadcasts UPDATE_MAIN_RESUME.
     */
    override fun onResume() {
        EventBus.getDefault().post(EventMessage(EventType.UPDATE_MAIN_RESUME))

    }


    /**
     * Shows the home tab as the starting page, which also sends the home tab-switch report.
     */
    fun initData() {
        changeToHome()
    }

    /**
     * 底部tab切换事件
     */
    fun onTabChange(position: Int) {
        // Positions 0, 1 and 2 map to home, discover and mine; any other index falls through and
        // changes nothing.
        when (position) {
            0 -> {       //首页
                changeToHome()
            }
            1 -> {    //发现
                changeToDiscover()
            }
            2 -> {    //我 -- 登录
                changeToMine()
            }
        }
    }

    //跳转关注界面
    private fun changeToFollow() {
        // Logged out: resSetSelect with the current selectIndex keeps the tab highlight where it
        // was while the login request goes out.
        if (!AppConfig.isLogin) {
            //保持原来的选择
            fragment.tabLayout.resSetSelect(fragment.tabLayout.selectIndex)
            //跳转登录界面
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
        } else {
            //上报点击新消息进入消息tab
            ReportRest.instance.report(
                EventURL.EVENT_UGC_ACTION,
                "action" to ActionID.TAB_CHANGE.value,
                "referpage" to EventPage.HOME_PAGE.value,
                "param1" to EventPage.MESSAGE_PAGE.value
            )
            //展示关注Fragment
            if (followFragment.isAdded) {
                // Already-added fragments are only shown; adding them again would place a second
                // copy with the same tag.
                fragment.showFragment(followFragment)
            } else {
                // First visit: the fragment is added under its own tag into the tab container.
                fragment.addFragment(
                    followFragment,
                    R.id.fragment_container,
                    followFragment.fragmentTag
                )
            }
            //隐藏其它Fragment
            for (fragment in fragment.childFragmentManager.fragments) {
                // The loop variable shadows the fragment field, so this.fragment is the hosting
                // MainFragment; every other child, including overlays in R.id.container, gets
                // hidden.
                if (fragment !is FollowFragment) {
                    this.fragment.hideFragment(fragment)
                }
            }
            // Posted only after the follow fragment is visible and the others are hidden.
            EventBus.getDefault().post(EventMessage(EventType.JUMP_FOLLOW))

        }
    }

    /**
     * 转到首页
     */
    private fun changeToHome() {
        //上报点击进入首页tab
        ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
        "action" to ActionID.TAB_CHANGE.value,
        "referpage" to EventPage.HOME_PAGE.value,
        "param1" to EventPage.HOME_PAGE.value)
        //展示HomeFragment
        if (homeFragment.isAdded) {
            // Home has no login check, so this path runs for logged-out users too.
            fragment.showFragment(homeFragment)
        } else {
            // Added into the same container the other tabs use, so only visibility decides which
            // tab shows.
            fragment.addFragment(homeFragment, R.id.fragment_container, homeFragment.fragmentTag)
        }
        //隐藏其它Fragment
        for (fragment in fragment.childFragmentManager.fragments) {
            // Hides everything that is not a HomeFragment, including a visible music picker or
            // user-video overlay.
            if (fragment !is HomeFragment) {
                this.fragment.hideFragment(fragment)
            }
        }
        // Broadcast after the fragment swap so listeners see home as the visible tab.
        EventBus.getDefault().post(EventMessage(EventType.JUMP_HOME))
    }


    /**
     * Follows the same login gate, report, show-or-add and hide-others steps as the other tab
     * methods, with DiscoverFragment as the target.
     */
    private fun changeToDiscover() {
        if (!AppConfig.isLogin) {
            //保持原来的选择
            fragment.tabLayout.resSetSelect(fragment.tabLayout.selectIndex)
            //跳转登录界面
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
        } else {
            //上报点击进入发现
            ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
            "action" to ActionID.TAB_CHANGE.value,
            "referpage" to EventPage.HOME_PAGE.value,
            "param1" to EventPage.DISCOVER_PAGE.value)
            //展示发现Fragment
            if (discoverFragment.isAdded) {
                // Reuses the added instance rather than creating a new one.
                fragment.showFragment(discoverFragment)
            } else {
                fragment.addFragment(
                    discoverFragment,
                    R.id.fragment_container,
                    discoverFragment.fragmentTag
                )
            }
            //隐藏其它Fragment
            for (fragment in fragment.childFragmentManager.fragments) {
                // Only DiscoverFragment children stay visible after this loop.
                if (fragment !is DiscoverFragment) {
                    this.fragment.hideFragment(fragment)
                }
            }
            EventBus.getDefault().post(EventMessage(EventType.JUMP_MINE))
        }
    }

    private fun changeToMine() {
        if (!AppConfig.isLogin) {
            //保持原来的选择
            fragment.tabLayout.resSetSelect(fragment.tabLayout.selectIndex)
            //跳转登录界面
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))

        } else {
            //上报点击个人主页
            ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
            "action" to ActionID.TAB_CHANGE.value,
            "referpage" to EventPage.HOME_PAGE.value,
            "param1" to EventPage.MINE_PAGE.value)
            //展示MineFragment
            if (mineFragment.isAdded) {
                // Same lazy instance as on earlier visits, so state kept inside MineFragment
                // survives tab switches.
                fragment.showFragment(mineFragment)

            } else {
                fragment.addFragment(
                    mineFragment,
                    R.id.fragment_container,
                    mineFragment.fragmentTag
                )
            }
            //隐藏其它Fragment
            for (fragment in fragment.childFragmentManager.fragments) {
                // mineFragment is typed as BaseFragment, but the lazy block builds a MineFragment,
                // so this type check spares exactly that instance.
                if (fragment !is MineFragment) {
                    this.fragment.hideFragment(fragment)
                }
            }
            EventBus.getDefault().post(EventMessage(EventType.JUMP_MINE))
        }
    }

    /**
     * 跳转到选择音乐界面
     */
    private fun jumpToSelectMusic() {
        //正在发布时 不允许拍摄
        if (UploadService.isUploading) {
            // This upload check runs before the login check, so even logged-out users get this
            // toast while an upload is running.
            showToast("正在发布中，请发布完成后再拍摄")
            return
        }
        if (!AppConfig.isLogin) {
            //保持原来的选择
            fragment.tabLayout.resSetSelect(fragment.tabLayout.selectIndex)
            //跳转登录界面
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
        } else {
            //上报点击拍摄
            ReportRest.instance.report(EventURL.EVENT_UGC_ACTION,
            "action" to ActionID.TAB_CHANGE.value,
            "referpage" to EventPage.HOME_PAGE.value,
            "param1" to "shot")
            //展示音乐选择Fragment
            if (!selectMusicFragment.isAdded) {
                // Added once into the overlay container with its tag; later calls skip the add and
                // only show it.
                fragment.childFragmentManager.beginTransaction()
                    .add(
                        R.id.container,
                        selectMusicFragment,
                        selectMusicFragment.fragmentTag
                    )
                    .commitAllowingStateLoss()
            }

            // The JUMP_MUSIC post inside apply runs while the transaction is being built, so it
            // goes out before the show is committed.
            fragment.childFragmentManager.beginTransaction()
                .show(selectMusicFragment)
                .apply {
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_MUSIC))
                }
                .commitAllowingStateLoss()


        }
    }


    /**
     * Unlike jumpToSelectMusic, login is checked before the upload state here, and the tab
     * selection is not re-applied.
     */
    private fun jumpToRecord() {
        if (!AppConfig.isLogin) {
            //跳转登录界面
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        if (UploadService.isUploading) {
            showToast("有视频正在上传，无法拍摄")
            return
        }
        // Asks for camera, storage and audio permissions with a rationale text and a denial
        // message; the success block holds the recording start.
        fragment.declareAndGetPermission(
                "1.需要拍摄权限，用以录制视频\n" +
                        "2.需要音频权限，用于拍摄时录制音频\n" +
                        "3.需要外部存储权限，保存录制的视频"
            ,"主人您没有开启权限，无法使用拍摄功能\uD83D\uDE22",
            success = {
            if (AppConfig.initConfig.maxRecordSec >= 0) {
                // A maxRecordSec of zero or more allows recording; a negative value shows the
                // unsupported toast instead. A fresh DraftInfo supplies the report fields and is
                // then handed to RecordActivity.
                DraftInfo().apply {
                    ReportRest.instance.report(
                        EventURL.UGC_PATH,
                        "action" to "inshot",
                        "referpage" to EventPage.HOME_PAGE.value,
                        "draft" to this.isDraft,
                        "taskid" to this.draftID,
                        "audioid" to this.musicInfo.musicID
                    )
                    // The draft travels as the DRAFT extra, so RecordActivity gets the same object
                    // whose fields were just reported.
                    AnkoInternals.internalStartActivity(fragment.requireActivity(), RecordActivity::class.java,
                        arrayOf(ArgumentKey.DRAFT.value to this))
                }
            } else {
                // Reached only when the configured maxRecordSec is negative.
                showToast("暂不支持拍摄")
            }
        },
            permissions = *arrayOf(
                Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO
            ))

    }

    /**
     * 处理返回键事件
     */
    fun onBackPress(): Boolean {
        // Checked in order: the music overlay first, then the home tab; any other state returns
        // false so the caller handles the press.
        when {
            // Treats the picker as open when it is added and either not hidden or visible.
            selectMusicFragment.isAdded
                    && (!selectMusicFragment.isHidden
                    || selectMusicFragment.isVisible) -> {       //选择音乐界面显示 ---消失拾音框
                // When the music fragment handles back itself, the press is consumed. Otherwise it
                // hides the music fragment and reports the press as consumed.
                return if (selectMusicFragment.onBackPress()) {
                    true
                } else {
                    //首页可见 ---跳转到首页
                    if (!homeFragment.isHidden) {
                        // MUSIC_BACK_HOME goes out only when home is not hidden, so closing the
                        // picker over another tab posts nothing.
                        EventBus.getDefault().post(EventMessage(EventType.MUSIC_BACK_HOME))
                    }
                    //隐藏音乐界面
                    fragment.childFragmentManager.beginTransaction()
                        .hide(selectMusicFragment)
                        .commitAllowingStateLoss()
                    // The press counts as consumed after the picker is hidden, even though the
                    // picker itself declined it.
                    true
                }
            }
            //首页可见----以及关闭其它Fragment
            homeFragment.isVisible -> {
                // HomeFragment gets the first chance to consume the press before any user-video
                // overlays are removed.
                return if (homeFragment.onBackPress()) {
                    true
                }else {
                    // Every UserVideoFragment child is removed in one pass; for example, two
                    // stacked overlays are both removed and true is returned. If none exist, false
                    // lets the press go through.
                    fragment.childFragmentManager.fragments.let {
                        if (!it.isNullOrEmpty()) {
                            var has = false
                            it.forEach {
                                if (it is UserVideoFragment) {
                                    fragment.childFragmentManager.beginTransaction()
                                        .remove(it)
                                        .commitAllowingStateLoss()
                                    has = true
                                }
                            }
                            // This return exits onBackPress itself, not just the let block.
                            return has
                        }
                    }
                    // Reached only when the child list is empty.
                    false

                }
            }
            else -> return false
        }


    }

    /**
     * 关注页面信息合集
     */
    fun getMessageCount() {
        // Logged-out users make no count request.
        if (AppConfig.isLogin) model.requestCount()
    }

    /**
     * 刷新列表
     */
    fun refreshVideo() {
        // Throttles refreshes to one per 1500 ms. For example, with lastTime 10000, a call at
        // 11000 (gap 1000) is ignored and one at 11600 (gap 1600) refreshes. lastTime moves only
        // when home is added and the refresh runs.
        if (System.currentTimeMillis() - lastTime > 1500) {
            if (homeFragment.isAdded) {
                homeFragment.refresh()
                lastTime = System.currentTimeMillis()
            }

        }
    }

    /**
     * Dispatches events from the hosting fragment; unlisted types fall into the empty else branch.
     */
    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.JUMP_LOGIN, -> {
                //未同意隐私协议时再次弹出隐私弹窗
                val ctx = context
                // A missing USER_PRIVACY preference counts as not agreed, so the privacy dialog is
                // requested instead of login; with no context, login opens directly.
                if (ctx != null && !ctx.get(PreferenceKey.USER_PRIVACY, false)) {
                    EventBus.getDefault().post(
                        EventMessage(
                            EventType.SHOW_PRIVACY_AGAIN))
                    return
                }
                AnkoInternals.internalStartActivity(fragment.requireActivity(), LoginActivity::class.java,
                    emptyArray<Pair<String, Any?>>())
            }
            // Logout returns the tab bar to index 0, drops the mine page and all user-video
            // overlays, then asks for a home refresh, which the 1500 ms throttle can skip.
            EventType.EXIT_LOGIN -> {
                //回到首页tab
                fragment.tabLayout.resSetSelect(0)
                if (mineFragment.isAdded) {
                    fragment.childFragmentManager.beginTransaction()
                        .remove(mineFragment).commitAllowingStateLoss()
                }
                //将首页合集中的个人作品去除
                fragment.childFragmentManager.fragments.let {
                    if (!it.isNullOrEmpty()) it.forEach {
                        if (it is UserVideoFragment) {
                            fragment.childFragmentManager.beginTransaction()
                                .remove(it)
                                .commitAllowingStateLoss()
                        }
                    }
                }
                refreshVideo()

            }
            // The transaction is committed even when the picker is already hidden, in which case
            // it changes nothing and no MUSIC_BACK_HOME is posted.
            EventType.MAIN_REMOVE_FRAGMENT, -> {
                fragment.childFragmentManager.beginTransaction()
                    .apply {
                        if (!this@MainFragmentPresenter.selectMusicFragment.isHidden) {
                            hide(this@MainFragmentPresenter.selectMusicFragment)
                            //隐藏录音界面后，跳出到首页
                            EventBus.getDefault().post(EventMessage(EventType.MUSIC_BACK_HOME))
                        }
                    }
                    .commitAllowingStateLoss()
            }

            // Sets the tab index directly rather than calling changeToHome, so no report or
            // fragment swap happens here.
            EventType.CHANGE_TO_HOME_VIDEO -> {
                fragment.tabLayout.selectIndex  = 0
            }

            // Only items sent from MAIN or HOME_FRAGMENT open the user-video page; any other
            // source or payload type is ignored.
            EventType.SHOW_UER_VIDEO -> {
                if (eventMessage.message is VideoListEntity.Item) {
                    if (eventMessage.messageFrom == ArgumentValue.MAIN.name
                    || eventMessage.messageFrom == ArgumentValue.HOME_FRAGMENT.name) {
                        showUserVideo(eventMessage.message as VideoListEntity.Item,eventMessage.messageFrom)
                    }
                }
            }
            // Hides the bottom tab bar.
            EventType.CHANGE_PURE , EventType.UNLIKE_SHOW-> {
                fragment.tabLayout.visibility = View.GONE
            }

            // Brings the tab bar back.
            EventType.CHANGE_NORMAL, EventType.UNLIKE_HIDE-> {
                fragment.tabLayout.visibility = View.VISIBLE
            }

            // Hides the tab bar only for user-video pages opened from MAIN.
            EventType.USER_VIDEO_SHOW -> {
                val message = eventMessage.message
                if (message is UserVideoMessage) {
                    if (message.from == ArgumentValue.MAIN.name) {
                        fragment.tabLayout.visibility = View.GONE
                    }
                }

            }

            // Restores the tab bar only for user-video pages from MAIN, so show and hide events
            // from other sources leave it unchanged.
            EventType.USER_VIDEO_HIDE -> {
                val message = eventMessage.message
                if (message is UserVideoMessage) {
                    if (message.from == ArgumentValue.MAIN.name) {
                        fragment.tabLayout.visibility = View.VISIBLE
                    }
                }
            }

            else->{}
        }
    }

    /**
     * 请求关注信息成功
     */
    fun updateCount(entity: MessageCountEntity) {
        // The badge is updated only while the follow page is hidden or not yet added.
        val data = entity.data
        if (followFragment.isHidden || !followFragment.isAdded) {
            // The badge text counts messages plus follow updates, but its visibility depends on
            // unreadMessageNum alone. For example, 3 unread and 120 updates show "99+", while 0
            // unread and 5 updates hide the badge.
            val count = data.unreadMessageNum + data.userFollowUpdateNum
            if (data.unreadMessageNum > 0) {
                fragment.messageCount.visibility = View.VISIBLE
                fragment.messageCount.text = roundTo100(count)
            } else {
                fragment.messageCount.visibility = View.GONE
            }

        }
    }

    /**
     * 展示用户作品选集
     */
    private fun showUserVideo(item: VideoListEntity.Item,from: String) {
        // Each call builds a new fragment carrying the item and its source, so earlier user-video
        // pages stay stacked until back or logout removes them.
        val userVideoFragment = UserVideoFragment().setAceArguments(ArgumentKey.VIDEO_ENTITY.value to item,
            ArgumentKey.USER_VIDEO_FROM.value to from)
        // Checks the newly built instance and removes it from the container when isAdded is true.
        if (userVideoFragment.isAdded) {
            fragment.childFragmentManager.beginTransaction()
                .remove(userVideoFragment).commitAllowingStateLoss()
        }
        // Added into the overlay container above the tab content.
        fragment.childFragmentManager.beginTransaction()
            .add(R.id.container,userVideoFragment,userVideoFragment.fragmentTag)
            .commitAllowingStateLoss()
    }

    /**
     * Counts below 100 appear as digits and 100 or more as "99+", so 99 gives "99" and 100 gives
     * "99+".
     */
    private fun roundTo100(count: Int): String {
        return if (count < 100) {
            count.toString()
        } else {
            "99+"
        }
    }

    //清除消息计数
   fun clearMessageCount(type:Int) {
        // Zeroes the cached unread count first, then has the model clear read state for the given
        // type.
        model.messageCountEntity.data.unreadMessageNum = 0
        model.clearMessageRead(type)
    }



}
