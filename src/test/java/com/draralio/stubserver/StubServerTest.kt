/*
 * Runs the app's Rest classes end to end against the local StubServer, with AppRule providing the
 * app and logging users in by phone number. answer turns each callback-style call into a returned
 * value, so each step reads like a synchronous call. Later steps reuse ids returned by earlier
 * ones. StubServer.state exposes the server's tokens and sent codes, which tests read directly.
 */
package com.draralio.stubserver

import com.draralio.ace.AppRule
import com.draralio.ace.answer
import com.draralio.net.PathNet
import com.draralio.net.entity.CommentBackEntity
import com.draralio.net.entity.CommentListEntity
import com.draralio.net.entity.MessageCountEntity
import com.draralio.net.entity.MessageListEntity
import com.draralio.net.entity.OssTokenEntity
import com.draralio.net.entity.ReleaseVideoEntity
import com.draralio.net.entity.UserInfoEntity
import com.draralio.net.entity.VideoListEntity
import com.draralio.net.fileUpload.FileUploadState
import com.draralio.net.fileUpload.uploadFile
import com.draralio.net.rest.CommentRest
import com.draralio.net.rest.MessageRest
import com.draralio.net.rest.UploadRest
import com.draralio.net.rest.UserRest
import java.io.File
import java.net.URL
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The local API server through the app's own Rest classes, one group of endpoints per test. */
@RunWith(RobolectricTestRunner::class)
class StubServerTest {

    @get:Rule val rule = AppRule()

