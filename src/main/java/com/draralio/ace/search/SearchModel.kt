/*
 * Holds the search screen's state and runs its paged network searches for videos, users and
 * challenges, which it reports to the presenter as lists 0, 1 and 2. Each search has its own
 * loading flag so that only one request per list runs at a time. Each page is appended to a cached
 * entity, and the presenter is told where the new rows start, how many arrived, and what loading
 * state the list is now in. When a first page comes back empty and the other searches are idle,
 * the presenter is asked to reset its selection. The model also loads hot words, hot challenges
 * and typing suggestions, keeping only the newest suggestion call open, and follows or unfollows
 * users, posting the change on EventBus.
 */
package com.draralio.ace.search

import com.draralio.ace.base.BaseModel
import com.draralio.ace.main.mine.BadgeAction
import com.draralio.ace.utils.NetPath
import com.draralio.ace.widget.LoadingState
import com.draralio.common.entity.UserEntity
import com.draralio.common.utils.EventMessage
import com.draralio.common.utils.EventType
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.entity.SearchUserEntity
import com.draralio.net.entity.SearchWordEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.rest.ChallengeRest
import com.draralio.net.rest.CommonRest
import com.draralio.net.rest.TagRest
import com.draralio.net.rest.UserRest
import okhttp3.ResponseBody
import retrofit2.Call
import org.greenrobot.eventbus.EventBus
import java.util.LinkedList

class SearchModel(val presenter: SearchPresenter) : BaseModel() {
    var nowPage = 0
    var pageState = hashMapOf<Int, LoadingState>()
    //search
    var searchUserEntity = SearchUserEntity()
    var searchVideoEntity = VideoListEntity()
    var searchChallenge = ChallengeListEntity()

    var title = ""
    /**
     * Only searchVideo and searchUser write this field, so searchChallenge compares its query
     * against their most recent one.
     */
    var lastTitle = ""

    var isVideoLoading = false
    var isUserLoading = false
    private var isChallengeLoading = false

    var searchHistory = LinkedList<String>()
    var searchHot: List<String> = LinkedList()
    var challengeListEntity = ChallengeListEntity()
    private var call : Call<ResponseBody>? = null
    fun searchChallenge(content: String) {
        if (isChallengeLoading)return
        // A different query restarts challenge paging at page 1 and clears the end marker, so that
        // the request below is sent.
        if (content != lastTitle){
            searchChallenge.page = 1
            searchChallenge.data.lastPage = 0
        }

        // A lastPage of 1 marks the final page as already loaded, so the method reports
        // HAS_NO_MORE without making a request.
        if (searchChallenge.data.lastPage == 1) {
            presenter.loadState(2, LoadingState.HAS_NO_MORE)
            return
        }
        isChallengeLoading = true
        presenter.loadState(2, LoadingState.LOADING)
        // Asks for 20 challenges per page, using the page counter kept on the cached entity.
        val map = mutableMapOf("title" to content, "order" to "3", "type" to "0", "pg" to searchChallenge.page.toString(), "sz" to "20")
        ChallengeRest.instance.searchChallenge(map, {
            searchChallenge.data.lastPage = it.data.lastPage

            if (!it.data.items.isNullOrEmpty()) {
                // The size is taken before appending, so updateChallenge gets the insert position
                // and the count. For example, 20 cached rows plus 20 new ones gives (20, 20).
                val size = searchChallenge.data.items.size

                searchChallenge.data.items.addAll(it.data.items)

                searchChallenge.page++
                presenter.updateChallenge(size, it.data.items.size)
                if (searchChallenge.data.lastPage == 1)
                    presenter.loadState(2, LoadingState.HAS_NO_MORE)
                else
                    presenter.loadState(2, LoadingState.RESET)

                // The selection is reset only when the video and user searches are idle and the
                // video list is still empty.
                if (!isVideoLoading && !isUserLoading && searchVideoEntity.data.items.isEmpty()) {
                    presenter.resetSelect()
                }
            }
            if (it.data.items.isNullOrEmpty()) {
                presenter.loadState(2, LoadingState.HAS_NO_MORE)
                // A page counter still at 1 means the very first request returned nothing.
                if (searchChallenge.page == 1 && !isVideoLoading &&!isUserLoading) {
                    presenter.resetSelect()
                }
            }
            isChallengeLoading = false
        }, {
            presenter.showToast(it)
            presenter.loadState(2, LoadingState.LOAD_ERROR)
            isChallengeLoading = false
        })
    }

