/*
 * Keeps the paged state of two user lists for a presenter: the users the current user follows, and
 * the results of a user search. getFollow pages by the last loaded user's ID and may first be
 * answered from cache. searchUser pages by page number and starts over whenever the query text
 * changes. Both append new items in place, tell the presenter the start index and count of the
 * added range, and send each loading state to the presenter while also keeping it in floadState or
 * sLoadState. The isFollowLoading and isLoading flags block overlapping requests until a response
 * or an error clears them.
 */
package com.draralio.ace.buildVideo.calla

import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.NetPath
import com.draralio.ace.widget.LoadingState
import com.draralio.common.AppConfig
import com.draralio.net.entity.SearchUserEntity
import com.draralio.net.entity.UserListEntity
import com.draralio.net.rest.CommonRest
import retrofit2.Call

class CallAModel(private val presenter: CallAPresenter):BaseModel() {

    val followList = UserListEntity()
    val searchList = SearchUserEntity()
    /**
     * floadState and sLoadState hold the last state sent to the presenter for the follow list and
     * the search list.
     */
    var floadState: LoadingState = LoadingState.RESET
    var sLoadState: LoadingState = LoadingState.RESET
    /**
     * Query of the last search that succeeded; it is set only in the success callback.
     */
    var lastContent = ""
    var isLoading = false
    /**
     * Pending search request, kept so that a changed query can cancel it.
     */
    var call: Call<*>? = null
    var isFollowLoading = false

    fun getFollow() {
        // A lastPage of 1 means the server reported no more pages, so no request is sent.
        if (isFollowLoading || 1 == followList.data.lastPage) {
            return
        }
        isFollowLoading = true
        presenter.loadState(LoadingState.LOADING)
        floadState = LoadingState.LOADING
        // The first request sends last_object_id "0", and later ones send the userID of the last
        // loaded item. Cache is allowed only for that first request.
        CommonRest.instance.getData<UserListEntity>(NetPath.FOLLOW_USER_LIST.value, mutableMapOf(
                "user_id" to AppConfig.userEntity.userID,
                "last_object_id" to if (followList.data.items.isEmpty()) "0" else followList.data.items.last().userID
        ), cacheAble = followList.data.items.isEmpty(), success = {
            it.data.items?.apply {
                if (isNotEmpty()) {
                    // cached items are replaced once fresh data arrives
                    if (followList.isCache) {
                        followList.data.items.clear()
                    }
                    // The size before appending is the start index of the new range, so 20
                    // existing items plus 10 new ones gives notifyList(20, 10, list).
                    val size = followList.data.items.size
                    followList.data.items.addAll(this)
                    presenter.notifyList(size, this.size, followList.data.items)
                    presenter.loadState(LoadingState.RESET)
                    floadState = LoadingState.RESET
                }
            }
            if (it.data.items.isNullOrEmpty()) {
                presenter.loadState(LoadingState.HAS_NO_MORE)
                floadState = LoadingState.HAS_NO_MORE
            }

            followList.data.lastPage = it.data.lastPage
            followList.isCache = it.isCache

            if (1 == followList.data.lastPage) {
                presenter.loadState(LoadingState.HAS_NO_MORE)
                floadState = LoadingState.HAS_NO_MORE
            }

            if (!it.isCache) {
                // A cached response leaves the flag set, so no second request starts before the
                // network result arrives.
                isFollowLoading = false
            }
        }, error = {
            presenter.loadState(LoadingState.LOAD_ERROR)
            floadState = LoadingState.LOAD_ERROR
            presenter.showToast(it)
            isFollowLoading = false
        })
    }

    fun searchUser(content: String) {
        // A new query cancels any pending request, resets paging to page 1 and clears the shown
        // results. isLoading is cleared so that the cancelled request does not block the new one.
        if (content != lastContent) {
            call?.cancel()
            searchList.data.page = 1
            searchList.data.lastPg = 0
            isLoading = false
            searchList.data.items.clear()
            presenter.notifyList(0, 0, searchList.data.items)
        } else if (1 == searchList.data.lastPg) {
            presenter.loadState(LoadingState.HAS_NO_MORE)
            return
        }

        if (isLoading) {
            return
        }

        isLoading = true
        presenter.loadState(LoadingState.LOADING)
        sLoadState = LoadingState.LOADING
        CommonRest.instance.getData<UserListEntity>(NetPath.SEARCH_USER.value,mutableMapOf(
                "title" to content,
                "order" to "3",
                "pg" to searchList.data.page.toString(),
                "sz" to "12",
                "type" to "1"
        ), cacheAble = false, call = {
            call = it
        }, success = {
            it.data.items?.apply {
                if (isNotEmpty()) {
                    val size = searchList.data.items.size
                    searchList.data.items.addAll(this)
                    presenter.notifyList(size, this.size, searchList.data.items)
                }
            }
            searchList.data.page++
            searchList.data.lastPg = it.data.lastPage
            if (1 == it.data.lastPage) {
                presenter.loadState(LoadingState.HAS_NO_MORE)
                sLoadState = LoadingState.HAS_NO_MORE
            } else {
                presenter.loadState(LoadingState.RESET)
                sLoadState = LoadingState.RESET
            }
            call = null
            isLoading = false
            lastContent = content
        }, error = {
            call = null
            presenter.loadState(LoadingState.LOAD_ERROR)
            sLoadState = LoadingState.LOAD_ERROR

            presenter.showToast(it)

            isLoading = false
        })
    }
}
