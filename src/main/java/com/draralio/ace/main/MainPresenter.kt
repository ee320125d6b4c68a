/*
 * Presenter behind MainActivity that routes app events, upload broadcasts and launch intents into
 * page changes, swipe locks, overlay fragments and dialogs on a three-page ViewPager. MainModel
 * holds the page index, and each page change writes both that index and
 * activity.viewPager.currentItem so the two stay equal. onCreate registers the upload receiver and
 * onDestroy unregisters it, so they must be called as a pair. initData reads the launching intent
 * once the activity exists. CommentFragment and UserVideoFragment overlays go into
 * main_fragment_container and are removed by onBackPress or on logout.
 */
package com.draralio.ace.main

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.Uri
import android.widget.Toast

import com.lib.sharelib.ShareUtil
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.adolescent.AdolescentAlertDialog
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.comment.CommentFragment
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.home.tagVideo.TagVideoActivity
import com.draralio.ace.main.home.userAndVideo.UserVideoFragment
import com.draralio.ace.main.message.MessageCategory
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.qrCode.TextActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ActivityRequestCode
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.utils.BroadcastAction
import com.draralio.ace.utils.setAceArguments
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.common.AppConfig
import com.draralio.common.entity.ThinkEntity
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.CommentEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventPage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startService

class MainPresenter(private val activity: MainActivity) : BasePresenter(activity) {


    /**
     * Built on first access and given this presenter; it keeps the draft being uploaded and the
     * current page index.
     */
    private val mainModel by lazy {
        MainModel(this)
    }


    /**
     * Set by JUMP_CHALLENGE and cleared by JUMP_HOME_VIDEO; while true, JUMP_HOME and
     * MUSIC_BACK_HOME turn scrolling back on but leave right swipes blocked.
     */
    var homeChallengeShow = false


