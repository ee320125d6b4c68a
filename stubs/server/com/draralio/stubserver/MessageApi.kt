// Stands in for the app's API server, which can't be had here: messages (made by the follows, likes,
// comments, mentions and same-music videos of other users, plus system broadcasts), unread counts,
// feedback, abuse reports and shares.
package com.draralio.stubserver

fun State.messageApi() {
    // A user's messages are those addressed to them plus "*" broadcasts, in stored order with the
    // oldest first.
    fun mine(me: User) = messages.filter { it.to == me.id || it.to == "*" }
    fun messageList(r: Req, kind: String, from: String? = null): Any {
        val me = r.me()
        // The list is reversed so the newest message comes first. For system messages, from limits
        // it to the sender named by object_id.
        val all = mine(me).filter { it.kind == kind && (from == null || it.senderId == from) }.reversed()
        // last_message_id is the cursor. "0", the default, starts at the newest message; an id
        // that is not in this list fails.
        val (page, last) = after(all, r.opt("last_message_id", "0"), { it.id })
        return list(page.map { messageJson(it, me) }, last)
    }
    on("message/user/other/like") { r -> messageList(r, "fans") }
    on("message/user/video/like/v2") { r -> messageList(r, "like") }
    on("message/user/video/comment/v2") { r -> messageList(r, "comment") }
    on("message/user/remind/v2") { r -> messageList(r, "call") }
    on("message/user/video/similar") { r -> messageList(r, "similar") }
    on("message/system/v2") { r -> messageList(r, "system", userOr(r.need("object_id")).id) }
    on("message/category/v2") { r ->
        val me = r.me()
        // The mention sender's category comes first when that user exists. After it comes one
        // category for each distinct sender of system messages to this user.
        val senders = listOfNotNull(user(mentionSender)) + mine(me).filter { it.kind == "system" }.mapNotNull { user(it.senderId) }.distinct()
        senders.map { s ->
            val last = mine(me).lastOrNull { if (s.id == mentionSender) it.kind == "call" else it.kind == "system" && it.senderId == s.id }
            mapOf("item" to last?.let { messageJson(it, me) }, "sender" to userJson(s, me), "category_name" to s.nickname,
                    "category_cover" to listOf(url(s.avatar)))
        }
    }
    on("message/read") { r ->
        val me = r.me()
        // Ids are checked one at a time. An id that is not among this user's messages fails, but
        // the ids before it stay marked as read.
        r.need("message_ids").split(',').forEach { id ->
            read.set(me.id, mine(me).find { it.id == id.trim() }?.id ?: throw Fail("消息不存在: $id"), true)
        }
        null
    }
    on("user/unread/count") { r ->
        val me = r.me()
        fun since(type: Int) = seen["${me.id}|$type"] ?: 0
        // The type is the kind's index in KINDS plus one: like is 1, comment 2, fans 3. "like"
        // counts messages created after the last type-1 clear.
        fun new(kind: String) = mine(me).count { it.kind == kind && it.created > since(KINDS.indexOf(kind) + 1) }
        // Type 4 tracks new videos from followed users, counted since its own clear time.
        val updates = videos.filter { it.userId in follow.of(me.id) && visible(it, me) && it.created > since(4) }
        val own = videos.filter { it.userId == me.id && !it.deleted }
        // unread_message_num counts messages after the last type-5 clear that were not marked read
        // one by one.
        mapOf("video_like_num" to new("like"), "video_like_total" to own.sumOf { likes(it) },
                "video_comment_num" to new("comment"), "video_comment_total" to own.sumOf { commentsOf(it).size },
                "user_fans_num" to new("fans"), "user_fans_total" to follow.to(me.id).size,
                "user_follow_update_num" to updates.size, "user_follow_update_time" to (updates.maxOfOrNull { it.created } ?: 0L),
                "unread_message_num" to mine(me).count { it.created > since(5) && !read.has(me.id, it.id) })
    }
    // type 1 likes, 2 comments, 3 fans, 4 followed users' new videos, 5 all messages (the red point)
    on("user/read/clear") { r -> seen["${r.me().id}|${r.int("type").takeIf { it in 1..5 } ?: throw Fail("参数错误: type")}"] = now(); null }
    on("check/message/similar/user") { r -> mapOf("disable" to r.me().similarOff) }
    on("switch/message/similar/user") { r ->
        r.me().similarOff = r.int("disable").takeIf { it in 0..1 } ?: throw Fail("参数错误: disable")
        null
    }

    // record fails unless each named param is present, then keeps the rest of the params without
    // the common ones.
    on("feedback/question") { r -> record("question", r, "content"); null }
    on("feedback/report") { r -> record("report", r, "object_id", "type"); null }
    on("feedback/share") { r ->
        val id = r.need("object_id")
        // When r.flag() is true the id is a video, which must be visible to the caller; otherwise
        // it must be a user. Either way the share counter goes up by one.
        if (r.flag()) visibleVideo(id, r.user).shares++ else userOr(id).shares++
        null
    }
}

/** Message kinds in user/read/clear type order (1..3). */
val KINDS = listOf("like", "comment", "fans")
