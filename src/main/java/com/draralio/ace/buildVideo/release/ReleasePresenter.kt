/*
 * Backs the video release screen: it fills the screen from a DraftInfo, keeps the caption in the
 * EditText in step with the draft's topic (challenge) and @-mentioned users, saves the draft, and
 * then hands off to the main screen. Shared state lives in releaseModel: draftInfo, userMap, the
 * challenge history and the hot-topic list that the adapter also holds. canClear is a one-shot
 * flag: code that inserts a topic sets it to false, and the next clearing callback skips its reset
 * and sets it back to true. Most methods read releaseModel.draftInfo, which initData assigns, so
 * they rely on initData having run first. Saving builds the caption on the UI thread, then copies
 * files and writes the database on a background thread, and runs its follow-up on the UI thread.
 */
package com.draralio.ace.buildVideo.release

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.support.v7.widget.GridLayoutManager
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.StaggeredGridLayoutManager
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.view.View

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.base.BaseRecycleAdapter
import com.draralio.ace.buildVideo.DraftInfo
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.ace.buildVideo.calla.CallAActivity
import com.draralio.ace.buildVideo.commodity.AddCommodityActivity
import com.draralio.ace.buildVideo.edit.EditVideoActivity
import com.draralio.ace.buildVideo.story.StoryActivity
import com.draralio.ace.challenge.searchChallenge.SearchChallengeActivity
import com.draralio.ace.draft.DraftActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.poi.location.LocationActivity
import com.draralio.ace.utils.AceForegroundColorSpan
import com.draralio.ace.utils.ActivityRequestCode
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.AppConfig
import com.draralio.common.gsonInstance
import com.draralio.common.get
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.checkPermissionWithAlert
import com.draralio.common.utils.draftVideo
import com.draralio.common.utils.getNetState
import com.draralio.common.utils.videoRecordPath
import com.draralio.dblib.dao.insertOrUpdateDraft
import com.draralio.dblib.dao.selectDraft
import com.draralio.dblib.entity.DraftEntity
import com.draralio.locationlib.bean.LocationInfo
import com.draralio.net.loadUrl
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.GoodInfoEntity
import com.draralio.net.report.EventPage
import com.draralio.net.report.EventURL
import com.draralio.net.rest.ReportRest

import java.io.File
import java.util.regex.Pattern

import kotlin.io.copyTo

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.startActivityForResult
import org.jetbrains.anko.textResource
import org.jetbrains.anko.uiThread

class ReleasePresenter(activity: ReleaseVideoActivity) : BasePresenter(activity) {
    /**
     * Created on first access with this presenter passed in; the draft, caption, mention map,
     * history and topic list are all read from here.
     */
    internal val releaseModel: ReleaseVideoModel by lazy { ReleaseVideoModel(this) }
    /**
     * Set when a save starts and cleared in the background task's finally block, so a second tap
     * during the copy returns at once.
     */
    private var isSaveDrafting: Boolean = false
    /**
     * Assigned from the constructor parameter in the init block below; it is kept separately from
     * the activity given to BasePresenter.
     */
    internal val activity: ReleaseVideoActivity
    // 是否可以自动清空，文案为空时替换为true
    var canClear = true

    init {
        this.activity = activity
    }

