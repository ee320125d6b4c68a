/*
 * Keeps two paged lists of challenges, a hot list and a title search, and fetches their pages
 * through ChallengeRest. Results go back to the presenter, which updates the adapter and load
 * view. Each request is blocked while one of its kind is still in flight, sends the current page
 * with size 20, and on success appends the items and moves to the next page. A lastPage of 1 from
 * the server ends paging. Search compares title with lastTitle to decide whether to restart at
 * page 1 or keep appending.
 */
package com.draralio.ace.challenge.searchChallenge

import com.draralio.ace.base.BaseModel
import com.draralio.ace.utils.ArgumentValue
import com.draralio.net.entity.ChallengeListEntity
import com.draralio.net.rest.ChallengeRest

class SearchChallengeModel(private val presenter: SearchChallengePresenter) : BaseModel() {

    var challengeType = ArgumentValue.CHALLENGE_GAME

    var from = ""
    private var isHotLoading = false
    private var isSearchLoading = false
    var isSearch = false

    var title = ""
    var lastTitle = ""

    var searchList = ChallengeListEntity()
    var hotList = ChallengeListEntity()

    fun requestHotChallenge() {
        // This early return also skips presenter.isLoading, so no spinner appears once the hot
        // list has reached its last page.
        if (isHotLoading || hotList.data.lastPage == 1) {
            return
        }
        isHotLoading = true
        presenter.isLoading()
        // 0 = challenge, 1 = laboratory
        val type = if (challengeType == ArgumentValue.CHALLENGE_GAME) 0 else 1
        ChallengeRest.instance.searchChallenge(mutableMapOf("title" to "",
                "order" to "2",
                "type" to type.toString(),
                "pg" to hotList.page.toString(), "sz" to "20"), { entity ->
            entity.data.items?.let {
                if (it.isNotEmpty()) {
                    // The count is taken before addAll so it is the insert position: with 20 items
                    // shown and 20 more arriving, updateHot(20, 20).
                    val lastItemCount = hotList.data.items.size
                    hotList.data.items.addAll(it)
                    hotList.data.lastPage = entity.data.lastPage
                    presenter.updateHot(lastItemCount, it.size)
                    hotList.page += 1
                    if (hotList.data.lastPage == 1) {
                        presenter.hasNoMore()
                    } else {
                        presenter.loadOK()
                    }
                }
            }

            // This runs for both a null and an empty items list; a non-empty page never reaches
            // it.
            if (entity.data.items?.isNotEmpty() != true) presenter.hasNoMore()
            isHotLoading = false
        }, {
            isHotLoading = false
            presenter.showToast(it)
            presenter.loadError()
        })
    }

    fun searchChallenge() {
        if (isSearchLoading) return
        // A new title restarts paging, and clearing lastPage lets the last-page check below pass.
        if (title != lastTitle) {
            searchList.page = 1
            searchList.data.lastPage = 0
        }
        if (searchList.data.lastPage == 1) {
            presenter.hasNoMore()
            return
        }
        isSearchLoading = true
        presenter.isLoading()
        // 0 = challenge, 1 = laboratory
        val type = if (challengeType == ArgumentValue.CHALLENGE_GAME) 0 else 1
        ChallengeRest.instance.searchChallenge(mutableMapOf("title" to title,
                "order" to "2",
                "type" to type.toString(),
                "pg" to searchList.page.toString(), "sz" to "20"), { entity ->
            entity.data.items?.let {
                if (it.isNotEmpty()) {
                    searchList.data.lastPage = entity.data.lastPage
                    searchList.page += 1
                    // lastTitle still holds the old key here, so the first page of a new search
                    // rebinds the adapter instead of inserting a range.
                    if (title != lastTitle) {
                        searchList.data.items.addAll(it)
                        presenter.setSearchData()
                    } else {
                        val lastItemCount = searchList.data.items.size
                        searchList.data.items.addAll(it)
                        presenter.updateSearch(lastItemCount, it.size)
                    }
                    presenter.loadOK()
                }
            }
            if (entity.data.items?.isNotEmpty() != true) {
                // The no-match toast appears only when nothing matched at all, not when a later
                // page comes back empty.
                if (searchList.data.items.size == 0) {
                    presenter.showToast("未匹配到相关${if (challengeType == ArgumentValue.CHALLENGE_GAME) "挑战" else "实验"}")
                }
                presenter.hasNoMore()
            }
            // lastTitle is set only after the response, which keeps the new-title branch above
            // working for the first page. On failure it is also set, and the page was not
            // advanced, so a retry asks for the same page.
            lastTitle = title
            isSearchLoading = false
        }, {
            presenter.loadError()
            isSearchLoading = false
            lastTitle = title
            presenter.showToast(it)
        })
    }
}
