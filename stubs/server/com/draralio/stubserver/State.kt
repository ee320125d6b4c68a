// Stands in for the app's API server, which can't be had here: the server's state (users, videos,
// music, tags, challenges, places, comments, messages, ...), loaded from stubs/server/data.json and
// kept in memory, and the JSON views of it under the field names the app's entity classes read.
package com.draralio.stubserver

import com.google.gson.Gson
import com.google.gson.JsonObject
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Base64
import java.util.Date
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.spec.IvParameterSpec
import javax.crypto.spec.SecretKeySpec
import javax.imageio.ImageIO

class User(var id: String = "", var phone: String = "", var nickname: String = "", var alias: String = "",
           var avatar: String = "", var gender: Int = 0, var birthday: String = "", var signature: String = "",
           var city: String = "", var official: Boolean = false, var level: Int = 0, var passwd: String = "",
           var aliasChanged: Boolean = false, var third: MutableList<String> = mutableListOf(),
           var similarOff: Int = 0, var maskOpen: Boolean = false, var badge: String = "", var shares: Int = 0,
           var created: Long = 0)

class Video(var id: String = "", var userId: String = "", var title: String = "", var file: String = "",
            var cover: String = "", var dynamicCover: String = "", var audioId: String = "",
            var challengeId: String = "", var tagIds: MutableList<String> = mutableListOf(), var categoryId: String = "",
            var region: String = "", var regionId: String = "", var regionTitle: String = "",
            var regionCategoryId: String = "", var lng: String = "", var lat: String = "", var width: Int = 720,
            var height: Int = 1280, var duration: Int = 15, var created: Long = 0, var plays: Int = 0,
            var shares: Int = 0, var deleted: Boolean = false, var mask: Boolean = false, var goodsId: String = "",
            var gameAction: String = "", var gameParams: String = "", var reviewUntil: Long = 0)

class Audio(var id: String = "", var title: String = "", var userId: String = "", var singer: String = "",
            var duration: Int = 15, var file: String = "", var cover: String = "",
            var genreIds: MutableList<String> = mutableListOf(), var origin: Boolean = false)

class Genre(var id: String = "", var name: String = "", var icon: String = "")
class Tag(var id: String = "", var name: String = "", var category: String = "")
class Challenge(var id: String = "", var title: String = "", var desc: String = "", var type: Int = 0,
                var userId: String = "", var cover: String = "", var created: Long = 0,
                var samples: MutableList<String> = mutableListOf(), var answer: String = "")
class Place(var id: String = "", var title: String = "", var address: String = "", var city: String = "",
            var lat: Double = 0.0, var lng: Double = 0.0, var tel: String = "", var categoryId: String = "",
            var type: String = "", var dianping: String = "")
class Comment(var id: String = "", var videoId: String = "", var userId: String = "", var content: String = "",
              var contentType: Int = 1, var groupId: Int = 0, var parentId: String = "", var created: Long = 0)
/** to: a user id, or "*" for every user (system broadcasts); kind: fans, like, comment, call, similar, system. */
class Message(var id: String = "", var to: String = "", var kind: String = "", var senderId: String = "",
              var created: Long = 0, var title: String = "", var text: String = "", var link: String = "",
              var cover: List<String> = listOf(), var videoIds: List<String> = listOf(), var action: String = "")
class Badge(var id: String = "", var name: String = "", var icon: String = "", var action: Int = 0, var total: Int = 1)
class Story(var id: String = "", var name: String = "", var cover: String = "", var videoOrigin: String = "",
            var videoSubtitle: String = "", var subtitle: String = "")
class Banner(var cover: String = "", var link: String = "", var size: Int = 1)
class Goods(var goodsId: String = "", var itemId: String = "", var title: String = "", var link: String = "",
            var image: String = "", var originPrice: String = "", var transmitPrice: String = "", var type: Int = 1,
            var typeIcon: String = "", var name: String = "")
class Idea(var type: Int = 0, var title: String = "", var icon: String = "")

