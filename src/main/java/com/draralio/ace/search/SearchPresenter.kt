/*
 * Drives the search screen. On start it loads hot words, hot challenges and saved history. A query
 * then runs against three result tabs (videos, users, challenges) through SearchModel, and the
 * results go back into SearchActivity's views. SearchModel holds the shared state (current tab
 * nowPage, query title, per-tab result lists and load states) and calls back into this presenter
 * as data arrives. A single adapter, videoAdapter, serves all three tabs, so onTabChanged swaps
 * its list and the update methods touch it only for the visible tab. History is kept newest first,
 * capped at searchMax, and stored as one comma-joined preference string.
 */
package com.draralio.ace.search

import android.content.Context
import android.view.View
import com.draralio.ace.Ace
import com.draralio.ace.R
import com.draralio.ace.base.BasePresenter
import com.draralio.ace.challenge.ChallengeActivity
import com.draralio.ace.main.mine.mineActivity.MineActivity
import com.draralio.ace.umeng.UmengProxy
import com.draralio.ace.utils.ArgumentKey
import com.draralio.ace.utils.ArgumentValue
import com.draralio.ace.videoList.VideoListActivity
import com.draralio.ace.widget.LoadingState
import com.draralio.common.AppConfig
import com.draralio.common.PreferenceConfig
import com.draralio.common.PreferenceKey
import com.draralio.common.get
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.common.utils.UMengEventID
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.report.EventPage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding
import org.jetbrains.anko.startActivity

class SearchPresenter(val activity: SearchActivity):BasePresenter(activity) {

    /**
     * Created on first use and given this presenter so the model can call back into the methods
     * below when its requests finish.
     */
    private val model: SearchModel by lazy { SearchModel(this) }

    /**
     * One ItemVideoModel per hot challenge ID, kept across setChallengeList calls so a repeated ID
     * reuses its model; itemClickItem reads the fetched videos from here.
     */
    private val itemModel = LinkedHashMap<String, ItemVideoModel>()

    /**
     * Set to false by the first resetSelect call, so the automatic tab switch happens at most
     * once.
     */
    var isFirst: Boolean = true

    /**
     * Last text passed to updateSuggest, returned by getSearchContent.
     */
    var suggestContent = ""

    /**
     * Starts the hot word and hot challenge requests, then rebuilds the history list from the
     * stored comma-joined string.
     */
    fun initData() {
        model.getSearchHotList()
        model.getHotChallenge()
        val history = activity.get(PreferenceKey.SEARCH_HISTORY,"")
        // An empty stored string splits into one empty entry, which the removeAll below discards.
        model.searchHistory.addAll(history.split(","))
        // Drops blank entries and anything past the cap; with searchMax 10 and 12 non-blank
        // entries, those at index 10 and 11 are removed.
        model.searchHistory.removeAll {
            model.searchHistory.indexOf(it) > AppConfig.initConfig.seachConfig.searchMax - 1 ||
                    it.isEmpty()
        }
        // Label, tag list and clear button are shown or hidden together; the same block recurs in
        // clearHistory and search.
        if (model.searchHistory.isEmpty()) {
            activity.searchHistory.visibility = View.GONE
            activity.historyText.visibility = View.GONE
            activity.clearText.visibility = View.GONE
        } else {
            activity.searchHistory.visibility = View.VISIBLE
            activity.clearText.visibility = View.VISIBLE
            activity.historyText.visibility = View.VISIBLE
        }
        activity.searchHistory.setTagList(model.searchHistory)
    }

    /**
     * Called by the model when hot words arrive; searchHot indexes model.searchHot, so both must
     * hold the same order.
     */
    fun setSearchHotData(items:List<String>) {
        activity.searchHot.setTagList(items)
    }

    /**
     * Writing an empty string means the next initData loads no history; the branch below therefore
     * always takes the hide path.
     */
    fun clearHistory() {
        model.searchHistory.clear()
        val editor = activity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
        editor.putString(PreferenceKey.SEARCH_HISTORY.name, "")
        editor.apply()

        activity.searchHistory.setTagList(model.searchHistory)
        if (model.searchHistory.isEmpty()) {
            activity.searchHistory.visibility = View.GONE
            activity.historyText.visibility = View.GONE
            activity.clearText.visibility = View.GONE
        } else {
            activity.searchHistory.visibility = View.VISIBLE
            activity.historyText.visibility = View.VISIBLE
            activity.clearText.visibility = View.VISIBLE
        }
    }

