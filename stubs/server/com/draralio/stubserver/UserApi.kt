// Stands in for the app's API server, which can't be had here: login (phone code, third party) and
// tokens, profiles and accounts, follows, blocks and fans, a user's video lists, video likes, music
// collections, badges, lab votes.
package com.draralio.stubserver

import java.util.Base64

fun State.userApi() {
    on("user/phone/verifycode") { r ->
        val phone = r.need("phone")
        if (!phone.matches(Regex("1\\d{10}"))) throw Fail("手机号格式错误")
        codes[phone] = (1000..9999).random().toString()
        // stands in for the SMS gateway: the code is printed (and readable from state.codes)
        println("stub server: verify code for $phone is ${codes[phone]}")
        null
    }
    on("user/phone/login/v1") { r ->
        val phone = r.need("phone")
        if (codes[phone] != r.need("code")) throw Fail("验证码错误")
        codes.remove(phone)
        login(users.find { it.phone == phone } ?: newUser("用户" + phone.takeLast(4)).also { it.phone = phone })
    }
    on("user/third/login/v1") { r ->
        val key = r.need("platform") + ":" + r.need("unionid")
        login(users.find { key in it.third } ?: newUser("用户" + key.hashCode().toString().takeLast(4)).also { it.third.add(key) })
    }
    on("user/info/v1") { r -> userJson(userOr(r.need("user_id")), r.user) }
    on("user/status") { r ->
        val u = userOr(r.need("user_id"))
        val own = videos.filter { it.userId == u.id && !it.deleted }
        mapOf("audit_video_num" to own.count { it.reviewUntil > now() }, "fan_num" to follow.to(u.id).size,
                "follow_num" to follow.of(u.id).size,
                "like_num" to like.of(u.id).count { id -> video(id)?.let { visible(it, null) } == true },
                "video_like_num" to own.sumOf { likes(it) }, "video_num" to own.count { visible(it, null) })
    }
    on("user/info/change") { r ->
        val me = r.me()
        r.p["nickname"]?.let { if (it.isBlank()) throw Fail("昵称不能为空") else me.nickname = it }
        r.p["alias"]?.takeIf { it.isNotEmpty() && it != me.alias }?.let { alias ->
            if (me.aliasChanged) throw Fail("高手号只能修改一次")
            if (users.any { it.alias == alias }) throw Fail("高手号已被占用")
            me.alias = alias
            me.aliasChanged = true
        }
        r.p["gender"]?.let { me.gender = it.toIntOrNull()?.takeIf { g -> g in 0..2 } ?: throw Fail("参数错误: gender") }
        r.p["birthday"]?.let { me.birthday = it }
        r.p["signature"]?.let { me.signature = it }
        r.files["avatar"]?.let { me.avatar = save("avatar/${newId(me.id + "-")}.${it.name.substringAfterLast('.', "png")}", it.bytes) }
        userJson(me, me, r.token)
    }
    on("user/passwd/change") { r ->
        val me = r.me()
        fun passwd(k: String) = if (r.opt("encode") == "1")
            Base64.getEncoder().encodeToString(Base64.getMimeDecoder().decode(r.need(k))) else encPasswd(r.need(k))
        if (me.passwd.isNotEmpty() && me.passwd != passwd("oldpasswd")) throw Fail("原密码错误")
        me.passwd = passwd("newpasswd")
        null
    }
    on("user/del") { r ->
        val me = r.me()
        if (r.need("user_id") != me.id) throw Fail("只能注销自己的账号")
        users.remove(me)
        tokens.values.removeAll { it == me.id }
        videos.filter { it.userId == me.id }.forEach { it.deleted = true }
        listOf(follow, block).forEach { it.drop(me.id) }
        null
    }

    on("user/other/like") { r ->
        val me = r.me()
        val u = userOr(r.need("object_id"))
        if (u.id == me.id) throw Fail("不能关注自己")
        if (!r.flag()) follow.set(me.id, u.id, false)
        else if (block.has(me.id, u.id) || block.has(u.id, me.id)) throw Fail("已拉黑，无法关注")
        else if (follow.set(me.id, u.id, true)) notify(u.id, "fans", me.id, "关注了你")
        null
    }
    on("user/other/block") { r ->
        val me = r.me()
        val u = userOr(r.need("object_id"))
        if (u.id == me.id) throw Fail("不能拉黑自己")
        val on = r.flag()
        block.set(me.id, u.id, on)
        if (on) listOf(me.id to u.id, u.id to me.id).forEach { follow.set(it.first, it.second, false) }
        null
    }
    on("user/other/likelist") { r -> userList(r, follow.of(userOr(r.need("user_id")).id)) }
    on("user/other/fanlist") { r -> userList(r, follow.to(userOr(r.need("user_id")).id)) }
    on("user/other/blocklist") { r -> userList(r, block.of(r.me().id)) }
    on("user/other/updatelist") { r ->
        val me = r.me()
        val newest = follow.of(me.id).mapNotNull { id ->
            videos.filter { it.userId == id && visible(it, me) }.maxOfOrNull { it.created }?.let { id to it }
        }.sortedByDescending { it.second }.toMap()
        userList(r, newest.keys.toList()) { newest[it] ?: 0 }
    }

    on("user/videolist/v3") { r -> videoPage(r, userVideos(r), "last_video_id") }
    on("user/videolist/prev/v3") { r ->
        val all = userVideos(r)
        val first = r.need("first_video_id")
        val i = if (first == "0") 0 else all.indexOfFirst { it.id == first }.takeIf { it >= 0 } ?: throw Fail("参数错误: $first")
        val from = maxOf(0, i - PAGE)
        list(all.subList(from, i).map { videoJson(it, r.user) }, bit(from == 0))
    }
    on("user/videolist/middle/v3") { r ->
        val all = userVideos(r)
        val i = all.indexOfFirst { it.id == r.need("middle_video_id") }.takeIf { it >= 0 } ?: throw Fail("视频不存在")
        val from = maxOf(0, i - PAGE / 2)
        list(all.subList(from, minOf(all.size, i + PAGE / 2 + 1)).map { videoJson(it, r.user) }, bit(from == 0))
    }
    on("user/video/likelist/v3") { r ->
        val liked = like.of(userOr(r.need("user_id")).id).mapNotNull(::video).filter { visible(it, r.user) }
        videoPage(r, liked, "last_object_id")
    }
    on("user/other/video/updatelist/v3") { r ->
        val followed = follow.of(r.me().id)
        videoPage(r, videos.filter { it.userId in followed && visible(it, r.user) }.reversed().sortedByDescending { it.created }, "last_object_id")
    }
    on("user/video/like") { r ->
        val me = r.me()
        val v = visibleVideo(r.need("object_id"), me)
        if (!r.flag()) like.set(me.id, v.id, false)
        else if (like.set(me.id, v.id, true)) notify(v.userId, "like", me.id, "赞了你的作品", v = v)
        null
    }
    on("user/audio/like") { r -> collect.set(r.me().id, audioOr(r.need("object_id")).id, r.flag()); null }
    on("user/audio/likelist") { r -> audioPage(r, collect.of(userOr(r.need("user_id")).id).mapNotNull(::audio), "last_object_id") }
    on("user/auditlist") { r ->
        val me = r.me()
        mapOf("items" to videos.filter { it.userId == me.id && !it.deleted && it.reviewUntil > now() }.map { it.id })
    }

    on("user/badgelist") { r ->
        val u = userOr(r.need("other_user_id"))
        badges.sortedWith(compareBy({ it.action }, { it.total })).map { badgeJson(it, u) }
    }
    on("user/setbadge") { r ->
        val me = r.me()
        val b = badges.find { it.id == r.need("badge_id") } ?: throw Fail("徽章不存在")
        if (count("act|${me.id}|${b.action}") < b.total) throw Fail("徽章未解锁")
        // the app's type: 0 wears the badge, 1 takes it off (BadgeOKDialog.setBadge)
        me.badge = if (r.flag()) "" else b.id
        null
    }
    on("user/badgenew") { r ->
        val me = r.me()
        badges.filter { count("act|${me.id}|${it.action}") >= it.total && announced.set(me.id, it.id, true) }.map { badgeJson(it, me) }
    }
    on("user/actionreport") { r ->
        val me = r.me()
        // 1 view, 2 follow (object: a user), 3 comment, 4 share, 5 like (object: a video); the object's
        // owner counts the matching "be_" action (6..9)
        val action = r.int("action").takeIf { it in 1..5 } ?: throw Fail("参数错误: action")
        val obj = r.need("object_id")
        inc("act|${me.id}|$action")
        val owner = if (action == 2) user(obj)?.id else video(obj)?.userId
        if (action > 1 && owner != null && owner != me.id) inc("act|$owner|${action + 4}")
        null
    }

    on("user/challenge/option") { r ->
        val me = r.me()
        val c = challengeOr(r.need("challenge_id"))
        val option = r.int("option")
        if (counts.containsKey("vote|${c.id}|${me.id}")) throw Fail("已经选择过了")
        counts["vote|${c.id}|${me.id}"] = option
        null
    }
    on("user/challenge/check") { r -> mapOf("option" to count("vote|${challengeOr(r.need("challenge_id")).id}|${r.me().id}")) }
}

fun State.userList(r: Req, ids: List<String>, time: (String) -> Long = { 0 }): Any {
    val (page, last) = after(ids.mapNotNull(::user), r.opt("last_object_id", "0"), { it.id })
    return list(page.map { userJson(it, r.user).apply { put("last_time", time(it.id)) } }, last)
}

fun State.userVideos(r: Req): List<Video> {
    val u = userOr(r.need("user_id"))
    return videos.filter { it.userId == u.id && visible(it, r.user) }.reversed().sortedByDescending { it.created }
}

fun State.videoPage(r: Req, all: List<Video>, cursor: String): Any {
    val (page, last) = after(all, r.opt(cursor, "0"), { it.id })
    return list(page.map { videoJson(it, r.user) }, last)
}

fun State.badgeJson(b: Badge, u: User): Map<String, Any?> {
    val current = count("act|${u.id}|${b.action}")
    return linkedMapOf("id" to b.id, "name" to b.name, "icon" to url(b.icon), "action" to b.action,
            "rarity" to users.count { count("act|${it.id}|${b.action}") >= b.total } * 100 / maxOf(1, users.size),
            "status" to bit(current >= b.total), "is_used" to bit(u.badge == b.id),
            "current" to minOf(current, b.total), "total" to b.total)
}
