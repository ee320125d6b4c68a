/*
 * Retrofit GET calls that fetch the music genre list and a genre's audio list, each putting its
 * map into the query string.
 */
package com.draralio.net.service

import com.draralio.net.entity.MusicGenreListEntity
import com.draralio.net.entity.MusicListEntity
import retrofit2.Call
import retrofit2.http.GET
import retrofit2.http.QueryMap

interface GenreService {

    @GET("genre/genrelist")
    fun getMusicGenreList(@QueryMap pathMap: Map<String, String>): Call<MusicGenreListEntity>

    @GET("genre/audiolist")
    fun getGenreMusicList(@QueryMap pathMap: Map<String, String>): Call<MusicListEntity>
}