    /**
     * position indexes model.searchHistory directly, so the tag view must be showing that same
     * list; search then moves the tapped term to the front.
     */
    fun searchHistory(position: Int) {
        activity.searchView.editText.setText(model.searchHistory[position])
        activity.searchView.isFocusable = true
        activity.searchView.isFocusableInTouchMode = true
        activity.searchView.requestFocus()
        UmengProxy.onEvent(activity, UMengEventID.SEARCH_HISTORY_CLICK.value)
        search(model.searchHistory[position])
    }

    /**
     * Same flow as searchHistory, but for a tapped hot word.
     */
    fun searchHot(position: Int) {
        activity.searchView.editText.setText(model.searchHot[position])
        activity.searchView.isFocusable = true
        activity.searchView.isFocusableInTouchMode = true
        activity.searchView.requestFocus()
        search(model.searchHot[position])
        UmengProxy.onEvent(activity, UMengEventID.SEARCH_HOT_WORD_CLICK.value)
    }

    /**
     * Whitespace-only input only clears focus. A trimmed query that differs from the model's
     * lastTitle resets all three result sets to page 1 before requesting, while repeating the same
     * query keeps the loaded results.
     */
    fun search(content: String) {

        activity.searchView.editText.clearFocus()
        val trim = content.trim()
        if (trim.isNotEmpty()) {
            model.title = trim
            if (model.title != model.lastTitle) {
                // 内容不同，清空数据
                model.searchVideoEntity.data.items.clear()
                model.searchVideoEntity.page = 1
                model.searchVideoEntity.data.total = 0
                model.searchVideoEntity.data.lastPage = 0
                model.searchUserEntity.data.items.clear()
                model.searchUserEntity.data.page = 1
                model.searchUserEntity.data.total = 0
                model.searchUserEntity.data.lastPg = 0
                model.searchChallenge.data.items.clear()
                model.searchChallenge.data.lastPage = 0
                model.searchChallenge.page = 1
                // The shared adapter is notified so the cleared video list is not drawn with stale
                // rows.
                if (activity.videoAdapter.data != null) {
                    activity.videoAdapter.notifyDataSetChanged()
                }
            }

            // All three searches fire whatever tab is selected, so each tab's data and resetSelect
            // have results to work with.
            activity.aceTabLayout.resSetSelect(model.nowPage)
            activity.historyContainer.visibility = View.GONE
            activity.recycleContainer.visibility = View.VISIBLE
            activity.suggestRecycle.visibility = View.GONE
            searchVideo(trim)
            searchUser(trim)
            searchChallenge(trim)

            // Moves a repeated term to the front instead of duplicating it; history [a, b, c]
            // searched with b becomes [b, a, c].
            if (model.searchHistory.contains(model.title)) {
                model.searchHistory.remove(model.title)
            }
            model.searchHistory.addFirst(model.title)
            // Trims from the oldest end; with searchMax 10 and 11 entries the loop removes one.
            if (model.searchHistory.size > AppConfig.initConfig.seachConfig.searchMax) {
                // 数量超出，删除末尾多余的
                (1..(model.searchHistory.size - AppConfig.initConfig.seachConfig.searchMax)).forEach { _ ->
                    model.searchHistory.removeLast()
                }
            }
            activity.searchHistory.setTagList(model.searchHistory)
            if (model.searchHistory.isEmpty()) {
                activity.searchHistory.visibility = View.GONE
                activity.historyText.visibility = View.GONE
                activity.clearText.visibility = View.GONE
            } else {
                activity.searchHistory.visibility = View.VISIBLE
                activity.historyText.visibility = View.VISIBLE
                activity.clearText.visibility = View.VISIBLE
            }

            // The list is copied on the main thread so the IO coroutine never reads it while UI
            // code changes it; first() cannot fail because addFirst just added an entry.
            val historySnapshot = model.searchHistory.toList()
            GlobalScope.launch(Dispatchers.IO) {
                val builder = StringBuilder()
                builder.append(historySnapshot.first())
                // Joins entries with commas, e.g. [b, a, c] becomes "b,a,c", the format initData
                // splits.
                historySnapshot.forEachIndexed { index, s ->
                    if (index != 0) {
                        builder.append(",")
                        builder.append(s)
                    }
                }
                // The preference edit is made on the main thread; apply itself persists in the
                // background.
                withContext(Dispatchers.Main) {
                    val editor = activity.getSharedPreferences(PreferenceConfig.PREFERENCE_NAME.name, Context.MODE_PRIVATE).edit()
                    editor.putString(PreferenceKey.SEARCH_HISTORY.name, builder.toString())
                    editor.apply()
                }
            }
        }
    }