    @SuppressLint("SetTextI18n")
    fun initData(draftInfo: DraftInfo?, from: String?) {
        // With no draft the screen is left empty after the toast, and nothing below runs.
        if (draftInfo == null) {
            showToast("拍摄异常，未找到数据")
            return
        }
        releaseModel.draftInfo = draftInfo
        releaseModel.draftInfo.createTime = System.currentTimeMillis() // 将创建时间转化为发布时间

        // The location title is shown only when the stored location has a non-empty regionID.
        if (releaseModel.draftInfo.locationInfo.regionID.isNotEmpty())
            activity.locationText.text = releaseModel.draftInfo.locationInfo.title

        // 有标题文案
        if (releaseModel.draftInfo.videoDesc.isNotEmpty()) {

            // Setting the caption below can trigger the text-change callbacks, and this keeps the
            // next one from wiping the restored topic.
            canClear = false

            releaseModel.title = releaseModel.draftInfo.videoDesc

            // toSpannedText fills this map with id to nickname for every stored @[id:name] token.
            // The map then becomes releaseModel.userMap, so restored mentions count toward the
            // two-person limit in clickCall.
            val userMap = HashMap<String, String>()
            activity.editText.setText(releaseModel.draftInfo.videoDesc.toSpannedText(userMap))
            releaseModel.userMap = userMap
        }

        if (releaseModel.draftInfo.challengeInfo.data.title.isNotEmpty()) {
            // 存在挑战数据时，在记录的位置插入#(挑战)
            val length: Int = activity.editText.text.length + releaseModel.draftInfo.challengeInfo.data.title.length - 1
            val selectIndex = releaseModel.draftInfo.challengeInfo.selectIndex
            if (selectIndex in 0 until length) {
                canClear = false
                // The topic goes back in as "#" + trimmed title + a trailing space. The
                // ADD_CHALLENGE handler and clickChallengeItem look for that space to find where
                // the topic ends.
                activity.editText.text.insert(releaseModel.draftInfo.challengeInfo.selectIndex,
                        "#" + releaseModel.draftInfo.challengeInfo.data.title.trim() + " ")
            }
        }

        // 将光标移动到尾部
        activity.editText.setSelection(activity.editText.text.length)

        activity.coverImage.loadUrl(releaseModel.draftInfo.coverPath)
        // A null origin counts as EDIT. onBackPressed compares this value with DRAFT to choose the
        // back behaviour.
        releaseModel.releaseFrom = from ?: ArgumentValue.EDIT.name
        // A draft is recognised either by the caller's origin or by isDraft == "1". Either one
        // switches the title bar to "back to edit" and "cancel".
        if (from == ArgumentValue.DRAFT.name) {
            activity.titleView.leftText.textResource = R.string.back_to_edit
            activity.titleView.rightText.textResource = R.string.cancel_text
        }

        if (releaseModel.draftInfo.isDraft == "1") {
            activity.titleView.leftText.textResource = R.string.back_to_edit
            activity.titleView.rightText.textResource = R.string.cancel_text
        }

        // Product title and price are shown only when the goods data is non-null, and the price
        // gets a currency-sign prefix.
        if (releaseModel.draftInfo.challengeInfo.goodInfoEntity.data != null) {
            activity.goodTitle.text = releaseModel.draftInfo.challengeInfo.goodInfoEntity.data?.title
            activity.goodPrice.text = "¥ " + releaseModel.draftInfo.challengeInfo.goodInfoEntity.data?.transmitPrice
        }

        // 初始化挑战话题列表
        releaseModel.hotList.data.items.clear()
        // Saved topics are a JSON list under CHALLENGE_HISTORY, and the empty default skips
        // parsing. They are added to the hot list before any request, so at first the adapter
        // shows only the history.
        activity.get(PreferenceKey.CHALLENGE_HISTORY, "")?.apply {
            if (isNotEmpty()) {
                releaseModel.history.addAll(gsonInstance.fromJson<List<ChallengeListEntity.Item>>(this@apply, object : TypeToken<List<ChallengeListEntity.Item>>() {}.type))
                releaseModel.hotList.data.items.addAll(releaseModel.history)
            }
        }

        // The adapter gets the same list object as hotList.data.items, which updateHot compares
        // against to choose between appending and resetting.
        activity.challengeAdapter.setNewData(releaseModel.hotList.data.items)

        releaseModel.requestHotChallenge()

        activity.challengeRecycle.apply {

            // Loads more topics when the list is scrolled near its end.
            addOnScrollListener(object : RecyclerView.OnScrollListener() {
                override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {

                    // dx==0为上下滑动
                    // dy==0为左右滑动
                    if (dx == 0 && dy == 0) return

                    val layoutManager = layoutManager

                    if (layoutManager != null) {
                        var lastVisibleItemPosition: Int

                        if (layoutManager is LinearLayoutManager) {
                            lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                            // Asks for more once the last visible position is in the final two
                            // rows. For example, with 20 items this happens when position 18 or 19
                            // is visible.
                            if (lastVisibleItemPosition > layoutManager.getItemCount() - 3) {
                                // lastTitle is passed so that paging continues the current search
                                // keyword rather than the default list.
                                releaseModel.requestHotChallenge(releaseModel.lastTitle)
                            }
                        } else if (layoutManager is GridLayoutManager) {
                            lastVisibleItemPosition = layoutManager.findLastVisibleItemPosition()
                            if (lastVisibleItemPosition > layoutManager.getItemCount() - layoutManager.getSpanCount() * 2) {
                                releaseModel.requestHotChallenge(releaseModel.lastTitle)
                            }
                        } else if (layoutManager is StaggeredGridLayoutManager) {
                            // Each span reports its own last visible position, and the largest is
                            // used; an empty result ends the callback. With 2 spans and 30 items,
                            // more are requested once a position above 26 is visible.
                            val sgLayoutManager = layoutManager
                            val lastPositions = IntArray(sgLayoutManager.getSpanCount())
                            sgLayoutManager.findLastVisibleItemPositions(lastPositions)
                            lastVisibleItemPosition = lastPositions.maxOrNull() ?: return
                            if (lastVisibleItemPosition > sgLayoutManager.getItemCount() - sgLayoutManager.getSpanCount() * 2) {
                                releaseModel.requestHotChallenge(releaseModel.lastTitle)
                            }
                        }
                    }
                }
            })
        }
    }

