/*
 * Runs paged POI searches with the AMap services API around the stored location and keeps the
 * results in `itemList`. It reports progress to the presenter through `notify`, `loadOK`,
 * `hasNoMore` and `loadError`. `page`, `lastWord`, `isLoading` and `searchSeq` together decide
 * whether a call starts a new search, continues the current one or is ignored. `location` must
 * hold real coordinates before `getPoi` is called.
 */
package com.draralio.ace.poi.location

import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.draralio.ace.base.BaseModel
import com.draralio.locationlib.bean.LocationInfo

class LocationModel(val presenter: LocationPresenter) : BaseModel() {
    var location: LocationInfo = LocationInfo()

    /**
     * The next page to request, starting at 1. It advances only when a response brings a non-empty
     * page.
     */
    var page: Int = 1
    /**
     * Set only after a successful response. Until then, repeating the new keyword resets paging
     * again.
     */
    var lastWord: String = ""
    var isLoading: Boolean = false
    val itemList: MutableList<PoiItem> = mutableListOf()
    private var searchSeq: Int = 0

    /**
     * Calling with no arguments reuses `lastWord`, which requests the next page of the current
     * search.
     */
    fun getPoi(keyWord: String = lastWord, type: String = "") {

        // If either coordinate is exactly 0.0, it shows a toast and returns without changing any
        // state.
        if (location.latitude == 0.0 || location.longitude == 0.0) {
            presenter.showToast("定位信息错误")
            return
        }


        // On a new keyword, paging and the list are reset. `isLoading` is also cleared so an older
        // request still in flight cannot block the new one.
        if (keyWord != lastWord) {
            page = 1
            itemList.clear()
            presenter.notify(0, 0)
            isLoading = false
        }

        if (isLoading) return
        isLoading = true
        // The number captured for this request is later compared with the newest one in the
        // callback.
        val seq = ++searchSeq
        presenter.isLoading()

        presenter.context?.apply {
            val latitude = location.latitude
            val longitude = location.longitude
            val city = location.city

            val searchPage = page

            val query = PoiSearch.Query(keyWord, type, city)
            // With 15 results per page, page 3 covers results 31 to 45.
            query.pageSize = 15
            query.pageNum = searchPage
            query.isDistanceSort = true
            val poiSearch = PoiSearch(this, query)
            // The search area is a radius of 20000 metres around the stored coordinates.
            val bound = PoiSearch.SearchBound(LatLonPoint(latitude, longitude), 20000, true);
            poiSearch.bound = bound

            poiSearch.setOnPoiSearchListener(object : PoiSearch.OnPoiSearchListener {
                override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {

                }

                override fun onPoiSearched(result: PoiResult?, rCode: Int) {
                    // Only the most recent request may update the list.
                    if (seq != searchSeq) return
                    // 1000 is AMap's success code.
                    if (rCode == 1000) {
                        result?.apply {
                            pois?.takeIf { it.isNotEmpty() }?.apply {
                                // The size before `addAll` is the start of the inserted range. For
                                // example, 15 existing items plus a second page of 15 gives
                                // `notify(15, 15)`.
                                val listSize = itemList.size
                                itemList.addAll(this)
                                if (page != 1) {
                                    presenter.notify(listSize, this.size)
                                } else {
                                    presenter.notify(0, 0)
                                }


                                page++
                                presenter.loadOK()
                            }

                            // A null or empty page reports that there is no more, and `page` is
                            // left unchanged.
                            if (pois == null || pois.isEmpty())
                                presenter.hasNoMore()

                            lastWord = keyWord
                            isLoading = false
                        }
                    } else {
                        // On failure, `page` and `itemList` are kept, so a retry requests the same
                        // page.
                        presenter.loadError()
                        presenter.showToast("网络异常")
                        isLoading = false
                    }
                }
            })
            poiSearch.searchPOIAsyn()
        }

    }


}