    /**
     * This wrapper and the two below pass the query straight to the model.
     */
    private fun searchVideo(content: String) {
        model.searchVideo(content)
    }

    private fun searchUser(content: String) {
        model.searchUser(content)
    }

    private fun searchChallenge(content: String) {
        model.searchChallenge(content)
    }

    /**
     * Behaviour depends on the visible tab. On the video tab, avatar or nickname taps open the
     * author's profile and other taps open the video player. Positions past the loaded list are
     * ignored.
     */
    fun clickSearchItem(view: View,position: Int) {
        if (model.nowPage == 0) {
            UmengProxy.onEvent(activity, UMengEventID.SEARCH_VIDEO_CLICK.value)
            if (position < model.searchVideoEntity.data.items.size) {
                val item = model.searchVideoEntity.data.items[position]
                when(view.id) {
                    R.id.tag_item_avatar, R.id.tag_item_nickname -> {
                        activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to item.userID)
                    }
                    else -> {
                        // The player gets a copy of the search results through the Ace
                        // application, plus the entity, tapped position and title in the extras.
                        val application = activity.application
                        if (application is Ace)
                            application.videoList = model.searchVideoEntity.copyInstance()
                        activity.startActivity<VideoListActivity>(
                            ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_SEARCH,
                            ArgumentKey.VIDEO_ENTITY.value to model.searchVideoEntity,
                            ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                            ArgumentKey.VIDEO_SEARCH_TITLE.value to model.title,
                            ArgumentKey.REPORT_PAGE.value to EventPage.SEARCH_PAGE.value
                        )
                    }
                }

            }

        } else if (model.nowPage == 1) {
            // On the user tab, the follow button toggles follow state and any other tap opens the
            // profile.
            val entity = model.searchUserEntity.data.items[position]
            if (view.id == R.id.search_item_follow) {
                if (AppConfig.isLogin) {
                    // 关注或者取关
                    UmengProxy.onEvent(activity, UMengEventID.SEARCH_USER_FOLLOW.value)
                    when {
                        // Tapping follow on one's own entry opens the profile instead of
                        // following.
                        AppConfig.userEntity.userID == entity.userID -> {
                            activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to entity.userID)
                        }
                        // 没有关注，关注
                        entity.isFollow == 0 -> {
                            // Requests the follow, then updates the row right away; followError
                            // restores the row from the model if the request fails.
                            model.followUser(entity, 1, position)
                            (activity.recyclerView.findViewHolderForAdapterPosition(position) as? SearUserViewHolder)?.updateFollow(1)

                        }
                        else ->{
                            // 关注了，取关
                            model.followUser(entity, 0, position)
                            (activity.recyclerView.findViewHolderForAdapterPosition(position) as? SearUserViewHolder)?.updateFollow(0)
                        }
                    }

                } else
                    EventBus.getDefault().post(EventMessage(EventType.JUMP_LOGIN))
            } else {
                // 进入用户主页
                UmengProxy.onEvent(activity, UMengEventID.SEARCH_USER_CLICK.value)
                // Opens the profile of the tapped user.
                activity.startActivity<MineActivity>(ArgumentKey.USER_ID.value to entity.userID)
            }
        } else if (model.nowPage == 2) {
            // 进入挑战页
            model.searchChallenge.data.items.getOrNull(position)?.let {
                // getOrNull above makes an out-of-range position a no-op.
                activity.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to it.challengeID)
            }
        }
    }

    /**
     * Restores the tab's saved load state (RESET if none was recorded) and points the shared
     * adapter at that tab's list; only the video tab gets 10dp side padding.
     */
    fun onTabChanged(position: Int) {
        model.nowPage = position
        loadState(model.nowPage, model.pageState[model.nowPage]?:LoadingState.RESET)
        when(model.nowPage) {
            0 ->{
                activity.videoAdapter.setNewData(model.searchVideoEntity.data.items)
                activity.recyclerView.horizontalPadding = activity.recyclerView.context.dip(10)
            }
            1 -> {
                activity.videoAdapter.setNewData(model.searchUserEntity.data.items)
                activity.recyclerView.horizontalPadding = 0
            }
            2 -> {
                activity.recyclerView.horizontalPadding = 0
                activity.videoAdapter.setNewData(model.searchChallenge.data.items)
            }
        }
    }

    /**
     * Called after the model adds results. If the adapter holds a different list instance it is
     * swapped in whole; otherwise only the new range is notified, e.g. 10 items appended to 20
     * gives start 20, count 10.
     */
    fun updateVideo(start:Int,count:Int) {
        if (model.nowPage == 0) {
            if (activity.videoAdapter.data !== model.searchVideoEntity.data.items) {
                activity.videoAdapter.setNewData(model.searchVideoEntity.data.items)
            } else {
                activity.videoAdapter.notifyItemRangeInserted(start, count)
            }
        }
    }

    /**
     * Same as updateVideo, for the user tab.
     */
    fun updateUser(start: Int, count: Int) {
        if (model.nowPage == 1) {
            if (activity.videoAdapter.data !== model.searchUserEntity.data.items) {
                activity.videoAdapter.setNewData(model.searchUserEntity.data.items)
            } else {
                activity.videoAdapter.notifyItemRangeInserted(start, count)
            }
        }
    }

    /**
     * Same as updateVideo, for the challenge tab.
     */
    fun updateChallenge(start: Int, count: Int) {
        if (model.nowPage == 2) {
            if (activity.videoAdapter.data !== model.searchChallenge.data.items) {
                activity.videoAdapter.setNewData(model.searchChallenge.data.items)
            } else {
                activity.videoAdapter.notifyItemRangeInserted(start, count)
            }
        }
    }

    /**
     * Goes back from the results panel to the history panel.
     */
    fun setHistory() {
        activity.historyContainer.visibility = View.VISIBLE
        activity.recycleContainer.visibility = View.GONE
    }

    /**
     * Repeats the current query's request for the visible tab; any tab other than 0 or 1 falls to
     * challenges. Nothing runs before a search has set the title.
     */
    fun loadMore() {
        if (model.title.isNotEmpty()) {
            if (model.nowPage == 1) {
                model.searchUser(model.title)
            } else if (model.nowPage == 0) {
                model.searchVideo(model.title)
            } else {
                model.searchChallenge(model.title)
            }
        }
    }

    /**
     * The state is always stored per tab but shown only for the visible one; onTabChanged shows it
     * when that tab is opened.
     */
    fun loadState(page: Int, state: LoadingState) {
        model.pageState[page] = state
        if (model.nowPage == page) {
            activity.loadView.state = state
        }
    }

    /**
     * On the first call only, if no videos came back, switches to the user tab when users exist,
     * otherwise to the challenge tab when challenges exist.
     */
    fun resetSelect() {
        if (isFirst && model.searchVideoEntity.data.items.isEmpty()) {
            if (model.searchUserEntity.data.items.isNotEmpty()) {
                activity.aceTabLayout.selectIndex = 1
            } else if (model.searchChallenge.data.items.isNotEmpty()) {
                activity.aceTabLayout.selectIndex = 2
            }
        }
        isFirst = false
    }

    /**
     * Follow or block changes posted from elsewhere update matching user rows. Events tagged with
     * this presenter's TAG are skipped because clickSearchItem already updated those rows.
     */
    fun message(eventMessage: EventMessage) {
        when(eventMessage.messageType){
            EventType.FOLLOW_STATE_CHANGE, EventType.BLACK_STATE_CHANGE ->{
                val items = model.searchUserEntity.data.items
                if (eventMessage.messageFrom != TAG && items.isNotEmpty()) {
                    // 全局的关注状态变化
                    // 检查搜索页面的用户是否被关注
                    GlobalScope.launch(Dispatchers.Main) {
                        // The message is cast to UserEntity; each matching user's isFollow is
                        // copied and its visible row, if any, is redrawn.
                        items.forEachIndexed { index, item ->
                            if (item.userID == (eventMessage.message as UserEntity).userID) {
                                item.isFollow = (eventMessage.message as UserEntity).isFollow
                                withContext(Dispatchers.Main) {
                                    (activity.recyclerView.findViewHolderForAdapterPosition(index) as? SearUserViewHolder)?.updateFollow(item.isFollow)
                                }
                            }
                        }
                    }
                }
            }
            else -> {}
        }
    }

    /**
     * Positions outside the user list are ignored; otherwise the row is redrawn from the model's
     * isFollow.
     */
    fun followError(position: Int) {
        if(position < 0 || position >= model.searchUserEntity.data.items.size) return
        (activity.recyclerView.findViewHolderForAdapterPosition(position) as? SearUserViewHolder)?.updateFollow(model.searchUserEntity.data.items[position].isFollow)
    }

    /**
     * Hint words come from the video search result.
     */
    fun getWordList(): List<String> {
        return model.searchVideoEntity.data.hintWords
    }

    fun getSearchContent(): String {
        return suggestContent
    }

    /**
     * Stores the typed text and requests suggestions; the model answers through updateSuggestList.
     */
    fun updateSuggest(content:String) {
        suggestContent = content
        model.getSearchSuggest(content)
    }

    /**
     * Called by the model with the suggestions for the latest request.
     */
    fun updateSuggestList(items:List<String>) {
        activity.suggestAdapter.setNewData(items)
    }

    /**
     * Fills the box and runs the search for the tapped suggestion; out-of-range positions do
     * nothing.
     */
    fun clickSuggestItem(position: Int) {
        model.suggestEntity.data.items.getOrNull(position)?.let {
            activity.searchView.editText.setText(it)
            search(it)
            activity.searchView.isFocusable = true
            activity.searchView.isFocusableInTouchMode = true
            activity.searchView.requestFocus()
        }
    }

    /**
     * Shows the hot challenges and starts a video fetch for each one through its ItemVideoModel.
     */
    fun setChallengeList(challengeListEntity: ChallengeListEntity) {
        activity.hotAdapter.setNewData(challengeListEntity.data.items)
        challengeListEntity.data.items.forEach {
            if (!itemModel.containsKey(it.challengeID))
                itemModel[it.challengeID] = ItemVideoModel(this)
            itemModel[it.challengeID]?.getChallengeVideo(it.challengeID)
        }
    }

    /**
     * Looks up the stored challenge with an Item built from challengeID, so a match depends on
     * Item equality; unknown IDs are ignored.
     */
    fun setItemVideoList(videoListEntity: VideoListEntity,challengeID:String) {
        val index =
            model.challengeListEntity.data.items.indexOf(element = ChallengeListEntity.Item(challengeID))
        if (index >= 0) {
            model.challengeListEntity.data.items[index].videoListEntity = videoListEntity
            // The adapter position is one more than the list index, so the notify call uses
            // index + 1.
            activity.hotAdapter.notifyItemChanged(index + 1)
        }
    }

    /**
     * Only the enter arrow and count views on a hot row open the challenge page.
     */
    fun clickHotItem(view: View,position: Int) {
        when(view.id) {
            R.id.discover_item_right_enter, R.id.discover_item_right_num -> {
                UmengProxy.onEvent(activity,
                    UMengEventID.SEARCH_HOT_CHALLENGE_CLICK.value
                )
                model.challengeListEntity.data.items.getOrNull(position)?.let {
                    activity.startActivity<ChallengeActivity>(ArgumentKey.CHALLENGE_ID.value to it.challengeID)
                }
            }

        }
    }

    /**
     * itemView finds the outer hot-challenge row, whose index gives the challenge, while position
     * is the tapped video inside that row. Nothing happens until that challenge's videos have
     * loaded.
     */
    fun itemClickItem(view: View,position: Int,itemView: View) {
        val viewHolder = activity.hotRecycle.findContainingViewHolder(itemView)
        if(viewHolder is HotViewHolder) {
            val id = model.challengeListEntity.data.items.getOrNull(viewHolder.index)?.challengeID ?:""

            val videoListEntity = itemModel[id]?.videoListEntity
            if (videoListEntity != null) {
                // The real list goes through the Ace application, so the extras carry only an
                // empty VideoListEntity along with the type and position.
                val ace = activity.application
                if (ace is Ace) {
                    ace.videoList = videoListEntity.copyInstance()
                }
                activity.startActivity<VideoListActivity>(
                    ArgumentKey.VIDEO_ENTITY.value to VideoListEntity(),
                    ArgumentKey.VIDEO_ENTITY_TYPE.value to ArgumentValue.VIDEO_TYPE_CHALLENGE,
                    ArgumentKey.VIDEO_SELECT_POSITION.value to position,
                    ArgumentKey.REPORT_PAGE.value to EventPage.SEARCH_PAGE.value
                )
            }
        }

    }
}