    /**
     * The left title button delegates to the activity's back handling. The right one cancels:
     * drafts go to the draft list, anything else just closes. The cancel event is reported in both
     * cases.
     */
    fun clickTitle(v: View) {
        when (v.id) {
            R.id.title_view_leftImage, R.id.title_view_leftText -> activity.onBackPressed()
            R.id.title_view_rightImage, R.id.title_view_rightText -> {
                if (releaseModel.draftInfo.isDraft == "1") {
                    // The draft list is opened with the drafts from selectDraft whose isLocal is
                    // not 2.
                    activity.startActivity<DraftActivity>(ArgumentKey.DRAFTS.value to activity.selectDraft().filter { it.isLocal != 2 })
                } else {
                    activity.finish()
                }
                ReportRest.instance.report(EventURL.UGC_PATH, "action" to "cancel"
                        , "referpage" to EventPage.RELEASE_VIDEO_PAGE.value
                        , "draft" to releaseModel.draftInfo.isDraft
                        , "taskid" to releaseModel.draftInfo.draftID
                        , "audioid" to releaseModel.draftInfo.musicInfo.musicID)
            }
        }
    }

    //////////点击事件//////////

    /**
     * 返回按钮
     */
    fun onBackPressed(): Boolean {

        // Returns true only in the draft flows, where it starts its own navigation; false means
        // nothing was done here.
        if (releaseModel.releaseFrom == ArgumentValue.DRAFT.name || releaseModel.draftInfo.isDraft == "1") {
            val permissions = arrayOf(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO)
            // The lambda is the action given to checkPermissionWithAlert, along with the camera,
            // storage and audio permissions listed above.
            activity.checkPermissionWithAlert("主人您没有开启权限，无法使用拍摄功能😢", 0, {
                // A negative maxRecordSec disables editing and shows a toast instead; releaseVideo
                // uses the same test to block publishing.
                if (AppConfig.initConfig.maxRecordSec >= 0) {

                    // Drafts that carry story subtitles reopen StoryActivity and leave this screen
                    // in place. All others report "backedit", open EditVideoActivity and finish
                    // this activity.
                    if (releaseModel.draftInfo.audioInfo.story.videoSubtitle.isNotEmpty()) {
                        activity.startActivity<StoryActivity>(ArgumentKey.DRAFT.value to releaseModel.draftInfo)

                    } else {
                        val intent = Intent(activity, EditVideoActivity::class.java)
                        intent.putExtra(ArgumentKey.DRAFT.value, releaseModel.draftInfo)
                        //editVideo页面上报
                        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "backedit"
                                , "referpage" to EventPage.RELEASE_VIDEO_PAGE.value
                                , "draft" to releaseModel.draftInfo.isDraft
                                , "taskid" to releaseModel.draftInfo.draftID
                                , "audioid" to releaseModel.draftInfo.musicInfo.musicID)


                        activity.startActivity(intent)
                        activity.finish()
                    }
                } else {
                    showToast("暂不支持编辑")
                }
            }, null, *permissions)
            return true

        }
        return false
    }

    /**
     * Runs only after a save succeeds. It confirms with a toast, reports the event, returns to the
     * main screen and posts the events that clear its fragments and refresh the draft list.
     */
    fun clickSaveDraft() {
        saveDraft {
            showToast("保存成功")

            ReportRest.instance.report(EventURL.UGC_PATH, "action" to "draft"
                    , "referpage" to EventPage.RELEASE_VIDEO_PAGE.value
                    , "draft" to releaseModel.draftInfo.isDraft
                    , "taskid" to releaseModel.draftInfo.draftID
                    , "audioid" to releaseModel.draftInfo.musicInfo.musicID)

            //跳转去首页
            activity.startActivity(Intent(activity, MainActivity::class.java))
            //通知首页面移除所有fragment
            EventBus.getDefault().post(EventMessage(EventType.MAIN_REMOVE_FRAGMENT))
            //通知刷新数据
            EventBus.getDefault().post(EventMessage(EventType.UPDATE_DRAFTS_CHANGE))

        }
    }

    /**
     * 保存到草稿箱
     */
    private fun saveDraft(action: () -> Unit) {
        if (isSaveDrafting) return
        isSaveDrafting = true
        // Must run here on the UI thread, before doAsync, because it reads the EditText and writes
        // videoDesc, which the DraftEntity below stores.
        getVideoTitle()
        activity.doAsync {
            try {
                // 复制视频到草稿箱路径中，拍摄的视频复制后删除原文件
                releaseModel.draftInfo.videoInfoList.forEach {
                    val file = File(it.videoPath)
                    // Each existing clip is copied into draftVideo under the same file name,
                    // overwriting any copy there, unless it already lives there. The source is
                    // deleted only when its path contains videoRecordPath, so imported local clips
                    // keep their originals.
                    if (file.exists()) {
                        if (draftVideo + File.separator + file.name != file.absolutePath) {
                            val target = File(draftVideo + File.separator + file.name)
                            file.copyTo(target, true)
                            if (it.videoPath.contains(videoRecordPath)) {
                                file.delete()
                            }
                        }
                    }
                }

                //校验封面路径是否存在，不存在则使用coverPath
                if (!File(releaseModel.draftInfo.dynamicCover).exists()) {
                    releaseModel.draftInfo.dynamicCover = releaseModel.draftInfo.coverPath
                }

                // Object fields are stored as JSON strings. recordInfo goes into the column named
                // magicTime, and locationInfo goes into region.
                activity.insertOrUpdateDraft(releaseModel.draftInfo.run {

                    //拷贝VideoInfoList，变更视频路径
                    val videoListString = Gson().toJson(ArrayList(videoInfoList.map {
                        VideoInfo(videoTime = it.videoTime,
                                videoPath = it.videoPath.replace(videoRecordPath, draftVideo),
                                videoMagic = it.videoMagic,
                                speed = it.speed,
                                isLocal = it.isLocal).apply {
                            // trimIn and trimOut are not constructor parameters, so they are
                            // copied one by one.
                            trimOut = it.trimOut
                            trimIn = it.trimIn
                            if (it.isLocal) {
                                videoPath = draftVideo + File.separator + it.videoPath.split("/").last()
                            }
                        }
                    }))

                    DraftEntity(
                            draftID = draftID,
                            canChangeVolume = canChangeVolume,
                            isLocal = isLocal,
                            videoInfoList = videoListString,
                            musicInfo = gsonInstance.toJson(musicInfo),
                            magicTime = gsonInstance.toJson(recordInfo),
                            coverPath = coverPath,
                            dynamicCover = dynamicCover,
                            videoDesc = videoDesc,
                            createTime = createTime,
                            originalVolume = originalVolume,
                            musicVolume = musicVolume,
                            categoryID = categoryID,
                            tagIDs = tagIDs,
                            region = gsonInstance.toJson(locationInfo),
                            lng = lng,
                            lat = lat,
                            coverTime = coverTime,
                            audioInfo = gsonInstance.toJson(audioInfo),
                            audioVolume = audioVolume,
                            challengeInfo = gsonInstance.toJson(challengeInfo)
                    )
                })
                // The caller's action runs only after the database write returns without an
                // exception. Any exception in copying or writing shows the failure toast instead.
                uiThread {
                    action.invoke()
                }
            } catch (e: Exception) {
                e.printStackTrace()
                uiThread {
                    showToast("保存失败")
                }
            } finally {
                isSaveDrafting = false
            }
        }
    }

    /**
     * 发布视频
     */
    fun releaseVideo() {
        // Publishing is blocked by the same negative maxRecordSec test used for editing, and a
        // getNetState result of 0 is treated as offline.
        if (AppConfig.initConfig.maxRecordSec < 0) {
            showToast("暂时不支持发布，请先保存到草稿箱")
            return
        }
        if (getNetState(activity) == 0) {
            showToast("网络异常，请检查网络再发布")
            return
        }
        // Publishing first saves the draft; only on success is draftInfo handed to MainActivity
        // under the DRAFT key.
        saveDraft {


            // The in-memory paths are updated with the same prefix swap that saveDraft stored, so
            // the draft passed on points at the copied files.
            releaseModel.draftInfo.videoInfoList.forEach {
                it.videoPath = it.videoPath.replace(videoRecordPath, draftVideo)
            }
            //将已选的挑战，添加到历史
            ChallengeListEntity.Item().apply {
                this.type = releaseModel.draftInfo.challengeInfo.data.type
                this.challengeID = releaseModel.draftInfo.challengeInfo.data.challengeID
                this.desc = releaseModel.draftInfo.challengeInfo.data.desc
                this.title = releaseModel.draftInfo.challengeInfo.data.title
                localType = 0
            }.run {

                if (title.isNotEmpty()) {

                    releaseModel.history.removeAll { it.title == title }

                    if (releaseModel.history.size >= 3) {
                        releaseModel.history.removeAt(releaseModel.history.size - 1)
                    }
                    releaseModel.history.add(0, this)

                    // The history is written as JSON into the private preference file
                    // PREFERENCE_NAME, under the key CHALLENGE_HISTORY.name.
                    val editor = activity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                    editor.putString(PreferenceKey.CHALLENGE_HISTORY.name, gsonInstance.toJson(releaseModel.history))
                    editor.apply()
                }
            }
            //跳转去首页
            activity.startActivity<MainActivity>(ArgumentKey.DRAFT.value to releaseModel.draftInfo)

            //通知首页面移除所有fragment
            EventBus.getDefault().post(EventMessage(EventType.MAIN_REMOVE_FRAGMENT))
            //通知刷新数据
            EventBus.getDefault().post(EventMessage(EventType.UPDATE_DRAFTS_CHANGE))
        }


    }

    /**
     * 获取定位
     */
    fun getLocation() {
        // Location needs the location, storage and phone-state permissions; the loading indicator
        // is shown only inside the permission action.
        activity.checkPermissionWithAlert("您没有授权，无法获取定位！", 0, {
            activity.showLoading()
            // Shared failure path: it hides the loading indicator and shows a toast, and is used
            // for a null location and for non-zero error codes.
            val requestError = {
                activity.dismissLoading()
                showToast("定位获取失败")
            }
            // 单次低功耗定位
            val client = AMapLocationClient(activity.applicationContext)
            // Requests a single fix in battery-saving mode, taking the most recent one, with an
            // 8000 ms HTTP timeout.
            val option = AMapLocationClientOption()
            option.setLocationMode(AMapLocationClientOption.AMapLocationMode.Battery_Saving)
            option.setOnceLocation(true)
            option.setOnceLocationLatest(true)
            option.setHttpTimeOut(8000L)
            client.setLocationOption(option)
            client.startLocation()
            client.setLocationListener(AMapLocationListener { location: AMapLocation? ->
                if (location == null) {
                    requestError()
                } else if (location.errorCode == 0) {
                    val info = LocationInfo(location.city, location.district, location.latitude, location.longitude)
                    activity.dismissLoading()
                    // An empty city counts as a failure even with error code 0. Otherwise
                    // LocationActivity is opened, and its result comes back in onActivityResult
                    // under LOCATION_CODE.
                    if (info.city.isEmpty()) {
                        showToast("定位获取失败")
                    } else {
                        activity.startActivityForResult<LocationActivity>(ActivityRequestCode.LOCATION_CODE.code
                                , ArgumentKey.LOCATION.value to info)
                    }
                } else {
                    requestError()
                }
            })
        }, null, Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE)
        // Reported as soon as the permission check starts, whatever the permission or location
        // outcome.
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "clicklocation"
                , "referpage" to EventPage.RELEASE_VIDEO_PAGE.value
                , "draft" to releaseModel.draftInfo.isDraft
                , "taskid" to releaseModel.draftInfo.draftID
                , "audioid" to releaseModel.draftInfo.musicInfo.musicID)
    }

    /**
     * 跳转到预览页面
     */
    fun jumpToPreview() {
        activity.startActivity<PreviewActivity>(ArgumentKey.DRAFT.value to releaseModel.draftInfo)
    }


    /**
     * 跳转到搜索挑战页面
     */
    fun jumpToChallenge(type: ArgumentValue = ArgumentValue.CHALLENGE_GAME) {
        // The default CHALLENGE_GAME reports "clickchallenge"; any other type reports
        // "clickexperiment".
        val action = if (type == ArgumentValue.CHALLENGE_GAME) "clickchallenge" else "clickexperiment"
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to action
                , "referpage" to EventPage.RELEASE_VIDEO_PAGE.value
                , "draft" to releaseModel.draftInfo.isDraft
                , "taskid" to releaseModel.draftInfo.draftID
                , "audioid" to releaseModel.draftInfo.musicInfo.musicID)
        activity.startActivity<SearchChallengeActivity>(ArgumentKey.CHALLENGE_TYPE.value to type
                , ArgumentKey.CHALLENGE_FROM.value to ArgumentValue.RELEASE.name)
    }


    /**
     * 事件消息
     */
    fun message(eventMessage: EventMessage) {
        when (eventMessage.messageType) {
            EventType.ADD_GOOD -> {
                // A goods event without data is ignored. Otherwise the title and price are shown,
                // and the entity replaces the draft's goods info.
                if (eventMessage.message is GoodInfoEntity) {
                    val entity = eventMessage.message as GoodInfoEntity
                    if (entity.data == null) return
                    activity.goodTitle.text = entity.data?.title
                    activity.goodPrice.text = "¥ " + entity.data?.transmitPrice
                    releaseModel.draftInfo.challengeInfo.goodInfoEntity = entity
                }
            }
            EventType.ADD_CHALLENGE -> {
                // The picked challenge replaces a typed topic, or is put in at the cursor as a
                // restored one is; canClear keeps the text change from clearing it again.
                val entity = eventMessage.message as? ChallengeInfoEntity ?: return
                releaseModel.draftInfo.challengeInfo.data = entity.data
                canClear = false
                val text = activity.editText.text
                val start = text.indexOf("#")
                val topic = "#" + entity.data.title.trim() + " "
                // With no '#' in the text, the topic goes in at the cursor; a negative cursor is
                // treated as 0. Otherwise it replaces from '#' up to the next space, or to the
                // end: "hi #ru" becomes "hi #ride ".
                if (start == -1) text.insert(activity.editText.selectionStart.coerceAtLeast(0), topic)
                else text.replace(start, text.indexOf(" ", start).takeIf { it != -1 } ?: text.length, topic)
            }
            else -> {}
        }
    }

    /**
     * Reports the goods item id, or an empty string when none is set, then opens
     * AddCommodityActivity with the draft.
     */
    fun addGoodLink() {
        ReportRest.instance.report(EventURL.UGC_PATH, "action" to "clickaddproductlink"
                , "referpage" to EventPage.RELEASE_VIDEO_PAGE.value
                , "draft" to releaseModel.draftInfo.isDraft
                , "taskid" to releaseModel.draftInfo.draftID
                , "audioid" to releaseModel.draftInfo.musicInfo.musicID
                , "param1" to releaseModel.draftInfo.challengeInfo.goodInfoEntity.data?.itemID.orEmpty())
        activity.startActivity<AddCommodityActivity>(ArgumentKey.DRAFT.value to releaseModel.draftInfo)
    }

    /**
     * A non-blank topic that differs from the stored title shows the list, stores the trimmed
     * title and searches with it. start is always saved as selectIndex, which initData uses to put
     * the topic back.
     */
    fun onChallengeChanged(challengeTitle: String, start: Int) {
        if (challengeTitle.trim().isNotEmpty()) {
            // 内容变更显示挑战列表
            if (releaseModel.draftInfo.challengeInfo.data.title != challengeTitle.trim()) {
                showChallengeList(true)
                releaseModel.draftInfo.challengeInfo.data.title = challengeTitle.trim()
                //根据内容搜索选题
                releaseModel.requestHotChallenge(releaseModel.draftInfo.challengeInfo.data.title)
            }
            releaseModel.draftInfo.challengeInfo.selectIndex = start
        } else {
            // A blank topic clears the title, lastTitle and the search results only when canClear
            // is set. The flag is then set to true again, so a false value blocks exactly one
            // clear.
            if (canClear) {
                releaseModel.draftInfo.challengeInfo.data.title = ""
                releaseModel.lastTitle = ""
                showChallengeList(false)
                //清空搜索结果
                updateAll(releaseModel.hotList.data.items)
            }
            canClear = true
        }
    }

    /**
     * 清除选中的选题，包括选题type、id、简介
     */
    fun challengeClear() {
        // Same one-shot pattern as onChallengeChanged. It clears id, type and description but
        // keeps the title.
        if (canClear) {
            val data = releaseModel.draftInfo.challengeInfo.data
            data.challengeID = ""
            data.type = 0
            data.desc = ""
        }
        canClear = true
    }

    fun showChallengeList(isShow: Boolean) {
        activity.challengeRecycle.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * 点击输入话题
     */
    fun clickTag() {
        // Only one '#' is allowed in the caption. It goes in at the cursor, or at the end when
        // there is no selection, and the cursor is placed just after it.
        if (!activity.editText.text.contains("#")) {
            showChallengeList(true)
            val index = if (activity.editText.selectionStart < 0) activity.editText.text.length else activity.editText.selectionStart
            // 插入#字符在光标处，重新配置光标位置
            activity.editText.text.insert(index, "#")
            activity.editText.setSelection(index + 1)
            activity.showSoftKeyBoard(activity.editText)
        } else {
            showToast("只能添加一个挑战")
        }
    }

    /**
     * 点击@召集用户
     */
    fun clickCall() {
        // Two stored mentions already fill the limit, so a third pick screen is never opened.
        if (releaseModel.userMap.size > 1) {
            showToast("最多只能@两个人")
            return
        }
        activity.startActivityForResult<CallAActivity>(ActivityRequestCode.CALL_USER.code)
    }

    /**
     * 监听文本内容变化
     */
    fun onTitleChanged(title: String) {
        // Ignored while the text holds a '#', so typing a topic does not hide the list. Any other
        // change to the trimmed caption hides it.
        if (title.contains("#")) {
            return
        }

        if (title.trim() != releaseModel.title) {
            releaseModel.title = title.trim()
            showChallengeList(false)
        }
    }

    /**
     * 清除挑战
     */
    fun clearChallenge() {
        // Unlike challengeClear, this resets the whole topic, including its title, and moves
        // selectIndex back to 0.
        if (canClear) {
            releaseModel.draftInfo.challengeInfo.selectIndex = 0
            releaseModel.draftInfo.challengeInfo.data = ChallengeInfoEntity.Data()
        }
        canClear = true
    }

    /**
     * 选中选题列表
     */
    fun clickChallengeItem(view: View, position: Int) {

        // Yields null when the adapter is not a BaseRecycleAdapter, the position is out of range
        // or the row is not a topic item; in that case the click does nothing.
        val item = (activity.challengeAdapter as? BaseRecycleAdapter<*>)?.data?.getOrNull(position) as? ChallengeListEntity.Item
        if (item != null) {
            with(activity.editText.text) {
                // The text from '#' up to the next space, or to the end, becomes "#" + title +
                // space: "go #ru" becomes "go #run ".
                val hashIndex = indexOf("#")
                if (hashIndex != -1) {
                    //寻找后一个为空格的挑战名称，匹配时会将中间的词组当成挑战文词
                    var lastSpaceIndex = this.indexOf(" ", hashIndex)
                    if (lastSpaceIndex == -1) {
                        lastSpaceIndex = this.length
                    }
                    if (hashIndex in 0..lastSpaceIndex) {
                        replace(hashIndex, lastSpaceIndex, "#" + item.title + " ")

                        showChallengeList(false)
                    }
                }
            }
            releaseModel.draftInfo.challengeInfo.data.run {
                // canClear is cleared before the fields are set, so the text-change callback from
                // the replace above does not wipe the new topic. A type of -1 is stored as 0.
                canClear = false
                challengeID = item.challengeID
                type = if (item.type == -1) 0 else item.type
                title = item.title
                desc = item.desc
            }
        }
    }

    /**
     * This and the next three methods forward list loading states to the activity's loadView.
     */
    fun isLoading() {
        activity.loadView.showLoading()
    }

    fun hasNoMore() {
        activity.loadView.hasNoMore()
    }

    fun loadError() {
        activity.loadView.loadError()
    }

    fun loadOK() {
        activity.loadView.hideLoading()
    }

    /**
     * 更新热门数据列表
     */
    fun updateHot(start: Int, size: Int, items: MutableList<ChallengeListEntity.Item>) {
        // Lists are compared with equals, so the adapter's own list, or one with equal contents,
        // counts as a match. A match at start 0 resets the adapter; a match at a later start
        // announces size new rows from start. A list that does not match replaces the adapter
        // data.
        if (items == (activity.challengeAdapter as? BaseRecycleAdapter<*>)?.data) {
            if (start == 0) {
                activity.challengeAdapter.setNewData(items)
            } else {
                activity.challengeAdapter.notifyItemRangeInserted(start, size)
            }
        } else {
            activity.challengeAdapter.setNewData(items)
        }


    }

    /**
     * 更新所有的列表数据
     */
    fun updateAll(items: MutableList<ChallengeListEntity.Item>) {
        activity.challengeAdapter.setNewData(items)
    }

    /**
     * A location result sets the draft location and its label. A user result inserts an @-mention
     * if the id is new and the caption would stay within 50 characters.
     */
    fun onActivityResult(requestCode: Int, data: Intent) {
        if (requestCode == ActivityRequestCode.LOCATION_CODE.code) {
            (data.getSerializableExtra(ArgumentKey.LOCATION_INFO.value) as? LocationInfo)?.let {
                releaseModel.draftInfo.locationInfo = it
                activity.locationText.text = it.title
            }
        } else if (requestCode == ActivityRequestCode.CALL_USER.code) {
            //选中的用户回调
            val entity = data.getSerializableExtra(ArgumentKey.USER_ENTITY.value) as? UserEntity
            if (entity != null && entity.nickName.isNotEmpty() && entity.userID.isNotEmpty()) {

                if (releaseModel.userMap.containsKey(entity.userID)) {
                    return
                }

                // The 2 covers the '@' and the trailing space. A 40-character caption with a
                // 9-character nickname gives 51 and is refused; with 8 characters it gives exactly
                // 50 and is allowed.
                if (entity.nickName.length + 2 + activity.editText.length() > 50) {
                    showToast("标题不能超于50个字")
                    return
                }

                releaseModel.userMap[entity.userID] = entity.nickName
                val start = activity.editText.selectionStart

                activity.editText.text.insert(start, "@${entity.nickName} ")
                // The span covers "@name" but not the trailing space, and carries the user id with
                // type 0, which getVideoTitle turns back into an @[id:name] token.
                activity.editText.text.setSpan(AceForegroundColorSpan(entity.userID, 0, Color.parseColor("#FCDB00")), start, start + ("@${entity.nickName}".length), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)

            }
        }
    }

    fun removeUser(id: String) {
        releaseModel.userMap.remove(id)
    }

    fun removeAllUser() {
        releaseModel.userMap.clear()
    }

    /**
     * Drops every mention whose nickname no longer appears in str; a nickname still present as any
     * substring keeps its entry. The ids are gathered first and removed afterwards, so the map is
     * not changed while it is being iterated.
     */
    fun changeUser(str: String) {

        if (releaseModel.userMap.isNotEmpty()) {
            val map = linkedMapOf<String, String>()
            releaseModel.userMap.forEach { (key, value) ->
                if (!str.contains(value)) {
                    map[key] = value
                }
            }
            map.forEach { (id, _) ->
                releaseModel.userMap.remove(id)
            }
            map.clear()
        }
    }

    /**
     * True only when the id is mapped and its stored nickname equals name exactly.
     */
    fun hasUser(id: String, name: String): Boolean {
        return releaseModel.userMap.containsKey(id) && releaseModel.userMap[id] == name
    }

    fun getChallengeID(): String {
        return releaseModel.draftInfo.challengeInfo.data.challengeID
    }


    private fun String.toSpannedText(userMap: HashMap<String, String>): CharSequence {
        if (isEmpty()) return this

        // 匹配 @[id:昵称] 与 #[id:话题] 格式，group(2)为id，group(3)为显示文字
        val matcher = Pattern.compile("(@|#)\\[([^:]+)\\:([^\\]]+)\\]").matcher(this)

        val spannableStringBuilder = SpannableStringBuilder()
        var src = 0

        while (matcher.find()) {
            // 将匹配项之前的字符串写入sb
            spannableStringBuilder.append(this.subSequence(src, matcher.start()))

            val start = spannableStringBuilder.length.let { if (it < 0) 0 else it }

            //匹配上了组合#[key:value], value写入，key放入HashMap/map
            var isTopic = false

            if (matcher.group().startsWith("@")) {
                spannableStringBuilder.append("@")
                userMap[matcher.group(2)] = "${matcher.group(3)}"
            } else {
                spannableStringBuilder.append("#")
                isTopic = true
            }

            spannableStringBuilder.append(matcher.group(3))

            spannableStringBuilder.setSpan(AceForegroundColorSpan(matcher.group(2), if (isTopic) 1 else 0, Color.parseColor("#FCDB00"))
                    , start
                    , spannableStringBuilder.length, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            // The next plain-text slice starts right after this token's closing ']'.
            src = matcher.end()
        }

        // 将最后一个匹配项之后剩余的字符串写入sb
        if (src < this.length) {
            spannableStringBuilder.append(this.subSequence(src, this.length))
        }

        return spannableStringBuilder

    }


    /**
     * 得到视频标题和Tag
     */
    private fun getVideoTitle(): String {
        // Builds the stored caption from a copy of the text, re-applying every highlight span to
        // it first.
        val videoTitle = SpannableStringBuilder(activity.editText.text)

        activity.editText.text.getSpans(0, activity.editText.text.length, AceForegroundColorSpan::class.java)
                .forEach {
                    videoTitle.setSpan(AceForegroundColorSpan(it.id, it.type, Color.parseColor("#FCDB00")
                    ), activity.editText.text.getSpanStart(it), activity.editText.text.getSpanEnd(it), Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
                }

        videoTitle.getSpans(0, videoTitle.length, AceForegroundColorSpan::class.java).forEach {

            val start = videoTitle.getSpanStart(it)

            val end = videoTitle.getSpanEnd(it)

            // Topic spans (type 1) are cut out of the caption, because the topic is kept
            // separately in challengeInfo and put back at selectIndex. User spans become
            // @[id:name] when userMap holds a non-empty name for them, so "hi @Ann #run" with u1
            // to Ann is stored as "hi @[u1:Ann] ".
            if (it.type == 1) {
                videoTitle.delete(start, end)
            } else {
                val name = releaseModel.userMap.get(it.id)
                if (name?.isNotEmpty() == true) {
                    videoTitle.replace(start, end, "@[${it.id}:${name}]")
                }
            }
        }

        //复制到草稿标题
        releaseModel.draftInfo.videoDesc = videoTitle.toString()

        return releaseModel.draftInfo.videoDesc

    }
}