    /**
     * Turns upload broadcasts into EventMessages for the rest of the app; actions are matched
     * against the enum names, and any other action is ignored.
     */
    private val upLoadReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent) {
            val action = intent.action

            if (action == BroadcastAction.ACTION_UPLOADING.name) {
                // A broadcast without the percent extra reports 0.
                val percent: Int = intent.getIntExtra(ArgumentKey.UPLOAD_PERCENT.value, 0)
                sendEvent(EventMessage(EventType.UPLOAD_PERCENT, percent))
            } else if (action == BroadcastAction.ACTION_UPLOAD_SUCCESS.name) {
                showToast("发布成功")
                UmengProxy.onEvent(activity,UMengEventID.SUCCESS_UPLOAD.value)
                sendEvent(EventMessage(EventType.UPLOAD_SUCCESS))
                // The share prompt uses the cover that initData set when the draft upload began.
                activity.uploadToShare.show()
            } else if (action == BroadcastAction.ACTION_UPLOAD_ERROR.name) {
                val message = intent.getStringExtra(ArgumentKey.UPLOAD_PERCENT_MESSAGE.value)
                // The !! throws a NullPointerException if an error broadcast arrives without a
                // message extra.
                showToast(message!!)
                sendEvent(EventMessage(EventType.UPLOAD_ERROR))
            }
        }
    }


    /**
     * Calling onDestroy without this call makes unregisterReceiver throw IllegalArgumentException,
     * because the receiver was never registered.
     */
    fun onCreate(){

        val intentFilter = IntentFilter()
        intentFilter.addAction(BroadcastAction.ACTION_UPLOADING.name)
        intentFilter.addAction(BroadcastAction.ACTION_UPLOAD_SUCCESS.name)
        intentFilter.addAction(BroadcastAction.ACTION_UPLOAD_ERROR.name)
        activity.registerReceiver(upLoadReceiver, intentFilter)


    }


    /**
     * Three independent checks run on the same intent (draft, push target, deep link), so one
     * intent can trigger several of them; the think-type request at the end runs every time.
     */
    fun initData(intent: Intent){
        //草稿箱
        mainModel.draftInfo = intent.getSerializableExtra(ArgumentKey.DRAFT.value) as? DraftInfo
        // The as? cast yields null for a missing or foreign extra, which skips the upload;
        // otherwise UploadService gets the draft and the home video page is told the upload
        // started with its cover path.
        mainModel.draftInfo?.apply {
            activity.startService<UploadService>(
                ArgumentKey.DRAFT.value to this
            )
            activity.uploadToShare.setCover(coverPath)
            sendEvent(EventMessage(EventType.UPLOAD_START,coverPath))
            sendEvent(EventMessage(EventType.CHANGE_TO_HOME_VIDEO))
        }
        //消息推跳转
        if (intent.getStringExtra(ArgumentKey.FRAGMENT.value) ==
            ArgumentValue.FRAGMENT_MESSAGE.name){
            // The 200 ms delay gives the pages time to be set up before the switch. Login is
            // checked only after the delay, so a user who is not logged in stays on the current
            // page.
            GlobalScope.launch(Dispatchers.Main){
                delay(200)
                if (isActive && AppConfig.isLogin){
                    sendEvent(EventMessage(EventType.CHANGE_TO_MESSAGE))
                }
            }
        }
        //web跳转
        val uri = intent.data
        if (uri != null){
            // The authority selects the screen. The id is the URI path with every slash removed,
            // so path "/123" gives "123" and "/a/b" gives "ab".
            when (uri.authority) {
                MessageCategory.USER.value -> {
                    val id = intent.data?.path
                    if (!id.isNullOrEmpty()) {
                        activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to id.replace("/", ""))
                    }
                }

                MessageCategory.VIDEO.value -> {
                    //视频详情
                    val id = intent.data?.path
                    if (!id.isNullOrEmpty()) {
                        activity.startActivity<VideoListActivity>(
                            ArgumentKey.VIDEO_ID.value to id.replace("/", ""))
                    }
                }

                MessageCategory.CHALLENGE.value -> {
                    //话题详情
                    val id = intent.data?.path
                    if (!id.isNullOrEmpty()) {
                        activity.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to id.replace("/", ""))
                    }
                }

                MessageCategory.TAG_VIDEO.value -> {
                    val id = intent.data?.path
                    if (!id.isNullOrEmpty()) {
                        activity.startActivity<TagVideoActivity>(
                            ArgumentKey.TAG.value to VideoListEntity.TagInfo(id.replace("/", "")))
                    }
                }
                else -> {
                    // Any other authority is read through query parameters: type=video&id=42 opens
                    // VideoListActivity for id 42 and marks the web page as the report source;
                    // anything else does nothing.
                    val type = uri.getQueryParameter("type")
                    val id = uri.getQueryParameter("id")
                    if (type == "video" && !id.isNullOrEmpty()){
                        activity.startActivity<VideoListActivity>(
                            ArgumentKey.VIDEO_ID.value to id,
                            ArgumentKey.REPORT_PAGE.value to EventPage.WEB_PAGE.value)
                    }
                }
            }
        }

        mainModel.requestAllThinkType()
    }


    /**
     * Index 1 is the home page, the same page onBackPress returns to.
     */
    private fun changeToHome() {
        mainModel.currentPagePosition = 1
        activity.viewPager.currentItem = 1
    }


    /**
     * Dispatches an app event to the matching UI change; unknown types fall through to the empty
     * else branch.
     */
    fun message(eventMessage: EventMessage){
        when(eventMessage.messageType){
            EventType.SHOW_PRIVACY_AGAIN ->{
                activity.showPrivacyAgain()
            }

            EventType.JUMP_HOME,EventType.MUSIC_BACK_HOME -> {
                activity.viewPager.canScroll = true
                if (!homeChallengeShow){
                    activity.viewPager.canScrollRight = true
                }
            }

            EventType.JUMP_CHALLENGE -> {
                activity.viewPager.canScrollRight = false
                homeChallengeShow = true
            }

            EventType.JUMP_HOME_VIDEO -> {
                homeChallengeShow = false
                activity.viewPager.canScroll = true
                activity.viewPager.canScrollRight = true
            }

            // Entering any of these pages turns off ViewPager swiping until a JUMP_HOME-type event
            // turns it back on.
            EventType.JUMP_MINE,
            EventType.JUMP_FOLLOW,
            EventType.JUMP_MUSIC -> activity.viewPager.canScroll = false

            EventType.CHANGE_TO_MINE -> {
                mainModel.currentPagePosition = 2
                activity.viewPager.currentItem = 2
            }

            EventType.CHANGE_TO_MESSAGE -> {
                mainModel.currentPagePosition = 0
                activity.viewPager.currentItem = 0
            }

            EventType.CHANGE_TO_HOME -> {
                changeToHome()
            }

            EventType.SHOW_COMMENT ->{
                // The type is checked before the cast, so SHOW_COMMENT with any other payload is
                // dropped.
                if (eventMessage.message is VideoListEntity.Item){
                    showComment(
                        eventMessage.message as VideoListEntity.Item,
                        eventMessage.extra
                    )
                }
            }
            EventType.SHOW_UER_VIDEO ->{
                // Only requests sent from the home ViewPager open the overlay; the same event sent
                // from elsewhere is ignored here.
                if (eventMessage.message is VideoListEntity.Item && eventMessage.messageFrom ==
                    ArgumentValue.HOME_VIEWPAGER.name){
                    showUserVideo(
                        eventMessage.message as VideoListEntity.Item,
                        eventMessage.messageFrom
                    )
                }
            }


            EventType.USER_VIDEO_HIDE ->{
                activity.viewPager.canScroll = true
            }
            EventType.USER_VIDEO_SHOW ->{
                activity.viewPager.canScroll = false
            }

            EventType.LOGIN_SUCCESS -> activity.viewPager.canScrollLeft = true

            // On logout the user entity is reset, share authorization is removed, MainActivity is
            // started again, left swipes are blocked, and every comment or user-video overlay is
            // removed. The toast only appears when messageFrom is "NET" (login expired).
            EventType.EXIT_LOGIN ->{
                AppConfig.userEntity = UserEntity()
                ShareUtil.getInstance().removeAuthorize()
                activity.startActivity<MainActivity>()
                if (eventMessage.messageFrom == "NET"){
                    Toast.makeText(activity,"登录过期", Toast.LENGTH_SHORT).show()
                }
                activity.viewPager.canScrollLeft = false
                activity.supportFragmentManager.fragments?.apply {
                    if (this.isNotEmpty()){
                        // Unlike onBackPress, this loop does not stop after the first match, so
                        // every overlay is removed.
                        for (fragment in this) {
                            if (fragment is CommentFragment  || fragment is UserVideoFragment){
                                val fragmentManager = activity.supportFragmentManager
                                val fragmentTransaction = fragmentManager.beginTransaction()
                                fragmentTransaction.remove(fragment)
                                fragmentTransaction.commitAllowingStateLoss()
                            }
                        }
                    }
                }
            }

            EventType.ADOLESCENT_TIMEOUT -> {
                // The return leaves message() entirely, so a second dialog never stacks on one
                // that is already showing.
                if (activity.adolescentAlertDialog?.isShowing == true) {
                    return
                }
                activity.adolescentAlertDialog = AdolescentAlertDialog(activity)
                // The timeout dialog uses style 2; the illegal-time-period branch below keeps the
                // default style.
                activity.adolescentAlertDialog?.setStyle(2)
                activity.adolescentAlertDialog?.show()

            }

            EventType.ADOLESCENT_ILLEGAL_TIME_PERIOD -> {
                if (activity.adolescentAlertDialog?.isShowing == true) {
                    return
                }
                activity.adolescentAlertDialog = AdolescentAlertDialog(activity)
                activity.adolescentAlertDialog?.show()
            }

            EventType.ADOLESCENT_SETTING_SUCCESS -> {
                // true starts the application's timing job; any other value stops it and closes an
                // open dialog. The cast throws ClassCastException if the application object is not
                // Ace.
                if (eventMessage.message == true) {
                    (activity.application as Ace).lifeCircleCallback?.startJob()

                } else {
                    (activity.application as Ace).lifeCircleCallback?.stopJob()
                    activity.adolescentAlertDialog?.apply {
                        if (isShowing)
                            dismiss()
                    }
                }
            }

            EventType.ADOLESCENT_KNOWN -> {
                activity.finish()
            }

            else ->{}
        }
    }


    /**
     * Reads and writes only the model index and does not move the ViewPager, unlike the
     * CHANGE_TO_* events, which set both.
     */
    var currentPage: Int
        get() {
            return mainModel.currentPagePosition
        }
        set(value) {
            mainModel.currentPagePosition = value
        }


    /**
     * Stores the index, then tells listeners which page is now shown: 0 follow, 1 home, 2 mine.
     * Any other value is stored but sends no event.
     */
    fun setCurrentPagePosition(position: Int){
        mainModel.currentPagePosition = position
        when(position){
            0 -> {
                sendEvent(EventMessage(EventType.CHANGE_FOLLOW))
            }
            1 -> {
                sendEvent(EventMessage(EventType.CHANGE_HOME))
            }
            2 -> {
                sendEvent(EventMessage(EventType.CHANGE_MINE))
            }
        }
    }


    /**
     * Returns true when the back press was handled. If the current page is not home, it goes to
     * home. On home, it removes the first overlay it finds. Otherwise it passes the press to the
     * current page.
     */
    fun onBackPress(): Boolean {

        //判断当前页面是不是首页，如果不是则跳转到首页
        if (activity.viewPager.currentItem != 1) {
            mainModel.currentPagePosition = 1
            activity.viewPager.currentItem = 1
            return true
        }else{
            //判断是否有fragment显示
            activity.supportFragmentManager.fragments?.apply {
                if (this.isNotEmpty()){
                    for (fragment in this) {
                        if (fragment is CommentFragment  || fragment is UserVideoFragment){
                            val fragmentManager = activity.supportFragmentManager
                            val fragmentTransaction = fragmentManager.beginTransaction()
                            fragmentTransaction.remove(fragment)
                            fragmentTransaction.commitAllowingStateLoss()

                            if (fragment is CommentFragment){
                                sendEvent(EventMessage(EventType.COMMENT_HIDE_MAIN))
                            }
                            // Returning inside the loop removes only one overlay per back press,
                            // the first one in the fragment list.
                            return true
                        }
                    }
                }
            }
        }
        // Reached only on the home page with no overlay; a page that is not a MainFragment yields
        // false, so the activity falls back to its default back handling.
        val fragment = (activity.viewPager.adapter as? MainPagerAdapter)
            ?.getItem(activity.viewPager.currentItem)
        return if (fragment is MainFragment){
            fragment.onBackPress()
        }else
            false
    }


    fun onDestroy(){
        // The dialog is dismissed before the activity goes away, and the receiver from onCreate is
        // released.
        if (activity.adolescentAlertDialog?.isShowing == true){
            activity.adolescentAlertDialog?.dismiss()
        }
        activity.unregisterReceiver(upLoadReceiver)
    }


    /**
     * REPORT_PAGE is always HOME_PAGE. extra selects the rest: null adds only the video and user
     * ids, ThinkEntity.Item also adds COMMENT_DATA, and CommentEntity also adds COMMENT_ITEM. Any
     * other type adds no video or user id.
     */
    private fun showComment(item: VideoListEntity.Item, extra: Any?){
        val commentFragment = CommentFragment().setAceArguments(
            ArgumentKey.REPORT_PAGE.value to EventPage.HOME_PAGE.value
        )

        if (extra == null){
            commentFragment.setAceArguments(
                ArgumentKey.VIDEO_ID.value to item.videoID,
                ArgumentKey.USER_ID.value to item.userID
            )
        }else if (extra is ThinkEntity.Item){
            commentFragment.setAceArguments(
                ArgumentKey.VIDEO_ID.value to item.videoID,
                ArgumentKey.USER_ID.value to item.userID,
                ArgumentKey.COMMENT_DATA.value to extra
            )
        }else if (extra is CommentEntity){
            commentFragment.setAceArguments(
                ArgumentKey.VIDEO_ID.value to item.videoID,
                ArgumentKey.USER_ID.value to item.userID,
                ArgumentKey.COMMENT_ITEM.value to extra
            )
        }


        val ft = activity.supportFragmentManager.beginTransaction()
        // A new instance is built on each call, so each SHOW_COMMENT adds a fresh fragment under
        // its fragmentTag.
        if (commentFragment.isAdded){
            ft.show(commentFragment)
            ft.commitAllowingStateLoss()
        }else{
            ft.add(R.id.main_fragment_container, commentFragment,commentFragment.fragmentTag)
            ft.commitAllowingStateLoss()
        }
    }

    /**
     * Each call adds a new overlay, passing the video item and the sender name on to the fragment.
     */
    private fun showUserVideo(item: VideoListEntity.Item,from: String?){
        val userVideoFragment = UserVideoFragment().
            setAceArguments(
                ArgumentKey.VIDEO_ENTITY.value to item,
                ArgumentKey.USER_VIDEO_FROM.value to from
            )

        val ft = activity.supportFragmentManager.beginTransaction()
        ft.add(R.id.main_fragment_container, userVideoFragment,userVideoFragment.fragmentTag)
        ft.commitAllowingStateLoss()
    }

    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?){
        // Only successful scan results are handled; cancelled or other request codes do nothing.
        if (resultCode == Activity.RESULT_OK){
            when(requestCode){
                ActivityRequestCode.APP_SCAN.code -> {
                    val codedContent = data?.getStringExtra("codedContent")
                    codedContent?.apply {
                        // Text that is not http(s) and starts with the fixed prefix carries a user
                        // id after the last "&U==" with "$" stripped, so "…&U==abc$" gives "abc".
                        // If there is no "&U==", the whole text minus "$" is used. Any other plain
                        // text is shown in TextActivity.
                        if (!(startsWith("http://") || startsWith("https://"))){
                            if (startsWith("${'$'}复制文字到『高手APP』")){
                               val uid = split("&U==").last().replace("$","")
                                if (uid.isNotEmpty()){
                                    jumpToMine(uid)
                                }
                            }else {
                                activity.startActivity<TextActivity>(ArgumentKey.TEXT.value to this)
                            }
                        } else {
                            // A URL whose query has user_id=7 opens profile 7; a URL with no or an
                            // empty user_id opens in WebActivity.
                            val userId = Uri.parse(this)
                                    .getQueryParameter("user_id")
                            if (userId.isNullOrEmpty()){
                                jumpToWeb(this)
                            }else{
                                jumpToMine(userId)
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Opens the scanned URL in the in-app web screen with a fixed title.
     */
    private fun jumpToWeb(url: String) {
        activity.startActivity<WebActivity>(
            ArgumentKey.URL.value to url,
            ArgumentKey.TITLE.value to "高手"
        )
    }

    /**
     * Shared by the scan handler for both the text-code and URL forms of a user id.
     */
    private fun jumpToMine(userID: String) {
        activity.startActivity<MineActivity>(
            ArgumentKey.USER_ID.value to userID
        )
    }
}
