/*
 * Three Context extensions read the device's media store through contentResolver and turn each row
 * into an app model: music rows become AudioEntity objects, and video rows become VideoInfo
 * objects. Each query row is filtered by its file path against musicPath and rootPath before it is
 * converted. The functions share no state and can be called in any order. Each one closes its
 * cursor before returning, and returns an empty list or null when the query gives no cursor.
 */
package com.draralio.ace.utils

import android.content.Context
import android.provider.MediaStore
import com.draralio.ace.buildVideo.VideoInfo
import com.draralio.common.AppConfig
import com.draralio.common.utils.musicPath
import com.draralio.common.utils.rootPath
import com.draralio.common.utils.timeToString
import com.draralio.net.entity.AudioEntity

/**
 * Reads local music from the media store, skipping mp4 files and the app's own music and root folders.
 */
fun Context.getLocalAudio(): MutableList<AudioEntity> {
        val list = mutableListOf<AudioEntity>()
        // The selection IS_MUSIC != 0 keeps only rows the media store flags as music, and a null
        // sort order leaves row order to the provider.
        val cursor =
            contentResolver.query(
                MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                arrayOf(
                    MediaStore.Audio.Media._ID,
                    MediaStore.Audio.Media.TITLE,
                    MediaStore.Audio.Media.DISPLAY_NAME,
                    MediaStore.Audio.Media.DURATION,
                    MediaStore.Audio.Media.ARTIST,
                    MediaStore.Audio.Media.DATA,
                    MediaStore.Audio.Media.SIZE
                ), "${MediaStore.Audio.Media.IS_MUSIC} != 0", null, null
            )

        // contentResolver.query may return null, and the caller then gets an empty list rather
        // than an exception.
        cursor ?: return list

        while (cursor.moveToNext()) {
            // A row is kept only when its DATA path is non-empty, does not end in ".mp4", and
            // contains neither musicPath nor rootPath. For example, "a/song.mp4" is dropped, while
            // "a/song.MP4" passes because endsWith is case-sensitive here.
            if (cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)).isNotEmpty() &&
                !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)).endsWith(".mp4") &&
                !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)).contains(musicPath) &&
                !cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)).contains(rootPath)
            ) {
                AudioEntity().apply {
                    // The integer media _ID is stored as a string so that it fits audioID.
                    audioID = cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Media._ID)).toString()
                    isLocal = true
                    // The DURATION column is read as a Long and formatted by timeToString before
                    // it is stored.
                    duration = (cursor.getLong(cursor.getColumnIndex(MediaStore.Audio.Media.DURATION))).timeToString()
                    title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE))
                    // Every local track is attributed to the current user from
                    // AppConfig.userEntity.
                    ownerID = AppConfig.userEntity.userID
                    // The same local file path fills both lowPlayUrls and playUrls as
                    // single-element lists.
                    lowPlayUrls =
                        mutableListOf(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)))
                    playUrls =
                        mutableListOf(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.DATA)))
                    nickname = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST))
                    // The media store reports a missing artist as "<unknown>", and that value is
                    // replaced with a fixed label.
                    if(nickname == "<unknown>"){
                        nickname = "本地音乐"
                    }
                }.apply { list.add(this) }
            }
        }

        cursor.close()
        return list
    }

/**
 * Reads local videos from the media store, newest first, skipping the app's root folder.
 */
fun Context.getLocalVideo(): MutableList<VideoInfo>? {
        val list = mutableListOf<VideoInfo>()
        val cursor =
            this.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE),
                null, null, "date_added DESC"
            )
        cursor ?: return list
        while (cursor.moveToNext()) {
            // Videos whose path contains rootPath are skipped, and all others are added in the
            // cursor's date order.
            if (!cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)).contains(rootPath)) {
                // The file path serves as both the source and videoCover. videoID carries the media
                // _ID as a string.
                VideoInfo(
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)).toLong(),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)),
                    0,
                    videoCover = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)),
                    videoID = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)).toString(),
                    videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)),
                    isLocal = true
                ).run {
                    list.add(this)
                }
            }
        }
        cursor.close()
        return list
    }

/**
 * Returns the oldest local video, or null when it lies in the app's root folder or none exists.
 */
fun Context.getLocalFirstVideo(): VideoInfo? {
        // The ascending "date_added" sort puts the oldest video first, so moveToFirst lands on it.
        val cursor =
            this.contentResolver.query(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                arrayOf(MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA, MediaStore.Video.Media.DURATION, MediaStore.Video.Media.DATA, MediaStore.Video.Media.TITLE),
                null, null, "date_added"
            )
        cursor ?: return null
        var videoInfo: VideoInfo? = null
        // Only the first row is examined. If the oldest video lies under rootPath, the result
        // stays null even when later rows would qualify.
        if (cursor.moveToFirst()) {
            if (!cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)).contains(rootPath)) {
                videoInfo = VideoInfo(
                    cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media.DURATION)).toLong(),
                    cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)),
                    0,
                    videoCover = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.DATA)),
                    videoID = cursor.getInt(cursor.getColumnIndex(MediaStore.Video.Media._ID)).toString(),
                    videoName = cursor.getString(cursor.getColumnIndex(MediaStore.Video.Media.TITLE)),
                    isLocal = true
                )
            }
        }
        // The cursor is closed whether or not a VideoInfo was built, and videoInfo keeps its null
        // default when no row qualified.
        cursor.close()
        return videoInfo
    }