/** A relation "a -> b" with the time it was made (follows, blocks, likes, collections, ...). */
class Rel {
    private val m = LinkedHashMap<String, Long>()
    fun has(a: String, b: String) = m.containsKey("$a|$b")
    /** Returns whether the relation changed. */
    fun set(a: String, b: String, on: Boolean): Boolean =
            if (on) m.put("$a|$b", now()) == null else m.remove("$a|$b") != null
    /** b's that a points at, newest first. */
    fun of(a: String) = m.entries.reversed().sortedByDescending { it.value }
            .filter { it.key.startsWith("$a|") }.map { it.key.substringAfter('|') }
    /** a's that point at b, newest first. */
    fun to(b: String) = m.entries.reversed().sortedByDescending { it.value }
            .filter { it.key.endsWith("|$b") }.map { it.key.substringBefore('|') }
    fun drop(id: String) = m.keys.removeAll { it.startsWith("$id|") || it.endsWith("|$id") }
}

fun now() = System.currentTimeMillis() / 1000
fun bit(b: Boolean) = if (b) 1 else 0
const val PAGE = 10
const val BUCKET = "ace-ugc"
const val DEFAULT_AVATAR = "avatar/default.png"
/** The app's common signed params, left out of what the server stores. */
val COMMON = setOf("yltoken", "timestamp", "udid", "model", "brand", "app", "sid", "ver", "tcid", "sign")

/** Passwords are kept as the app sends them with encode=1: AES/CBC with the app's key (common/utils/AlgorithmUtil). */
fun encPasswd(plain: String): String {
    val key = "YOUR_AES_KEY_16B".toByteArray()
    val c = Cipher.getInstance("AES/CBC/PKCS5Padding")
    c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), IvParameterSpec(key))
    return Base64.getEncoder().encodeToString(c.doFinal(plain.toByteArray()))
}

class State {
    var users = mutableListOf<User>()
    var videos = mutableListOf<Video>()
    var audios = mutableListOf<Audio>()
    var genres = mutableListOf<Genre>()
    var tags = mutableListOf<Tag>()
    var challenges = mutableListOf<Challenge>()
    var places = mutableListOf<Place>()
    var comments = mutableListOf<Comment>()
    var messages = mutableListOf<Message>()
    var badges = mutableListOf<Badge>()
    var stories = mutableListOf<Story>()
    var banners = mutableListOf<Banner>()
    var goods = mutableListOf<Goods>()
    var ideas = mutableListOf<Idea>()
    var follows = listOf<List<String>>()
    var videoLikes = listOf<List<String>>()
    var hotWords = mutableMapOf<String, Int>()
    var config = JsonObject()
    /** Seconds a published video stays under review (listed by user/auditlist, hidden from lists). */
    var reviewSeconds = 0L
    /** The sender of the "@" category in message/category/v2 (the app opens the mention list for it). */
    var mentionSender = ""

    @Transient var base = ""
    @Transient var dir = File(".")
    @Transient val follow = Rel()
    @Transient val block = Rel()
    @Transient val like = Rel()
    @Transient val collect = Rel()
    @Transient val tagLike = Rel()
    @Transient val unlike = Rel()
    @Transient val commentLike = Rel()
    @Transient val read = Rel()
    @Transient val announced = Rel()
    /** Counters: "idea|video|type", "act|user|action", "vote|challenge|user", "goods|id". */
    @Transient val counts = HashMap<String, Int>()
    /** "user|type" -> when user/read/clear last ran for that type. */
    @Transient val seen = HashMap<String, Long>()
    @Transient val tokens = HashMap<String, String>()
    @Transient val codes = HashMap<String, String>()
    /** Object keys handed out by video/getugctoken -> user id. */
    @Transient val ossKeys = HashMap<String, String>()
    /** Feedback, abuse reports and recommended songs, as sent. */
    @Transient val inbox = mutableListOf<Map<String, String>>()
    @Transient var seq = 10000