    @Test
    fun phoneLoginThenProfile() {
        // login returns the user whose userID and yltoken are checked at the end.
        val user = rule.login("13900000001")
        val avatar = File(rule.app.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3)) }
        // Sends a 3-byte avatar with the new nickname. The answer is ignored, and the profile read
        // below checks that both were stored.
        answer<UserInfoEntity> { UserRest.instance.updateUserInfo(avatar, mutableMapOf("nickname" to "新名字"), it) }

        val info = answer<UserInfoEntity> { UserRest.instance.getUserInfo(mutableMapOf("user_id" to user.userID), it) }.data!!
        assertEquals("新名字", info.nickName)
        // Fetching the avatar URL from the stub and getting the same three bytes shows the upload
        // was stored unchanged.
        assertArrayEquals(byteArrayOf(1, 2, 3), URL(info.avatar).readBytes())
        // The server's token table must map the login's yltoken to this user.
        assertEquals(user.userID, StubServer.state.tokens[user.yltoken])
    }

    @Test
    fun publishThroughUploadThenWorksList() {
        val user = rule.login("13800000002")
        val token = answer<OssTokenEntity> { UploadRest.instance.getOssToken(mapOf("filename" to "/sdcard/ace/out.mp4"), it) }.data!!
        // The token's endpoint is the stub's base URL without its trailing slash, so the uploads
        // below go to the local server.
        assertEquals(StubServer.baseUrl.removeSuffix("/"), token.endpoint)
        // Each of the three keys (video, cover, dynamic cover) gets a file named after its last
        // path segment. The file holds the key's own text, so the three contents differ.
        val files = listOf(token.objectKey, token.coverObjectKey, token.dynamicCoverObjectKey).map { key ->
            val file = File(rule.app.cacheDir, key.substringAfterLast('/')).apply { writeText(key) }
            // uploadFile reports state repeatedly. Only the first state that is not UPLOADING
            // completes answer, and it must be SUCCESS.
            assertEquals(FileUploadState.SUCCESS, answer<FileUploadState> { done ->
                rule.app.uploadFile(token, key, file.path) { state, _ -> if (state != FileUploadState.UPLOADING) done(state) }
            })
            file
        }
        // the params UploadService sends for a draft without tags, challenge or place
        val fileID = answer<ReleaseVideoEntity> {
            UploadRest.instance.releaseVideo(mapOf("title" to "新作品", "desc" to "新作品", "video_uri" to token.objectKey,
                    "cover_uri" to token.coverObjectKey, "dynamic_cover_uri" to token.dynamicCoverObjectKey, "category_id" to "0",
                    "audio_id" to "a1", "challenge_id" to "", "tag_ids" to "0", "region" to "", "region_id" to "",
                    "region_category_id" to "", "region_title" to "", "lng" to "0.0", "lat" to "0.0"), it)
        }.data!!.fileID

        // The video just released is expected first in the works list, ahead of anything else the
        // user has.
        val works = answer<VideoListEntity> {
            UserRest.instance.getVideoList(PathNet.MY_VIDEO_LIST.value, mutableMapOf("last_video_id" to "0", "user_id" to user.userID), it)
        }.data.items
        assertEquals(fileID, works.first.videoID)
        assertEquals("a1", works.first.audioID)
        // files[1] is the cover, by the order of the key list above, so the listed cover must
        // serve its exact bytes.
        assertArrayEquals(files[1].readBytes(), URL(works.first.cover).readBytes())
    }

    @Test
    fun commentAndReplyThenList() {
        rule.login("13800000003")
        // type "1" with comment_id "0" posts a top-level comment.
        val comment = answer<CommentBackEntity> {
            CommentRest.instance.sendComment(mapOf("video_id" to "v4", "content" to "拍得好", "content_type" to "1",
                    "comment_id" to "0", "type" to "1", "group_id" to "0"), it)
        }.data!!
        // type "2" with the first comment's id posts a reply to it; only completion matters, so
        // the body is read as Any.
        answer<Any> {
            CommentRest.instance.sendComment(mapOf("video_id" to "v4", "content" to "同感", "content_type" to "1",
                    "comment_id" to comment.commentID, "type" to "2", "group_id" to "0"), it)
        }

        val list = answer<CommentListEntity> { CommentRest.instance.getCommentList(mapOf("video_id" to "v4", "last_comment_id" to "0", "pg" to "1"), it) }
        // The count of 3 covers the new comment, its reply and a comment "好美" already on v4, even
        // though only two top-level comments are listed.
        assertEquals(3, list.data.commentNum)
        // The new comment is listed ahead of the one already on v4.
        assertEquals(listOf("拍得好", "好美"), list.data.comments.map { it.content })
        assertEquals("同感", list.data.comments.first.reply.single().content)
    }

    @Test
    fun followThenFansMessageAndUnreadCount() {
        val fan = rule.login("13800000005")
        // The fan follows u3. The checks below hold only if the phone logged in next belongs to
        // u3.
        answer<Any> { UserRest.instance.followUser(mutableMapOf("object_id" to "u3", "type" to "1"), it) }

        rule.login("13800000003")
        // userFansNum is 1 from the single follow above.
        assertEquals(1, answer<MessageCountEntity> { MessageRest.instance.getMessageCount(it) }.data.userFansNum)
        val messages = answer<MessageListEntity> { MessageRest.instance.getMessageList(PathNet.MESSAGE_FOLLOW.value, mapOf("last_message_id" to "0"), it) }
        assertEquals(fan.userID, messages.data.items.single().sender!!.userID)
    }

    @Test
    fun errorAnswersReachTheErrorCallback() {
        answer<Any> { UserRest.instance.getCode(mutableMapOf("phone" to "13800000004"), it) }
        // Picks whichever of "0000" and "1111" is not the code the server actually sent.
        val wrong = if (StubServer.state.codes["13800000004"] == "0000") "1111" else "0000"
        // Passing the lambda as error routes the server's message string into answer instead of a
        // success body.
        assertEquals("验证码错误", answer<String> { UserRest.instance.loginUser(mutableMapOf("phone" to "13800000004", "code" to wrong), error = it) })
        // The missing video_id is reported with its parameter name.
        assertEquals("参数错误: video_id", answer<String> { CommentRest.instance.getCommentList(mapOf("pg" to "1"), error = it) })
    }
}
