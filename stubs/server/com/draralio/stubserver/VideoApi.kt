// Stands in for the app's API server, which can't be had here: video feeds, video info, play and
// download addresses, shares, deletes, publishing through the upload flow, comments and replies, and
// the goods / idea / game extras the feed asks for.
package com.draralio.stubserver

import java.io.File
import java.time.Instant
import java.util.UUID

/**
 * Registers on State one handler per route. Each handler reads required parameters with need and
 * optional ones with opt, reads or changes the shared lists and counters in State, and returns a
 * map to send back, or null, and failures are thrown as Fail with a message. Uploading takes two
 * calls in order: video/getugctoken records three fresh object keys as owned by the caller, and
 * video/addvideo accepts a key only if it is recorded to that caller and a file for it already
 * exists under dir. Deleting only sets a flag, after which play gives an empty address and no
 * bitrate, and ownVideo refuses the video to the edits that go through it. Goods and idea clicks
 * go to named counters through inc, keyed like "idea|video|type", which idea/list adds up and
 * idea/videolist sorts by.
 */
fun State.videoApi() {
    val feed: (Req) -> Any? = { r ->
        val me = r.user
        val (page, last) = after(hot(videos.filter { visible(it, null) }), r.opt("last_video_id", "0"), { it.id })
        // what the viewer hides (blocked authors, "not interested") drops out after paging, so a hidden cursor still pages on
        list(page.filter { visible(it, me) && (me == null || !unlike.has(me.id, it.id)) }.map { videoJson(it, me) }, last)
    }
    on("feed/video/hotest/v3", feed)
    on("feed/video/hotest/v2", feed)
    on("feed/video/similar/v2") { r ->
        val a = audioOr(r.need("audio_id"))
        videoPage(r, hot(videos.filter { it.audioId == a.id && visible(it, r.user) }), "last_video_id")
    }
    on("mask/video/list") { r -> videoPage(r, videos.filter { it.mask && visible(it, r.user) }.reversed(), "last_video_id") }
    on("mask/video/check") { r -> mapOf("mask" to r.me().maskOpen) }
    on("mask/video/open") { r -> r.me().maskOpen = true; null }

    on("video/info/v3") { r -> videoJson(videoOr(r.need("video_id")), r.user) }
    on("video/play") { r ->
        val v = videoOr(r.need("video_id"))
        if (!v.deleted) v.plays++
        val uri = if (v.deleted) "" else url(v.file)
        Top("bitrates" to listOfNotNull(bitrate(v)), "logid" to v.id, "name" to plain(v.title), "play" to "sd",
                "videoID" to v.id, "skip_head" to 0, "skip_tail" to 0, "code" to bit(v.deleted),
                "data" to mapOf("url" to uri, "playURI" to uri, "backup_url" to uri, "count" to 1))
    }
    on("video/download") { r ->
        val v = visibleVideo(r.need("video_id"), r.user)
        mapOf("download" to 1, "items" to listOfNotNull(bitrate(v)))
    }
    on("video/info/check") { r -> mapOf("is_like" to bit(r.user?.let { like.has(it.id, videoOr(r.need("video_id")).id) } == true)) }
    on("video/info/count") { r -> countInfo(videoOr(r.need("video_id"))) }
    on("video/info/share") { r -> videoJson(videoOr(r.need("video_id")), r.user)["share_info"] }
    on("video/delvideo") { r -> ownVideo(r, "video_id").deleted = true; null }
    on("video/unlike/add") { r -> unlike.set(r.me().id, videoOr(r.need("video_id")).id, true); null }

    on("video/getugctoken") { r ->
        val me = r.me()
        val key = "ugc/${me.id}/" + newId("f")
        val keys = listOf(key + "." + r.need("filename").substringAfterLast('.', "mp4"), "$key-cover.jpg", "$key-dynamic.gif")
        keys.forEach { ossKeys[it] = me.id }
        mapOf("bucket" to BUCKET, "endpoint" to base.removeSuffix("/"), "access_key_id" to "stub-" + me.id,
                "access_key_secret" to UUID.randomUUID().toString(), "security_token" to UUID.randomUUID().toString(),
                "expiration" to Instant.now().plusSeconds(3600).toString(), "object_key" to keys[0],
                "cover_object_key" to keys[1], "dynamic_cover_object_key" to keys[2])
    }
    on("video/addvideo") { r ->
        val me = r.me()
        val (file, cover, dynamic) = listOf("video_uri", "cover_uri", "dynamic_cover_uri").map { k ->
            val key = r.need(k)
            if (ossKeys[key] != me.id || !File(dir, "$BUCKET/$key").isFile) throw Fail("文件未上传: $key")
            "$BUCKET/$key"
        }
        val challenge = r.opt("challenge_id").takeIf { it.isNotEmpty() }?.let { challengeOr(it).id } ?: ""
        // "0": no tags (the app's draft default)
        val tagIds = r.opt("tag_ids").split(',').map { it.trim() }.filter { it.isNotEmpty() && it != "0" }
        tagIds.forEach { id -> if (tags.none { it.id == id }) throw Fail("标签不存在: $id") }
        val v = Video(newId("v"), me.id, r.opt("desc", r.opt("title")), file, cover, dynamic, "", challenge,
                tagIds.toMutableList(), r.opt("category_id"), r.opt("region"), r.opt("region_id"), r.opt("region_title"),
                r.opt("region_category_id"), r.opt("lng"), r.opt("lat"), created = now(), reviewUntil = now() + reviewSeconds)
        // no audio ("0": the user's own music or sound): the video's sound becomes a new original audio
        v.audioId = r.opt("audio_id").takeIf { it.isNotEmpty() && it != "0" }?.let { audioOr(it).id }
                ?: Audio(newId("a"), "@${me.nickname}的原声", me.id, file = file, cover = me.avatar, origin = true).also { audios.add(it) }.id
        videos.add(v)
        mentions(v.title, me, v)
        videos.filter { it.audioId == v.audioId && visible(it, null) }.mapNotNull { user(it.userId) }.distinct()
                .filter { it.similarOff == 0 }.forEach { notify(it.id, "similar", me.id, "用了和你相同的音乐", v = v) }
        mapOf("file_id" to v.id)
    }

    on("comment/commentlist") { r ->
        val v = videoOr(r.need("video_id"))
        r.int("pg")
        val top = commentsOf(v).filter { it.parentId.isEmpty() }.reversed()
        val sorted = if (r.opt("hot") == "1") top.sortedByDescending { commentLike.to(it.id).size } else top
        val (page, last) = after(sorted, r.opt("last_comment_id", "0"), { it.id })
        Top("last_pg" to last, "data" to mapOf("comments" to page.map { commentJson(it, r.user, true) },
                "comment_num" to commentsOf(v).size, "video_id" to v.id))
    }
    on("comment/replylist") { r ->
        val c = commentOr(r.need("comment_id"))
        if (c.videoId != r.need("video_id")) throw Fail("评论不存在")
        val (page, last) = after(replies(c), r.opt("last_comment_id", "0"), { it.id })
        Top("last_pg" to last, "data" to mapOf("reply_num" to replies(c).size, "reply" to page.map { commentJson(it, r.user, false) }))
    }
    on("comment/addcomment") { r ->
        val me = r.me()
        val v = visibleVideo(r.need("video_id"), me)
        val content = r.need("content")
        val parent = when (r.need("type")) {
            "1" -> null
            "2" -> commentOr(r.need("comment_id")).takeIf { it.videoId == v.id } ?: throw Fail("评论不存在")
            else -> throw Fail("参数错误: type")
        }
        val c = Comment(newId("cm"), v.id, me.id, content, r.opt("content_type", "1").toIntOrNull() ?: 1,
                r.opt("group_id", "0").toIntOrNull() ?: 0, parent?.let { it.parentId.ifEmpty { it.id } } ?: "", now())
        comments.add(c)
        notify(v.userId, "comment", me.id, "评论了你的作品", content, v)
        if (parent != null && parent.userId != v.userId) notify(parent.userId, "comment", me.id, "回复了你的评论", content, v)
        mentions(content, me, v)
        commentJson(c, me, true)
    }
    on("comment/like") { r ->
        val me = r.me()
        val c = commentOr(r.need("comment_id"))
        if (c.videoId != r.need("video_id")) throw Fail("评论不存在")
        if (c.userId == me.id) throw Fail("不能给自己的评论点赞")
        commentLike.set(me.id, c.id, true)
        null
    }

    on("spread/goods/info") { r -> videoOr(r.need("video_id")).let { v -> goods.find { it.goodsId == v.goodsId } }?.let(::goodsJson) }
    on("spread/goods/prase") { r ->
        val link = r.need("link")
        goodsJson(goods.find { it.link == link || (it.itemId.isNotEmpty() && link.contains(it.itemId)) } ?: throw Fail("该链接无效，请重新输入"))
    }
    on("spread/goods/add") { r ->
        val v = ownVideo(r, "file_id")
        val g = Goods(newId("g"), r.need("item_id"), r.opt("title"), r.need("link"), r.opt("image"),
                r.opt("origin_price"), r.opt("transmit_price"), r.opt("type", "1").toIntOrNull() ?: 1)
        goods.add(g)
        v.goodsId = g.goodsId
        null
    }
    on("spread/goods/click") { r ->
        val v = videoOr(r.need("video_id"))
        if (v.goodsId.isEmpty() || v.goodsId != r.need("goods_id")) throw Fail("商品不存在")
        inc("goods|${v.goodsId}")
        null
    }
    on("video/effect") { r -> videoOr(r.need("video_id")).let { mapOf("params" to it.gameParams, "action" to it.gameAction) } }
    on("video/effect/add") { r ->
        val v = ownVideo(r, "file_id")
        v.gameAction = r.need("action")
        v.gameParams = r.opt("params")
        null
    }
    on("idea/list") { _ -> mapOf("items" to ideas.map { i -> ideaJson(i, videos.sumOf { count("idea|${it.id}|${i.type}") }) }) }
    on("idea/info/count") { r -> videoOr(r.need("video_id")).let { v -> mapOf("items" to ideas.map { ideaJson(it, count("idea|${v.id}|${it.type}")) }) } }
    on("idea/click") { r ->
        val v = visibleVideo(r.need("video_id"), r.user)
        val type = r.int("type").takeIf { t -> ideas.any { it.type == t } } ?: throw Fail("参数错误: type")
        inc("idea|${v.id}|$type")
        null
    }
    on("idea/videolist") { r ->
        val type = r.int("type")
        val vs = videos.filter { visible(it, r.user) && count("idea|${it.id}|$type") > 0 }
        pageOfVideos(r, if (r.opt("order") == "1") ordered(vs, "1") else vs.sortedByDescending { count("idea|${it.id}|$type") })
    }
}

fun State.ownVideo(r: Req, key: String): Video {
    val me = r.me()
    return videoOr(r.need(key)).takeIf { it.userId == me.id && !it.deleted } ?: throw Fail("只能修改自己的视频")
}

fun State.bitrate(v: Video) = if (v.deleted) null else mapOf("code" to "sd", "name" to "标清",
        "size" to File(dir, v.file).length().toString(), "uri" to url(v.file), "watermark" to 0)

fun State.pageOfVideos(r: Req, vs: List<Video>, size: Int = 12): Any {
    val (page, last) = byPage(vs, r, size)
    return list(page.map { videoJson(it, r.user) }, last, "total" to vs.size)
}

fun State.goodsJson(g: Goods) = linkedMapOf("goods_id" to g.goodsId, "item_id" to g.itemId, "title" to g.title,
        "link" to g.link, "image" to url(g.image), "origin_price" to g.originPrice, "transmit_price" to g.transmitPrice,
        "type" to g.type, "type_icon" to url(g.typeIcon), "name" to g.name, "disable" to 0)

fun State.ideaJson(i: Idea, num: Int) = mapOf("type" to i.type, "title" to i.title, "icon" to url(i.icon), "num" to num)