    companion object {
        fun load(data: File, base: String, dir: File): State {
            val s = Gson().fromJson(data.readText(), State::class.java)
            s.base = base
            s.dir = dir
            s.follows.forEach { s.follow.set(it[0], it[1], true) }
            s.videoLikes.forEach { s.like.set(it[0], it[1], true) }
            s.users.filter { it.passwd.isNotEmpty() }.forEach { it.passwd = encPasswd(it.passwd) }
            s.makeMedia()
            return s
        }
    }

    fun splash() = config.get("splash_img")?.asString ?: ""
    fun newId(prefix: String) = prefix + ++seq
    fun count(k: String) = counts[k] ?: 0
    fun inc(k: String) { counts[k] = count(k) + 1 }
    fun url(name: String) = if (name.isEmpty() || name.startsWith("http")) name else "${base}files/$name"
    fun save(rel: String, bytes: ByteArray): String {
        File(dir, rel).apply { parentFile.mkdirs(); writeBytes(bytes) }
        return rel
    }

    /** Tiny placeholder files for the seed's media: a small PNG for images, a few bytes for the rest. */
    private fun makeMedia() {
        val names = users.map { it.avatar } + videos.flatMap { listOf(it.file, it.cover, it.dynamicCover) } +
                audios.flatMap { listOf(it.file, it.cover) } + genres.map { it.icon } + ideas.map { it.icon } +
                banners.map { it.cover } + badges.map { it.icon } + goods.flatMap { listOf(it.image, it.typeIcon) } +
                stories.flatMap { listOf(it.cover, it.videoOrigin, it.videoSubtitle, it.subtitle) } +
                challenges.map { it.cover } + splash() + DEFAULT_AVATAR
        for (n in names.filter { it.isNotEmpty() && !it.startsWith("http") }.distinct()) {
            if (File(dir, n).exists()) continue
            save(n, when {
                n.endsWith(".png") -> png(n.hashCode())
                n.endsWith(".lrc") -> "[00:00.00]${n.substringBefore('.')}\n".toByteArray()
                else -> "placeholder media $n\n".toByteArray()
            })
        }
    }

    private fun png(seed: Int): ByteArray {
        val img = BufferedImage(32, 32, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 32) for (y in 0 until 32) img.setRGB(x, y, (seed + x * 4 + y * 1024) and 0xffffff)
        return ByteArrayOutputStream().also { ImageIO.write(img, "png", it) }.toByteArray()
    }

    fun user(id: String) = users.find { it.id == id }
    fun video(id: String) = videos.find { it.id == id }
    fun audio(id: String) = audios.find { it.id == id }
    fun userOr(id: String) = user(id) ?: throw Fail("用户不存在")
    fun videoOr(id: String) = video(id) ?: throw Fail("视频不存在")
    fun audioOr(id: String) = audio(id) ?: throw Fail("音乐不存在")
    fun challengeOr(id: String) = challenges.find { it.id == id } ?: throw Fail("挑战不存在")
    fun commentOr(id: String) = comments.find { it.id == id && user(it.userId) != null } ?: throw Fail("评论不存在")

    /** Listed: not deleted, out of review, its owner still there and not blocked by the viewer. */
    fun visible(v: Video, viewer: User?) = !v.deleted && v.reviewUntil <= now() && user(v.userId) != null &&
            (viewer == null || !block.has(viewer.id, v.userId))
    fun visibleVideo(id: String, viewer: User?) = videoOr(id).takeIf { visible(it, viewer) } ?: throw Fail("视频已删除")

    fun likes(v: Video) = like.to(v.id).size
    fun commentsOf(v: Video) = comments.filter { it.videoId == v.id && user(it.userId) != null }
    fun score(v: Video) = likes(v) * 10 + commentsOf(v).size * 5 + v.shares * 5 + v.plays
    fun hot(vs: List<Video>) = vs.reversed().sortedByDescending { score(it) }
    /** order "1" or "3": newest first; any other: hottest first. */
    fun ordered(vs: List<Video>, order: String) =
            if (order == "1" || order == "3") vs.reversed().sortedByDescending { it.created } else hot(vs)

