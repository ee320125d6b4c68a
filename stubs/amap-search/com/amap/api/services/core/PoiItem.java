// Stands in for the AMap search SDK's PoiItem: one place found by PoiSearch. distance is metres
// from the search centre, -1 without one.
package com.amap.api.services.core;

import com.amap.api.services.poisearch.Photo;
import com.amap.api.services.poisearch.PoiItemExtension;

import java.util.List;

/**
 * Unlike the SDK's PoiItem, which implements Parcelable, this stub is neither Parcelable nor
 * Serializable, so passing one as an Intent extra through fillIntentArguments throws an
 * AnkoException.
 */
public class PoiItem {
    private final String poiId;
    private final String title;
    private final String snippet;
    private final LatLonPoint latLonPoint;
    private final int distance;
    private final String cityName;
    private final String typeCode;
    private final String tel;
    private final List<Photo> photos;
    private final PoiItemExtension poiExtension;

    public PoiItem(String poiId, String title, String snippet, LatLonPoint latLonPoint, int distance, String cityName,
                   String typeCode, String tel, List<Photo> photos, PoiItemExtension poiExtension) {
        this.poiId = poiId;
        this.title = title;
        this.snippet = snippet;
        this.latLonPoint = latLonPoint;
        this.distance = distance;
        this.cityName = cityName;
        this.typeCode = typeCode;
        this.tel = tel;
        this.photos = photos;
        this.poiExtension = poiExtension;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getTitle() {
        return title;
    }

    /** The address. */
    public String getSnippet() {
        return snippet;
    }

    public LatLonPoint getLatLonPoint() {
        return latLonPoint;
    }

    public int getDistance() {
        return distance;
    }

    public String getCityName() {
        return cityName;
    }

    public String getTypeCode() {
        return typeCode;
    }

    public String getTel() {
        return tel;
    }

    public List<Photo> getPhotos() {
        return photos;
    }

    public PoiItemExtension getPoiExtension() {
        return poiExtension;
    }
}
