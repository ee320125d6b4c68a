/*
 * Location callback that updates the distance shown on a video holder. On a successful fix it
 * stores the current time in infoTime. If the holder still shows the same item, it then computes
 * the straight-line distance from the fix to the item's coordinates, rounds it, and writes it both
 * to the item and to the distance view. A null location or a non-zero error code calls the
 * optional error callback instead.
 */
package com.draralio.ace.main.home.video

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMapUtils
import com.amap.api.maps2d.model.LatLng
import com.draralio.common.utils.toDistance
import com.draralio.locationlib.bean.LocationInfo
import com.draralio.locationlib.infoTime
import com.draralio.net.entity.VideoListEntity
import kotlin.math.roundToInt

class AceVideoHolderLocationListener(
    val error: (() -> Unit)?,
    val data: VideoListEntity.Item,
    val holder: AceVideoHolder
) : AMapLocationListener {

    override fun onLocationChanged(location: AMapLocation?) {

        if (location == null) {
            // Both branches return Unit, so the callback ends here whether or not error is set.
            return error?.invoke() ?: Unit
        }

        if (location.errorCode == 0) {
            val info = LocationInfo(
                location.city,
                location.district,
                location.latitude,
                location.longitude
            )
            infoTime = System.currentTimeMillis()
            // The holder may have been bound to another item while the fix was pending, and
            // writing then would show this item's distance on the wrong video.
            if (data != holder.data) {
                return
            }
            // Any exception from converting the coordinates or updating the view leaves the
            // distance unchanged.
            try {
                val distance = AMapUtils.calculateLineDistance(
                    LatLng(info.latitude, info.longitude),
                    LatLng(data.lat.toDouble(), data.lng.toDouble())
                ).roundToInt()
                data.distance = distance
                holder.distance.text = data.distance.toDistance()
            } catch (e: Exception) {
                //可能出现空指针
            }
        } else {
            error?.invoke()
        }
    }
}