    fun share(title: String, desc: String, path: String) =
            mapOf("title" to title, "desc" to desc, "url" to "${base}share/$path", "jump_url" to "${base}share/$path")

    fun userJson(u: User, viewer: User?, token: String = ""): MutableMap<String, Any?> = linkedMapOf(
            "user_id" to u.id, "nickname" to u.nickname, "alias" to u.alias, "avatar" to url(u.avatar),
            "avatar_urls" to listOf(url(u.avatar)), "gender" to u.gender, "birthday" to u.birthday,
            "signature" to u.signature, "city" to u.city, "yltoken" to token, "is_official" to u.official,
            "is_follow" to bit(viewer != null && follow.has(viewer.id, u.id)),
            "is_block" to bit(viewer != null && block.has(viewer.id, u.id)), "alias_can_change" to !u.aliasChanged,
            "award_info" to mapOf("label_level" to u.level), "share_info" to share(u.nickname, u.signature, "user/${u.id}"))

    fun countInfo(v: Video) = mapOf("num_play" to v.plays, "num_share" to v.shares, "num_comment" to commentsOf(v).size,
            "num_like" to likes(v), "num_idea" to ideas.sumOf { count("idea|${v.id}|${it.type}") })

    fun videoJson(v: Video, viewer: User?): Map<String, Any?> {
        val tagNames = v.tagIds.mapNotNull { id -> tags.find { it.id == id }?.name }
        val ch = challenges.find { it.id == v.challengeId }
        return linkedMapOf("video_id" to v.id, "user_id" to v.userId, "create_time" to v.created, "video_name" to v.title,
                "cover" to url(v.cover), "dynamic_cover" to url(v.dynamicCover), "width" to v.width, "height" to v.height,
                "duration" to v.duration.toString(), "logid" to v.id, "count_info" to countInfo(v),
                "audio_id" to v.audioId, "audio" to audio(v.audioId)?.let { audioJson(it, viewer) },
                "challenge_id" to v.challengeId, "challenge_title" to (ch?.title ?: ""),
                "isSample" to bit(ch?.samples?.contains(v.id) == true),
                "user" to user(v.userId)?.let { userJson(it, viewer) },
                "isLike" to bit(viewer != null && like.has(viewer.id, v.id)),
                "tags" to tagNames, "tag_info" to tagNames.map { mapOf("title" to it) }, "region" to v.region,
                "region_id" to v.regionId, "region_title" to v.regionTitle, "region_category_id" to v.regionCategoryId,
                "lng" to v.lng, "lat" to v.lat, "share_info" to share(plain(v.title), plain(v.title), "video/${v.id}"),
                "status_info" to mapOf("status_code" to bit(v.reviewUntil > now()), "can_comment" to true,
                "can_share" to true, "is_deleted" to v.deleted, "is_personal" to false))
    }

    fun singer(a: Audio) = a.singer.ifEmpty { user(a.userId)?.nickname ?: "" }
    fun numUser(a: Audio) = videos.filter { it.audioId == a.id && visible(it, null) }.map { it.userId }.distinct().size

    fun audioJson(a: Audio, viewer: User?) = linkedMapOf("audio_id" to a.id, "title" to a.title,
            "duration" to a.duration.toString(), "owner_id" to a.userId, "user_id" to a.userId,
            "nickname" to singer(a), "play_urls" to listOf(url(a.file)),
            "low_play_urls" to listOf(url(a.file)), "cover" to listOf(url(a.cover)), "status_code" to 0,
            "num_user" to numUser(a),
            "offline_reason" to "", "is_origin" to a.origin, "is_collect" to bit(viewer != null && collect.has(viewer.id, a.id)))

    fun replies(c: Comment) = comments.filter { it.parentId == c.id && user(it.userId) != null }

