// Stands in for the app's API server, which can't be had here: tags and liked tags, challenges
// (create, search, samples, video lists), search (videos, users, hot and suggested words), top
// creators, banners, places (POI search and detail, videos, reviews link), record stories, start config.
package com.draralio.stubserver

import kotlin.math.asin
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

fun State.discoverApi() {
    // The config is deep-copied so that setting splash_img to its absolute URL never changes the
    // stored config, and splash() keeps reading the relative name on later calls.
    on("config/init") { _ -> config.deepCopy().apply { addProperty("splash_img", url(splash())) } }

    // Tags are ranked by how many videos carry them. The count uses a null viewer, so one user's
    // blocks never change the ranking, while r.user still decides the tags_like flags.
    on("tag/hotest/list") { r -> tagsJson(tags.sortedByDescending { t -> videos.count { t.id in it.tagIds && visible(it, null) } }, r.user) }
    // The liked tags of user_id are returned newest first, the order Rel.of gives. Ids whose tag
    // is gone are dropped, and tags_like is worked out for that user rather than for the caller.
    on("tag/like/list") { r -> userOr(r.need("user_id")).let { u -> tagsJson(tagLike.of(u.id).mapNotNull { id -> tags.find { it.id == id } }, u) } }
    // There is one entry per category, in the order each category first appears among tags, since
    // groupBy keeps encounter order.
    on("tag/all/list") { r -> mapOf("items" to tags.groupBy { it.category }.map { (name, ts) -> tagsJson(ts, r.user) + ("category_name" to name) }) }
    on("tag/like") { r ->
        val me = r.me()
        // Ids are split on commas and blanks are dropped. An unknown id throws while the list is
        // being built, so both lists are checked in full before any like changes.
        fun ids(k: String) = r.opt(k).split(',').map { it.trim() }.filter { it.isNotEmpty() }
                .onEach { id -> if (tags.none { it.id == id }) throw Fail("标签不存在: $id") }
        val likes = ids("likes")
        ids("unlikes").forEach { tagLike.set(me.id, it, false) }
        // Likes are applied after unlikes, so an id named in both ends up liked. Liking an id
        // again stores the current time, which moves it to the front of tag/like/list.
        likes.forEach { tagLike.set(me.id, it, true) }
        null
    }
    on("tag/videolist/all") { r ->
        val t = tags.find { it.name == r.need("tag_title") } ?: throw Fail("标签不存在")
        pageOfVideos(r, ordered(videos.filter { t.id in it.tagIds && visible(it, r.user) }, r.opt("order")))
    }

    on("challenge/search") { r ->
        val title = r.opt("title").trim()
        val type = r.int("type")
        val found = challenges.filter { it.type == type && it.title.contains(title, true) }
        // Order "3" gives the stored list reversed, so the last added comes first; any other order
        // sorts by distinct authors. Pages hold 20 unless sz is sent.
        val (page, last) = byPage(if (r.opt("order") == "3") found.reversed() else found.sortedByDescending { userNum(it) }, r, 20)
        Top("page" to r.int("pg"), "data" to list(page.map { challengeJson(it) }, last))
    }
    // The ten challenges with the most distinct authors, with last_pg fixed at 1.
    on("challenge/hotest/list") { _ -> list(challenges.sortedByDescending { userNum(it) }.take(10).map { challengeJson(it) }, 1) }
    on("challenge/create") { r ->
        val me = r.me()
        val title = r.need("title").trim()
        // Only types 0 and 1 are accepted; anything else, or a missing number, fails.
        val type = r.int("type").takeIf { it in 0..1 } ?: throw Fail("参数错误: type")
        // The title must match exactly and with the same case, after trimming. A match creates
        // nothing and sends the existing id in both fields with status false.
        val same = challenges.find { it.title == title }
        if (same != null) mapOf("status" to false, "challenge_id" to same.id, "new_challenge_id" to same.id)
        else Challenge(newId("ch"), title, r.opt("desc"), type, me.id, created = now()).let {
            challenges.add(it)
            mapOf("status" to true, "challenge_id" to "", "new_challenge_id" to it.id)
        }
    }
    on("challenge/samples") { r ->
        val c = challengeOr(r.need("challenge_id"))
        // Keys are "vote|challenge|user". The trailing '|' keeps "ch1" from picking up the votes
        // of "ch10". A value of 1 counts as correct and any other value as incorrect.
        val votes = counts.filterKeys { it.startsWith("vote|${c.id}|") }.values
        // Sample ids whose video is missing or hidden from this viewer are dropped without error.
        val samples = c.samples.mapNotNull(::video).filter { visible(it, r.user) }
        linkedMapOf("challenge_id" to c.id, "title" to c.title, "desc" to c.desc, "type" to c.type,
                "create_time" to c.created, "cover" to url(c.cover.ifEmpty { samples.firstOrNull()?.cover ?: "" }),
                "user" to user(c.userId)?.let { userJson(it, r.user) }, "like_num" to challengeJson(c)["like_num"],
                "user_num" to userNum(c), "correct_num" to votes.count { it == 1 }, "incorrect_num" to votes.count { it != 1 },
                "samples" to samples.map { videoJson(it, r.user) },
                "answer" to video(c.answer)?.takeIf { visible(it, r.user) }?.let { videoJson(it, r.user) },
                "share_info" to share(c.title, c.desc, "challenge/${c.id}"))
    }
    on("challenge/videolist/v2") { r ->
        val c = challengeOr(r.need("challenge_id"))
        pageOfVideos(r, ordered(videos.filter { it.challengeId == c.id && visible(it, r.user) }, r.opt("order")))
    }

    on("search/video") { r ->
        val word = searched(r)
        // The video is checked by visible() first, which requires its owner to exist. Because &&
        // stops at the first false, the !! lookup only runs for owned videos. Titles are compared
        // in plain form, so "@[u1:Ann]" matches "Ann" but not "u1".
        val found = videos.filter { v ->
            visible(v, r.user) && (plain(v.title).contains(word, true) || user(v.userId)!!.nickname.contains(word, true) ||
                    v.tagIds.any { id -> tags.find { it.id == id }?.name?.contains(word, true) == true })
        }
        // Search pages hold 16 videos unless sz is sent; total below counts every match, not just
        // this page.
        val (page, last) = byPage(ordered(found, r.opt("order")), r, 16)
        list(page.map { videoJson(it, r.user) }, last, "total" to found.size, "hintwords" to listOf(word))
    }
    on("search/user") { r ->
        val word = searched(r)
        // Users match on nickname or alias and are ranked by follower count. Blocks are not
        // applied here.
        val found = users.filter { it.nickname.contains(word, true) || it.alias.contains(word, true) }
                .sortedByDescending { follow.to(it.id).size }
        val (page, last) = byPage(found, r)
        list(page.map { userJson(it, r.user) }, last, "total" to found.size, "page" to r.int("pg"), "hintwords" to listOf(word))
    }
    // The ten words counted most often by searched(), which counts only first pages.
    on("search/hotest/words") { _ -> mapOf("items" to hotWords.entries.sortedByDescending { it.value }.take(10).map { it.key }) }
    on("search/suggest/words") { r ->
        val text = r.need("text")
        // Candidates come in a fixed order: plain video titles, nicknames, challenge titles, then
        // tag names. Because distinct and take(10) keep that order, earlier sources fill the ten
        // slots first.
        val words = videos.filter { visible(it, null) }.map { plain(it.title) } + users.map { it.nickname } +
                challenges.map { it.title } + tags.map { it.name }
        mapOf("items" to words.filter { it.contains(text, true) }.distinct().take(10))
    }
    on("feed/cp/hotest") { r ->
        list(users.filter { !it.official && it.id != r.user?.id }.sortedByDescending { follow.to(it.id).size }
                .take(20).map { userJson(it, r.user) }, 1)
    }
    on("finder/banner/main") { _ -> mapOf("items" to banners.map { mapOf("cover" to url(it.cover), "link" to it.link, "size" to it.size) }) }

    on("poi/search") { r ->
        val keywords = r.opt("keywords").trim()
        val city = r.opt("city").trim()
        // a type code names its category: "050000" all of 05, "050100" all of 0501
        val type = r.opt("types").trim().removeSuffix("0000").removeSuffix("00")
        // A missing or unparsable lat or lng gives a distance of -1 for every place.
        val lat = r.p["lat"]?.toDoubleOrNull()
        val lng = r.p["lng"]?.toDoubleOrNull()
        // A radius of 0 or less turns the distance filter off; text that is not a number fails.
        val radius = r.opt("radius", "0").toIntOrNull() ?: throw Fail("参数错误: radius")
        val page = r.opt("page", "1").toIntOrNull()?.takeIf { it >= 1 } ?: throw Fail("参数错误: page")
        val size = r.opt("pageSize", "20").toIntOrNull()?.takeIf { it >= 1 } ?: throw Fail("参数错误: pageSize")
        // City names match when either one contains the other, or when either is empty. With a
        // radius set but no position, d is -1, so nothing is found. Without a position, all
        // distances tie and the stable sort keeps seed order.
        val found = places.map { it to if (lat != null && lng != null) meters(lat, lng, it.lat, it.lng) else -1 }.filter { (p, d) ->
            (keywords.isEmpty() || p.title.contains(keywords, true) || p.address.contains(keywords, true)) &&
                    p.categoryId.startsWith(type) &&
                    (city.isEmpty() || p.city.isEmpty() || city.contains(p.city) || p.city.contains(city)) &&
                    (radius <= 0 || d in 0..radius)
        }.sortedBy { it.second }
        // With 45 found and a pageSize of 20, page 3 gives 60 >= 45, so last_pg is 1 and the page
        // holds 5 places.
        list(found.drop((page - 1) * size).take(size).map { placeJson(it.first) }, bit(page * size >= found.size),
                "total" to found.size, "page" to page)
    }
    on("poi/detail") { r -> placeJson(places.find { it.id == r.need("id") } ?: throw Fail("地点不存在")) }
    on("poi/videolist") { r ->
        val id = r.need("region_id")
        pageOfVideos(r, ordered(videos.filter { it.regionId == id && visible(it, r.user) }, r.opt("order")))
    }
    on("poi/dianping") { r -> mapOf("link" to (places.find { it.id == r.need("region_id") } ?: throw Fail("地点不存在")).dianping) }

    on("video/storylist") { r ->
        val pg = r.int("pg").takeIf { it >= 1 } ?: throw Fail("参数错误: pg")
        Top("pg" to pg, "data" to stories.drop((pg - 1) * PAGE).take(PAGE).map {
            mapOf("story_id" to it.id, "name" to it.name, "cover" to url(it.cover), "video_origin" to url(it.videoOrigin),
                    "video_subtitle" to url(it.videoSubtitle), "subtitle" to url(it.subtitle))
        })
    }
}

