// Stands in for the AMap search SDK's PoiSearch: it searches the places held by the app's own API
// server (its base URL from the app's net/Config) instead of a map vendor's server.
//   search:  GET <base>poi/search?keywords=&types=&city=&page=&pageSize=[&lat=&lng=&radius=]
//            (lat/lng/radius when a bound is set: places within radius metres, nearest first)
//            answer: the API's envelope, the places in data.items
//   by id:   GET <base>poi/detail?id=   answer: the envelope, one place in data
//   a place: {"id","title","address","lat","lng","city","typeCode","tel","photos":[url...],
//             "rating","opentime"}; a missing text is "".
// The listener is called on the main thread with code 1000 on success, FAILED otherwise.
package com.amap.api.services.poisearch;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.PoiItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

public class PoiSearch {
    private static final int SUCCESS = 1000;
    private static final int FAILED = 1804; // the request or its answer failed
    private static final OkHttpClient client = new OkHttpClient();

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }

    public static class Query {
        private final String keyword;
        private final String type;
        private final String city;
        private int pageSize = 20;
        private int pageNum = 1;
        private boolean distanceSort;

        public Query(String keyword, String type, String city) {
            this.keyword = keyword;
            this.type = type;
            this.city = city;
        }

        public int getPageSize() {
            return pageSize;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        public int getPageNum() {
            return pageNum;
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public boolean isDistanceSort() {
            return distanceSort;
        }

        /**
         * The flag is stored but never read when searchPOIAsyn builds its request, unlike the AMap
         * SDK, whose setDistanceSort asks for places sorted by distance from the bound's centre.
         */
        public void setDistanceSort(boolean distanceSort) {
            this.distanceSort = distanceSort;
        }
    }

    public static class SearchBound {
        private final LatLonPoint center;
        private final int radiusInMeters;

        /**
         * isDistanceSort is ignored here, unlike the AMap SDK, where it asks for nearest-first
         * order; with a centre set, the request carries lat, lng and radius whatever this flag is,
         * and the order is the one the server returns.
         */
        public SearchBound(LatLonPoint center, int radiusInMeters, boolean isDistanceSort) {
            this.center = center;
            this.radiusInMeters = radiusInMeters;
        }
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Query query;
    private SearchBound bound;
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) {
        this.query = query;
    }

    public SearchBound getBound() {
        return bound;
    }

    public void setBound(SearchBound bound) {
        this.bound = bound;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        HttpUrl base = apiBase();
        if (query == null || base == null) {
            answer(null, FAILED);
            return;
        }
        HttpUrl.Builder url = base.resolve("poi/search").newBuilder()
                .addQueryParameter("keywords", text(query.keyword))
                .addQueryParameter("types", text(query.type))
                .addQueryParameter("city", text(query.city))
                .addQueryParameter("page", String.valueOf(query.pageNum))
                .addQueryParameter("pageSize", String.valueOf(query.pageSize));
        if (bound != null && bound.center != null) {
            url.addQueryParameter("lat", String.valueOf(bound.center.getLatitude()))
                    .addQueryParameter("lng", String.valueOf(bound.center.getLongitude()))
                    .addQueryParameter("radius", String.valueOf(bound.radiusInMeters));
        }
        get(url.build(), body -> {
            JSONArray places = new JSONObject(body).getJSONObject("data").getJSONArray("items");
            ArrayList<PoiItem> pois = new ArrayList<>();
            for (int i = 0; i < places.length(); i++) pois.add(place(places.getJSONObject(i)));
            answer(new PoiResult(pois), SUCCESS);
        }, () -> answer(null, FAILED));
    }

    public void searchPOIIdAsyn(String poiId) {
        HttpUrl base = apiBase();
        if (base == null) {
            answerItem(null, FAILED);
            return;
        }
        HttpUrl url = base.resolve("poi/detail").newBuilder().addQueryParameter("id", text(poiId)).build();
        get(url, body -> answerItem(place(new JSONObject(body).getJSONObject("data")), SUCCESS), () -> answerItem(null, FAILED));
    }

    private interface Answer {
        void read(String body) throws JSONException;
    }

    private void get(HttpUrl url, Answer answer, Runnable failed) {
        client.newCall(new Request.Builder().url(url).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                failed.run();
            }

            @Override
            public void onResponse(Call call, Response response) {
                try {
                    if (!response.isSuccessful() || response.body() == null) throw new IOException("HTTP " + response.code());
                    answer.read(response.body().string());
                } catch (IOException | JSONException e) {
                    failed.run();
                } finally {
                    response.close();
                }
            }
        });
    }

    private void answer(PoiResult result, int code) {
        handler.post(() -> {
            if (listener != null) listener.onPoiSearched(result, code);
        });
    }

    private void answerItem(PoiItem item, int code) {
        handler.post(() -> {
            if (listener != null) listener.onPoiItemSearched(item, code);
        });
    }

    private PoiItem place(JSONObject json) throws JSONException {
        LatLonPoint point = new LatLonPoint(json.getDouble("lat"), json.getDouble("lng"));
        int distance = -1;
        if (bound != null && bound.center != null) {
            float[] metres = new float[1];
            Location.distanceBetween(bound.center.getLatitude(), bound.center.getLongitude(), point.getLatitude(), point.getLongitude(), metres);
            distance = Math.round(metres[0]);
        }
        List<Photo> photos = new ArrayList<>();
        JSONArray urls = json.optJSONArray("photos");
        for (int i = 0; urls != null && i < urls.length(); i++) photos.add(new Photo(urls.getString(i)));
        return new PoiItem(json.optString("id"), json.optString("title"), json.optString("address"), point, distance,
                json.optString("city"), json.optString("typeCode"), json.optString("tel"), photos,
                new PoiItemExtension(json.optString("opentime"), json.optString("rating")));
    }

    private static String text(String value) {
        return value == null ? "" : value;
    }

    /**
     * The app's API base URL as its net/Config gives it (Config.baseUrl), looked up by name so that
     * this stand-in builds whether or not net/Config is in the build.
     */
    private static HttpUrl apiBase() {
        try {
            Object companion = Class.forName("com.draralio.net.Config").getField("Companion").get(null);
            return HttpUrl.parse(String.valueOf(companion.getClass().getMethod("getBaseUrl").invoke(companion)));
        } catch (ReflectiveOperationException | RuntimeException e) {
            return null;
        }
    }
}