    fun searchVideo(content: String) {
        if (!isVideoLoading) {
            // Unlike searchChallenge, this method does not restart paging for a new query. It
            // returns with no state change once the last page is marked.
            if (searchVideoEntity.data.lastPage == 1)return
            isVideoLoading = true
            presenter.loadState(0, LoadingState.LOADING)
            lastTitle = content
            // Asks for 16 videos per page.
            val map = mutableMapOf("title" to content, "order" to "3", "pg" to searchVideoEntity.page.toString(), "sz" to "16")
            TagRest.instance.searchVideo(map, {
                searchVideoEntity.data.lastPage = it.data.lastPage
                if (!it.data.items.isNullOrEmpty()) {
                    val size = searchVideoEntity.data.items.size
                    // Hint words are replaced on every page rather than accumulated.
                    searchVideoEntity.data.hintWords.clear()
                    searchVideoEntity.data.hintWords.addAll(it.data.hintWords)
                    searchVideoEntity.page++

                    searchVideoEntity.data.items.addAll(it.data.items)
                    presenter.updateVideo(size, it.data.items.size)
                    // Here 0 means more pages remain, and any other value is treated as the end of
                    // the list.
                    if(searchVideoEntity.data.lastPage == 0)
                        presenter.loadState(0, LoadingState.RESET)
                    else
                        presenter.loadState(0, LoadingState.HAS_NO_MORE)
                }
                if (it.data.items.isNullOrEmpty()) {
                    presenter.loadState(0, LoadingState.HAS_NO_MORE)
                    if (searchVideoEntity.page == 1 && !isChallengeLoading && !isUserLoading) {
                        presenter.resetSelect()
                    }
                }
                isVideoLoading = false
            }, {
                isVideoLoading = false
                presenter.loadState(0, LoadingState.LOAD_ERROR)
                presenter.showToast(it)
            })
        }
    }


    fun searchUser(content: String) {
        if (!isUserLoading) {
            if (searchUserEntity.data.lastPg == 1)return
            isUserLoading = true
            presenter.loadState(1, LoadingState.LOADING)
            lastTitle = content
            // The user search keeps its page counter in data.page, while video and challenge keep
            // it on the entity itself. It asks for 12 users per page.
            val map = mutableMapOf("title" to content, "order" to "3", "pg" to searchUserEntity.data.page.toString(), "sz" to "12", "type" to "1")
            val path = NetPath.SEARCH_USER.value
            CommonRest.instance.getData<SearchUserEntity>(path, map, success = {
                searchUserEntity.data.lastPg = it.data.lastPg
                if (!it.data.items.isNullOrEmpty()) {
                    val size = searchUserEntity.data.items.size
                    searchUserEntity.data.hintWords = it.data.hintWords
                    searchUserEntity.data.page++
                    searchUserEntity.data.items.addAll(it.data.items)
                    presenter.updateUser(size, it.data.items.size)
                    if (searchUserEntity.data.lastPg == 1)
                        presenter.loadState(1, LoadingState.HAS_NO_MORE)
                    else
                        presenter.loadState(1, LoadingState.RESET)
                    // Unlike the empty-result branch below, this check ignores whether a challenge
                    // search is still running.
                    if (!isVideoLoading && searchVideoEntity.data.items.isEmpty()) {
                        presenter.resetSelect()
                    }
                }
                if (it.data.items.isNullOrEmpty()) {
                    presenter.loadState(1, LoadingState.HAS_NO_MORE)
                    if (searchUserEntity.data.page == 1 && !isVideoLoading && !isChallengeLoading) {
                        presenter.resetSelect()
                    }
                }
                isUserLoading = false
            }, error = {
                isUserLoading = false
                presenter.loadState(1, LoadingState.LOAD_ERROR)
                presenter.showToast(it)
            })
        }
    }

    /**
     * On success, type is written to user.isFollow, and type 1 also reports a follow badge. The
     * position is used only on failure, so the presenter can undo that row.
     */
    fun followUser(user: UserEntity, type: Int, position: Int) {
        val map = mutableMapOf("object_id" to user.userID, "type" to type.toString())
        UserRest.instance.followUser(map, {
            user.isFollow = type
            //报道
            if (type == 1) {
                reportBadge(BadgeAction.FOLLOW.id,user.userID)
            }
            // Posts the changed user with presenter.TAG, so other listeners of FOLLOW_STATE_CHANGE
            // receive both.
            EventBus.getDefault().post(EventMessage(EventType.FOLLOW_STATE_CHANGE, user, presenter.TAG))
        }, {
            presenter.showToast(it)
            presenter.followError(position)
        })
    }

    /**
     * No error callback is passed, so a failed request leaves searchHot unchanged and the
     * presenter is not told.
     */
    fun getSearchHotList() {
        val path = NetPath.SEARCH_HOT_WORD.value
        CommonRest.instance.getData<SearchWordEntity>(path, success = {
            searchHot = it.data.items
            presenter.setSearchHotData(searchHot)
        })
    }

    fun getSearchSuggest(content: String) {
        // Cancels the previous suggestion request before starting a new one, so a slower earlier
        // reply cannot overwrite the list for newer input.
        call?.cancel()
        val path = NetPath.SEARCH_SUGGEST_WORD.value
        CommonRest.instance.getData<SearchWordEntity>(path, mutableMapOf("text" to content), call = {
            // keep the running request so the next input can cancel it
            this.call = it
        }, success = {
            suggestEntity = it
            presenter.updateSuggestList(suggestEntity.data.items)
            this.call = null
        }, error = {
            this.call = null
        })
    }

    /**
     * Holds the most recent successful suggestion response.
     */
    var suggestEntity = SearchWordEntity()

    /**
     * Replaces challengeListEntity as a whole, separately from the paged results that
     * searchChallenge builds up.
     */
    fun getHotChallenge() {
        val path = NetPath.CHALLENGE_HOT_LIST.value
        CommonRest.instance.getData<ChallengeListEntity>(path, success = {
            challengeListEntity = it
            presenter.setChallengeList(challengeListEntity)
        }, error = {
            presenter.showToast(it)
        })
    }
}
