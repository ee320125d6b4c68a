/*
 * Holds a video ID with a Long time value, serializable through BaseEntity.
 */
package com.draralio.dblib.entity

class VideoHistoryEntity(
    var videoID: String = "",
    var time: Long = 0L
) : BaseEntity()