/**
 * The two lists run in parallel, so tags_like[i] belongs to tags[i]. A null viewer gives 0 for
 * every tag.
 */
fun State.tagsJson(ts: List<Tag>, viewer: User?) = mapOf("tags" to ts.map { mapOf("tag_id" to it.id, "tag_name" to it.name) },
        "tags_like" to ts.map { bit(viewer != null && tagLike.has(viewer.id, it.id)) })

/** A place as the POI-search stand-in (stubs/amap-search) reads it. */
fun placeJson(p: Place) = linkedMapOf("id" to p.id, "title" to p.title, "address" to p.address, "city" to p.city,
        "lat" to p.lat, "lng" to p.lng, "tel" to p.tel, "typeCode" to p.categoryId)

/**
 * Counts the distinct authors of a challenge's videos. The viewer is null, so blocks never change
 * the count.
 */
fun State.userNum(c: Challenge) = videos.filter { it.challengeId == c.id && visible(it, null) }.map { it.userId }.distinct().size

/**
 * like_num sums the likes of the challenge's visible videos. create_time is a string here, while
 * challenge/samples sends it as a number.
 */
fun State.challengeJson(c: Challenge) = linkedMapOf("challenge_id" to c.id, "type" to c.type, "title" to c.title,
        "desc" to c.desc, "like_num" to videos.filter { it.challengeId == c.id && visible(it, null) }.sumOf { likes(it) },
        "user_num" to userNum(c), "create_time" to c.created.toString())

/** The search word, counted for search/hotest/words on a search's first page. */
fun State.searched(r: Req): String {
    val word = r.need("title").trim()
    // Only page 1 counts, so paging through results does not inflate the word's count.
    if (r.int("pg") == 1) hotWords[word] = (hotWords[word] ?: 0) + 1
    return word
}

fun meters(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Int {
    val rad = Math.PI / 180
    val a = sin((lat2 - lat1) * rad / 2).let { it * it } + cos(lat1 * rad) * cos(lat2 * rad) * sin((lng2 - lng1) * rad / 2).let { it * it }
    // The haversine distance on a sphere of radius 6371000 m, cut to whole metres. From (0,0) to
    // (0,1) it gives 6371000·π/180 ≈ 111194.9, which becomes 111194.
    return (2 * 6371000 * asin(sqrt(a))).toInt()
}
