/*
 * Drives the challenge search screen. It reads the launch extras into the model and binds the
 * activity's adapter to either the hot list or the search list. It turns model callbacks into
 * adapter notifications and load-view states. Which list is showing is tracked by model.isSearch
 * and by comparing the adapter's data with each list. loadMore pages whichever list is active.
 * Analytics events and launched screens are split by challenge versus laboratory type.
 */
package com.draralio.ace.challenge.searchChallenge

import android.support.v7.widget.RecyclerView
import android.view.View

import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.challenge.createChallenge.CreateChallengeActivity
import com.draralio.ace.main.uploadVideo.UploadService
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.common.AppConfig
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.ChallengeInfoEntity
import com.draralio.net.entity.ChallengeListEntity

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.textResource

class SearchChallengePresenter(private val activity: SearchChallengeActivity) : BasePresenter(activity) {
    private val model by lazy { SearchChallengeModel(this) }

    fun initData() {
        model.from = activity.intent.getStringExtra(ArgumentKey.CHALLENGE_FROM.value) ?: ""
        model.challengeType = activity.intent.getSerializableExtra(ArgumentKey.CHALLENGE_TYPE.value) as? ArgumentValue
                ?: ArgumentValue.CHALLENGE_GAME
        // The adapter is given the model's own hot items list before the request, so items the
        // model appends later appear through range-insert notifications.
        activity.challengeAdapter.setNewData(model.hotList.data.items)
        model.requestHotChallenge()
        if (model.challengeType == ArgumentValue.CHALLENGE_LABORATORY) {
            activity.titleView.titleText.textResource = R.string.life_laboratory
            activity.searchTitle.textResource = R.string.hot_laboratory
            activity.searchView.editText.hint = "输入实验内容"
            activity.titleView.rightText.text = "发起实验"
        }
    }

    fun searchChallenge(content: String) {
        if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
            UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_SEARCH.value)
        } else {
            UmengProxy.onEvent(activity, UMengEventID.LAB_SEARCH.value)
        }
        val key = content.trim()
        if (key.isNotEmpty()) {
            model.isSearch = true
            model.title = key
            // A new key empties the search list and rebinds the adapter to it. Repeating the same
            // key keeps paging from where it stopped.
            if (model.title != model.lastTitle) {
                model.searchList.data.items.clear()
                activity.challengeAdapter.setNewData(model.searchList.data.items)
            }
            model.searchChallenge()
        }
    }

    fun setHotList() {
        activity.searchTitle.visibility = View.VISIBLE
        model.isSearch = false
        activity.challengeAdapter.setNewData(model.hotList.data.items)
    }

    fun clickItem(view: View, position: Int) {
        if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
            UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_LIST_JOIN.value)
        } else {
            UmengProxy.onEvent(activity, UMengEventID.LAB_LIST_JOIN.value)
        }
        // The shown list is found by comparing the adapter's data with the hot items. Kotlin list
        // == compares contents, and when they do not match the search items are used.
        val item = if (activity.challengeAdapter.data == model.hotList.data.items)
            model.hotList.data.items[position] else model.searchList.data.items[position]
        activity.startActivity<ChallengeActivity>(
                ArgumentKey.CHALLENGE_ID.value to item.challengeID,
                ArgumentKey.CHALLENGE_FROM.value to model.from,
                ArgumentKey.CHALLENGE_TYPE.value to model.challengeType)
    }

    fun updateHot(position: Int, itemCount: Int) {
        // Hot pages that arrive while search results are shown are only stored. setHotList rebinds
        // them later.
        if (!model.isSearch) {
            activity.challengeAdapter.notifyItemRangeInserted(position, itemCount)
        }
    }

    fun updateSearch(position: Int, itemCount: Int) {
        activity.searchTitle.visibility = View.GONE
        if (model.isSearch) {
            // If the adapter still shows the hot list, the search list replaces it wholesale.
            // Otherwise only the new range is inserted.
            if (activity.challengeAdapter.data == model.hotList.data.items) {
                activity.challengeAdapter.setNewData(model.searchList.data.items)
            } else {
                activity.challengeAdapter.notifyItemRangeInserted(position, itemCount)
            }
        }
    }

    fun loadMore() {
        if (model.isSearch) {
            model.searchChallenge()
        } else {
            model.requestHotChallenge()
        }
    }

    fun setSearchData() {
        activity.searchTitle.visibility = View.GONE
        activity.challengeAdapter.setNewData(model.searchList.data.items)
    }

    fun message(messageEvent: EventMessage) {
        when (messageEvent.messageType) {
            EventType.ADD_CHALLENGE -> {
                // Adding a challenge elsewhere closes this search screen.
                activity.finish()
            }
            else -> {}
        }
    }

    fun isLoading() {
        activity.loadView.showLoading()
    }

    fun hasNoMore() {
        // While searching with results, the adapter is moved to the search list if needed. In
        // every other case, including a search that matched nothing, the hot list and its title
        // come back.
        if (model.searchList.data.items.isNotEmpty() && model.isSearch) {
            if (activity.challengeAdapter.data == model.hotList.data.items)
                setSearchData()
        } else {
            setHotList()
        }
        activity.loadView.hasNoMore()
    }

    fun loadError() {
        activity.loadView.loadError()
    }

    fun loadOK() {
        activity.loadView.hideLoading()
    }

    fun createChallenge() {
        if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
            UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_CREATE.value)
        } else {
            UmengProxy.onEvent(activity, UMengEventID.LAB_CREATE.value)
        }
        activity.startActivity<CreateChallengeActivity>(ArgumentKey.CHALLENGE_FROM.value to model.from,
                ArgumentKey.CHALLENGE_TYPE.value to model.challengeType)
    }

    /**
     * Reports a slide analytics event each time scrolling comes to rest.
     */
    fun onScrollStateChanged(newState: Int) {
        // 0: scrolling has stopped (idle)
        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
            if (model.challengeType == ArgumentValue.CHALLENGE_GAME) {
                UmengProxy.onEvent(activity, UMengEventID.CHALLENGE_SLIDE.value)
            } else {
                UmengProxy.onEvent(activity, UMengEventID.LAB_SLIDE.value)
            }
        }
    }

    /**
     * A user who is not logged in gets a login jump event posted on the EventBus. While an upload
     * is running, a toast is shown. In both cases it returns early.
     */
    private fun joinChallenge(item: ChallengeListEntity.Item) {
        if (!AppConfig.isLogin) {
            EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            return
        }
        if (UploadService.isUploading) {
            showToast("正在发布中，请发布完成后再拍摄")
            return
        }

        val challengeEntity = ChallengeInfoEntity()
        challengeEntity.data.challengeID = item.challengeID
        challengeEntity.data.type = item.type
        challengeEntity.data.likeNum = item.likeNum
        challengeEntity.data.title = item.title
        challengeEntity.data.desc = item.desc
        challengeEntity.data.userNum = item.userNum
    }
}
