/*
 * Wraps the AMap SDK in Context extension functions that either get one location fix or search for
 * points of interest, and report back through callbacks. The location functions build a new client
 * on each call and ask for a single battery-saving fix with an 8000 ms network timeout. They
 * destroy that client inside its first listener callback. getLocationWithCache keeps its last good
 * fix in the top-level info and infoTime and serves it for ten minutes. The search functions build
 * a PoiSearch, register a listener and then start an asynchronous query, treating result code 1000
 * as success.
 */
package com.draralio.locationlib

import android.content.Context
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.services.core.LatLonPoint
import com.amap.api.services.core.PoiItem
import com.amap.api.services.poisearch.PoiResult
import com.amap.api.services.poisearch.PoiSearch
import com.amap.api.services.poisearch.PoiSearch.OnPoiSearchListener
import com.draralio.locationlib.bean.LocationInfo

/**
 * Requests one fix and passes city, district, latitude and longitude to success. error runs when
 * the fix is null or its errorCode is not 0.
 */
fun Context.getLocation(success: (LocationInfo) -> Unit, error: (() -> Unit)? = null) {
    var locationClient: AMapLocationClient? = null
    var locationOption: AMapLocationClientOption? = null
    //初始化client
    locationClient = AMapLocationClient(applicationContext)
    locationOption = AMapLocationClientOption()
    locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
    //设置定位参数
    locationOption.isOnceLocation = true
    locationOption.isOnceLocationLatest = true
    locationOption.httpTimeOut = 8000
    locationClient?.setLocationOption(locationOption)
    locationClient?.startLocation()
    locationClient?.setLocationListener(object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {
            // Destroying the client on the first callback makes each client single-use, so every
            // call creates a fresh one.
            locationClient?.onDestroy()
            if (location == null) {
                error?.invoke()
            } else {
                if (location.errorCode == 0) {
                    success.invoke(LocationInfo(location.city, location.district, location.latitude, location.longitude))
                } else {
                    error?.invoke()
                }
            }
        }

    })

}

/**
 * Millisecond timestamp of the cached fix. It stays 0 until the first successful fix.
 */
var infoTime = 0L

/**
 * Cache holder. A cached entry is reused only while its city is non-empty, so a fix with an empty
 * city is never served from here.
 */
var info = LocationInfo()

/**
 * 10分钟缓存
 */
fun Context.getLocationWithCache(success: (LocationInfo) -> Unit, error: (() -> Unit)? = null) {
    // 10 * 60 * 1000 = 600000 ms. For example, a fix stored 540000 ms ago is returned at once
    // without touching the SDK, while one 660000 ms old starts a new request.
    if (info.city.isNotEmpty() && System.currentTimeMillis() - infoTime < 10 * 60 * 1000) {
        success.invoke(info)
        return
    }


    var locationClient: AMapLocationClient? = null
    var locationOption: AMapLocationClientOption? = null
    //初始化client
    locationClient = AMapLocationClient(applicationContext)
    locationOption = AMapLocationClientOption()
    locationOption.locationMode = AMapLocationClientOption.AMapLocationMode.Battery_Saving
    //设置定位参数
    locationOption.isOnceLocation = true
    locationOption.isOnceLocationLatest = true
    locationOption.httpTimeOut = 8000
    locationClient?.setLocationOption(locationOption)
    locationClient?.startLocation()
    locationClient?.setLocationListener(object : AMapLocationListener {
        override fun onLocationChanged(location: AMapLocation?) {
            locationClient?.onDestroy()
            if (location == null) {
                error?.invoke()
            } else {
                if (location.errorCode == 0) {
                    // Fills the cache and stamps the time of this fix; the 10-minute check above
                    // reads both.
                    info = LocationInfo(location.city, location.district, location.latitude, location.longitude)
                    infoTime = System.currentTimeMillis()
                    success.invoke(info)
                } else {
                    error?.invoke()
                }
            }
        }

    })

}


fun Context.getPOIByKeyWord(keyWord: String, city:String, page: Int, callBack: (Boolean, List<PoiItem>?) -> Unit) {
    // The second query argument is left empty, so the search runs on keyword and city only, with
    // 12 items per page and the caller choosing the page.
    val query = PoiSearch.Query(keyWord, "", city)
    query.pageSize = 12
    query.pageNum = page
    val poiSearch = PoiSearch(this, query)
    poiSearch.setOnPoiSearchListener(object : OnPoiSearchListener {
        override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}

        override fun onPoiSearched(result: PoiResult?, rCode: Int) {
            if (rCode == 1000) {
                // When rCode is 1000 but result is null, neither branch calls back, so the caller
                // gets no answer.
                result?.apply {
                    callBack.invoke(true, pois)
                }
            } else {
                callBack.invoke(false, null)
            }
        }

    })
    poiSearch.searchPOIAsyn()
}

fun Context.getPOIByPoint(latitude: Double, longitude: Double, keyWord: String = "", id: String = "", city: String, page: Int, callBack: (Boolean, MutableList<PoiItem>?) -> Unit) {
    // The id parameter fills the query's second argument, the same slot getPOIByKeyWord leaves
    // empty.
    val query = PoiSearch.Query(keyWord, id, city)
    query.pageSize = 15
    query.pageNum = page
    query.isDistanceSort = true
    val poiSearch = PoiSearch(this, query)
    // Limits the search to a circle of radius 20000 around the given point. With isDistanceSort
    // set, pages of 15 come nearest first.
    poiSearch.bound = PoiSearch.SearchBound(LatLonPoint(latitude, longitude), 20000, true)
    poiSearch.setOnPoiSearchListener(object : OnPoiSearchListener {
        override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {}

        override fun onPoiSearched(result: PoiResult?, rCode: Int) {
            if (rCode == 1000) {
                result?.apply {
                    callBack.invoke(true, pois)
                }
            } else {
                callBack.invoke(false, null)
            }
        }

    })
    poiSearch.searchPOIAsyn()
}


fun Context.getPOIInfo(id: String = "", callBack: (Boolean, PoiItem?) -> Unit) {
    // No query is given here. searchPOIIdAsyn looks up one item by id and answers through
    // onPoiItemSearched, which is why onPoiSearched stays empty.
    val poiSearch = PoiSearch(this, null)
    poiSearch.setOnPoiSearchListener(object : OnPoiSearchListener {
        override fun onPoiItemSearched(item: PoiItem?, rCode: Int) {
            if (rCode == 1000) {
                // A null item with code 1000 likewise triggers no callback.
                item?.apply {
                    callBack.invoke(true, item)
                }
            } else {
                callBack.invoke(false, null)
            }
        }

        override fun onPoiSearched(result: PoiResult?, rCode: Int) {}

    })
    poiSearch.searchPOIIdAsyn(id)
}
