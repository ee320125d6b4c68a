// Stands in for the app's API server, which can't be had here: music lists, music search, genres and
// recommended songs.
package com.draralio.stubserver

fun State.musicApi() {
    on("feed/audio/hotest") { r -> audioPage(r, audios.filter { !it.origin }.sortedByDescending { numUser(it) }) }
    on("audio/search") { r ->
        val title = r.need("title")
        audioPage(r, audios.filter { it.title.contains(title, true) || singer(it).contains(title, true) })
    }
    on("audio/info") { r -> audioJson(audioOr(r.need("audio_id")), r.user) }
    on("audio/upload") { r -> record("audio", r, "title", "link"); null }
    on("genre/genrelist") { _ -> list(genres.map { mapOf("genre_id" to it.id, "genre_name" to it.name, "icon" to listOf(url(it.icon))) }, 1) }
    on("genre/audiolist") { r ->
        val g = genres.find { it.id == r.need("genre_id") } ?: throw Fail("分类不存在")
        audioPage(r, audios.filter { g.id in it.genreIds })
    }
}

fun State.audioPage(r: Req, all: List<Audio>, cursor: String = "last_audio_id"): Any {
    val (page, last) = after(all, r.opt(cursor, "0"), { it.id })
    return list(page.map { audioJson(it, r.user) }, last)
}

/** Keeps what a user sent (feedback, an abuse report, a recommended song), less the common params. */
fun State.record(kind: String, r: Req, vararg needed: String) {
    needed.forEach { r.need(it) }
    inbox.add(mapOf("kind" to kind, "user_id" to (r.user?.id ?: "")) + r.p.filterKeys { it !in COMMON })
}