    fun commentJson(c: Comment, viewer: User?, withReplies: Boolean): Map<String, Any?> {
        val u = user(c.userId)
        val m = linkedMapOf<String, Any?>("comment_id" to c.id, "user_id" to c.userId, "nickname" to (u?.nickname ?: ""),
                "avatar" to url(u?.avatar ?: ""), "group_id" to c.groupId, "content" to c.content,
                "content_type" to c.contentType, "create_time" to SimpleDateFormat("MM-dd HH:mm").format(Date(c.created * 1000)),
                "like_num" to commentLike.to(c.id).size, "reply_num" to replies(c).size,
                "is_like" to bit(viewer != null && commentLike.has(viewer.id, c.id)))
        if (withReplies) m["reply"] = replies(c).take(3).map { commentJson(it, viewer, false) }
        return m
    }

    fun messageJson(m: Message, viewer: User) = linkedMapOf("notify_id" to m.id,
            "msg_type" to (MSG_TYPES[m.kind] ?: 0), "create_time" to m.created, "is_read" to read.has(viewer.id, m.id),
            "sender" to user(m.senderId)?.let { userJson(it, viewer) }, "title" to m.title, "text" to m.text,
            "link" to m.link, "cover" to m.cover.map(::url),
            "body" to mapOf("video_ids" to m.videoIds, "user_ids" to listOf(m.senderId)), "action" to m.action)

    fun notify(to: String, kind: String, from: String, action: String, text: String = "", v: Video? = null) {
        if (to == from || user(to) == null) return
        messages.add(Message(newId("m"), to, kind, from, now(), v?.title ?: "", text, "",
                listOfNotNull(v?.cover), listOfNotNull(v?.id), action))
    }

    /** "@[user_id:name]" in a text (how the app writes a mention) tells each named user. */
    fun mentions(text: String, from: User, v: Video) = Regex("@\\[([^:\\]]+):[^\\]]*]").findAll(text)
            .map { it.groupValues[1] }.distinct().forEach { notify(it, "call", from.id, "提到了你", text, v) }

    /** "@[id:name]" / "#[id:title]" shown as "@name" / "#title". */
    fun plain(s: String) = Regex("([@#])\\[[^:\\]]+:([^\\]]*)]").replace(s, "$1$2")

    fun login(u: User): Map<String, Any?> {
        val token = UUID.randomUUID().toString().replace("-", "")
        tokens[token] = u.id
        return userJson(u, u, token)
    }

    fun newUser(nickname: String) = User(newId("u"), nickname = nickname, avatar = DEFAULT_AVATAR, created = now()).also {
        it.alias = "ace${it.id.drop(1)}"
        users.add(it)
    }
}

/** The message page shows the same-feeling list by these: 6 (a video, as "similar" carries), 7, 8 (a user). */
val MSG_TYPES = mapOf("like" to 6, "comment" to 7, "fans" to 8, "call" to 9, "system" to 10, "similar" to 6)

/** Cursor paging: the page after the item whose id is the cursor ("0" or "" = from the start), and last_pg. */
fun <T> after(all: List<T>, cursor: String, id: (T) -> String, size: Int = PAGE): Pair<List<T>, Int> {
    val start = if (cursor.isEmpty() || cursor == "0") 0
    else all.indexOfFirst { id(it) == cursor }.takeIf { it >= 0 }?.plus(1) ?: throw Fail("参数错误: $cursor")
    return all.drop(start).take(size) to bit(start + size >= all.size)
}

/** Page paging by pg (from 1) and sz. */
fun <T> byPage(all: List<T>, r: Req, size: Int = 12): Pair<List<T>, Int> {
    val pg = r.int("pg").takeIf { it >= 1 } ?: throw Fail("参数错误: pg")
    val sz = r.p["sz"]?.toIntOrNull()?.takeIf { it >= 1 } ?: size
    return all.drop((pg - 1) * sz).take(sz) to bit(pg * sz >= all.size)
}

fun list(items: List<Any?>, last: Int, vararg more: Pair<String, Any?>) =
        linkedMapOf("items" to items, "last_pg" to last, *more)
