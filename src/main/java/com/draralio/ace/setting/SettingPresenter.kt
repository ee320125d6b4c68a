/*
 * Drives the settings screen by routing taps on settings rows to navigation, logout, update checks
 * and cache maintenance. initData measures the cache on a background thread and, as a side effect,
 * loads the draft list into drafts. clearCache relies on that list to spare files that drafts
 * still reference. Both cache routines walk the same media folders off the main thread and then
 * write to the activity's cacheText on the UI thread.
 */
package com.draralio.ace.setting

import android.content.Intent
import android.view.View
import com.google.gson.reflect.TypeToken
import com.lib.sharelib.ShareUtil
import com.tencent.bugly.beta.Beta
import com.draralio.ace.R
import com.draralio.ace.adolescent.AdolescentSetActivity
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.buildVideo.AudioInfo
import com.draralio.ace.buildVideo.MusicInfo
import com.draralio.ace.buildVideo.StoryAudioItem
import com.draralio.ace.common.WebActivity
import com.draralio.ace.main.MainActivity
import com.draralio.ace.main.mine.follow.FollowListActivity
import com.draralio.ace.setting.accountManager.AccountManagerActivity
import com.draralio.ace.setting.changePassword.ChangePasswordActivity
import com.draralio.ace.setting.personalInfo.PersonalInfoListActivity
import com.draralio.ace.setting.userAgreement.UserAgreementActivity
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.widget.AudioWaveView
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.entity.UserEntity
import com.draralio.common.get
import com.draralio.common.gsonInstance
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.audioRecordPath
import com.draralio.common.utils.coverPath
import com.draralio.common.utils.gifPath
import com.draralio.common.utils.musicPath
import com.draralio.common.utils.userPath
import com.draralio.common.utils.videoResource
import com.draralio.dblib.dao.selectAllDraft
import com.draralio.dblib.entity.DraftEntity
import com.draralio.net.PathNet
import com.draralio.net.cache.clearNetCache
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.util.LinkedList
import kotlin.io.deleteRecursively
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class SettingPresenter(val activity: SettingActivity) : BasePresenter(activity) {

    /**
     * Reads every draft through the activity's database extension; it is called only from the
     * background block in getCacheSize.
     */
    private fun requestDraft(): List<DraftEntity> {
        return activity.selectAllDraft()
    }

    /**
     * Stays null until getCacheSize's background work assigns it. If clearCache runs before then,
     * every "contains == false" test yields null, so no music, gif, cover or audio file is
     * deleted, though userPath and the network cache still are.
     */
    var drafts: List<DraftEntity>? = null

    /**
     * Starts only the cache measurement; the draft list arrives later, asynchronously.
     */
    fun initData() {
        getCacheSize()
    }

    /**
     * Dispatches on the clicked view's id; ids not listed here are ignored.
     */
    fun clickView(view: View) {
        when (view.id) {
            R.id.title_view_leftImage -> activity.onBackPressed()
            R.id.setting_third_sdk_list -> thirdSdkList()
            R.id.setting_account_management -> activity.startActivity<AccountManagerActivity>()
            R.id.setting_black_list -> blackList()
            R.id.setting_personal_info_list -> personalInfoList()
            R.id.setting_user_agreement -> activity.startActivity<UserAgreementActivity>()
            R.id.setting_user_privacy -> activity.startActivity<WebActivity>(
                    ArgumentKey.URL.value to "https://static.appsite.example/privacy/privacygs.html",
                    ArgumentKey.TITLE.value to " 隐私协议")
            R.id.setting_clear_cache -> clearCache()
            R.id.setting_check_for_updates -> checkForUpdates()
        }
    }

    /**
     * Replaces the stored user with an empty entity before broadcasting EXIT_LOGIN, so listeners
     * already see the logged-out state; it then revokes third-party authorization and returns to
     * the main screen.
     */
    fun exitLogin() {
        AppConfig.userEntity = UserEntity()
        EventBus.getDefault().post(EventMessage(EventType.EXIT_LOGIN))
        ShareUtil.getInstance().removeAuthorize()
        activity.startActivity<MainActivity>()
    }


    fun removeAccount(){
        activity.startActivity<RemoveAccountActivity>()
    }


    fun changePassword(){
        activity.startActivity<ChangePasswordActivity>()
    }

    fun userPrivacy() {
        activity.startActivity<WebActivity>(
                ArgumentKey.URL.value to "https://static.appsite.example/privacy/privacygs.html",
                ArgumentKey.TITLE.value to "隐私协议")
    }

    fun checkForUpdates() {
        Beta.checkUpgrade()
    }

    /**
     * Reuses the follow list screen, passing the current user and the BLACK_LIST path so that
     * screen loads blocked users instead of follows.
     */
    fun blackList() {
        activity.startActivity<FollowListActivity>(
                ArgumentKey.USER_ENTITY.value to AppConfig.userEntity,
                ArgumentKey.PATH_NET.value to PathNet.BLACK_LIST
        )
    }

    /**
     * Logged-out users get a JUMP_LOGIN event instead of the screen; whoever listens to that event
     * handles the login prompt.
     */
    fun personalInfoList() {
        if (AppConfig.isLogin) {
            activity.startActivity<PersonalInfoListActivity>()
        } else {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
        }
    }

    fun thirdSdkList() {
        activity.startActivity<WebActivity>(
                ArgumentKey.URL.value to "https://static.appsite.example/privacy/privacygssdk.html",
                ArgumentKey.TITLE.value to "第三方共享个人信息清单")
    }

    /**
     * Deletes cached media not referenced by any draft, removes the user folder and the network
     * cache, and resets the displayed size to 0M.
     */
    private fun clearCache() {
        doAsync {
            // Each draft's musicInfo is parsed as JSON here; a draft whose musicInfo parses to
            // null throws on .musicPath and aborts the whole background task.
            val musicPathList = drafts?.map { gsonInstance.fromJson(it.musicInfo, MusicInfo::class.java).musicPath }
            val coverPathList = drafts?.map { it.coverPath }
            val coverGifList = drafts?.map { it.dynamicCover }
            val audioDataList = drafts?.map { gsonInstance.fromJson(it.audioInfo, AudioInfo::class.java)?.dataPath }
            val audioStoryPathList = drafts?.map { gsonInstance.fromJson(it.audioInfo, AudioInfo::class.java)?.storyPath }

            val musicFiles = File(musicPath)
            if (musicFiles.exists()) {
                musicFiles.listFiles().forEach {
                    // Files are matched by absolute path, so a draft path stored in any other form
                    // will not protect its file.
                    if (musicPathList?.contains(it.absolutePath) == false) {
                        it.delete()
                    }
                }
            }

            val videoGifFiles = File(gifPath)
            if (videoGifFiles.exists() && videoGifFiles.listFiles().isNotEmpty()) {
                videoGifFiles.listFiles().forEach {
                    if (coverGifList?.contains(it.absolutePath) == false) {
                        it.delete()
                    }
                }
            }

            val coverFiles = File(coverPath)
            if (coverFiles.exists() && coverFiles.listFiles().isNotEmpty()) {
                coverFiles.listFiles().forEach {
                    if (coverPathList?.contains(it.absolutePath) == false) {
                        it.delete()
                    }
                }
            }

            val audioFiles = File(audioRecordPath)
            if (audioFiles.exists()) {
                // Only .json index files are examined. The media they list are deleted through
                // their contents, and other files are left unless the whole folder is removed
                // below.
                val audioData = audioFiles.listFiles().filter { it.absolutePath.endsWith(".json") }.toMutableList()
                audioData.map {
                    // A JSON file is kept if it matches either a draft's dataPath or storyPath.
                    if (audioDataList?.contains(it.absolutePath) == false && audioStoryPathList?.contains(it.absolutePath) == false) {
                        // Story indexes hold a list of items whose filePath values name audio
                        // files. Other indexes are maps whose keys are audio file paths.
                        if (it.absolutePath.endsWith("_story.json")) {
                            it.absolutePath.readJsonFile<LinkedList<StoryAudioItem>>()?.forEach {
                                val file = File(it.filePath)
                                if (file.exists()) file.delete()
                            }
                        } else {
                            it.absolutePath.readJsonFile<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>()?.keys?.forEach {
                                val file = File(it)
                                if (file.exists()) file.delete()
                            }
                        }
                        // The index is deleted after the files it lists, because those paths can
                        // only be read from it.
                        it.delete()
                        true
                    } else {
                        false
                    }
                }.all { it }.apply {
                    if (this) audioFiles.deleteRecursively()
                }
            }

            // Unlike the other folders, userPath is emptied without checking drafts.
            File(userPath).apply { if (exists()) deleteRecursively() }
            // Video resources are removed only when drafts has loaded and is empty. A null list
            // leaves them in place.
            if (drafts?.isEmpty() == true) {
                File(videoResource).apply { if (exists()) deleteRecursively() }
            }

            clearNetCache()
            uiThread {
                showToast("已清除")
                activity.cacheText.text ="0M"
            }
        }
    }

    /**
     * Sums the bytes of unreferenced files in the media folders and reports whole megabytes.
     */
    private fun getCacheSize() {
        doAsync {
            var size = 0L
            // Refreshes drafts on each call, so clearCache sees the list from the latest
            // measurement.
            drafts = requestDraft()

            val musicPathList = drafts?.map { gsonInstance.fromJson(it.musicInfo, MusicInfo::class.java).musicPath }
            val coverPathList = drafts?.map { it.coverPath }
            val coverGifList = drafts?.map { it.dynamicCover }

            val musicFiles = File(musicPath)
            if (musicFiles.exists() && musicFiles.listFiles().isNotEmpty()) {
                musicFiles.listFiles().forEach {
                    if (musicPathList?.contains(it.absolutePath) == false) {
                        size += it.length()
                    }
                }
            }
            // Only the direct children's lengths are added; File.length of a subfolder does not
            // include its contents.
            val video = File(userPath)
            if (video.exists() && video.listFiles().isNotEmpty()) {
                video.listFiles().forEach {
                    size += it.length()
                }
            }
            val videoGifFiles = File(gifPath)
            if (videoGifFiles.exists() && videoGifFiles.listFiles().isNotEmpty()) {
                videoGifFiles.listFiles().forEach {
                    if (coverGifList?.contains(it.absolutePath) == false) {
                        size += it.length()
                    }
                }
            }
            val coverFiles = File(coverPath)
            if (coverFiles.exists() && coverFiles.listFiles().isNotEmpty()) {
                coverFiles.listFiles().forEach {
                    if (coverPathList?.contains(it.absolutePath) == false) {
                        size += it.length()
                    }
                }
            }

            // 录音目录不为空时按固定 1M 估算
            val audioFiles = File(audioRecordPath)
            if (audioFiles.exists() && audioFiles.listFiles().isNotEmpty()) {
                size += 1024*1024
            }
            uiThread {
                // Integer division truncates: 1,572,864 bytes (1.5 MB) shows as 1M, and anything
                // under 1,048,576 bytes shows as 0M.
                activity.cacheText.text = "${size / 1024 / 1024}M"
            }
        }
    }

    // 读取 json 文件并解析，文件不存在或读到 EOF 异常时返回 null
    private inline fun <reified T : Any> String.readJsonFile(): T? {
        // The receiver string is the file path.
        if (!File(this).exists()) return null
        val builder = StringBuilder()
        val stream = FileInputStream(this)
        // Only EOFException is mapped to null. Other I/O or JSON errors propagate to the caller,
        // which here is clearCache's background block. The finally block closes the stream in
        // every case.
        return try {
            val reader = stream.reader(Charsets.UTF_8)
            val buffer = CharArray(2048)
            while (true) {
                val read = reader.read(buffer)
                if (read == -1) break
                builder.append(buffer, 0, read)
            }
            // Because T is reified, the anonymous TypeToken keeps the full generic type, such as
            // LinkedList<StoryAudioItem>, so Gson builds typed elements.
            gsonInstance.fromJson<T>(builder.toString(), object : TypeToken<T>() {}.type) as T
        } catch (e: EOFException) {
            null
        } finally {
            stream.close()
        }
    }


    /**
     * Opens the adolescent mode screen, choosing its style from the stored switch.
     */
    fun adolescentMode() {
        val intent:Intent
        // The preference defaults to false when it is unset, so a fresh install gets style 0; when
        // the switch is on, style 4 is passed instead.
        if (!activity.get(PreferenceKey.ADOLESCENT_SWITCH,false)){
            intent= Intent(activity,AdolescentSetActivity::class.java)
            intent.putExtra("style",0)
        }else{
            intent= Intent(activity,AdolescentSetActivity::class.java)
            intent.putExtra("style",4)
        }
        activity.startActivity(intent)
    }
}
