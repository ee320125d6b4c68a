/*
 * Drives the player's comment panel through the app rule against the stub server, and checks both
 * the panel rows and the server's recorded state after each action. The helpers walk only the
 * RecyclerView's attached children to find CommentViewHolder rows by comment ID, so comments
 * scrolled off screen are invisible to them. Each test logs in, opens v1, taps its comment area,
 * and waits for the panel view and its first rows before acting.
 */
package com.draralio.ace.comment

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.draralio.ace.AppRule
import com.draralio.ace.R
import com.draralio.ace.await
import com.draralio.ace.pass
import com.draralio.ace.videoList.openVideo
import com.draralio.ace.videoList.row
import com.draralio.ace.videoList.tap
import com.draralio.net.entity.CommentEntity
import com.draralio.stubserver.Comment
import com.draralio.stubserver.StubServer
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Job 3: the comment panel over the player, on 小林's dance video (阿杰's comment cm1, with 小林's reply). */
@RunWith(RobolectricTestRunner::class)
class CommentPanelTest {
    @get:Rule val app = AppRule()
    private val state get() = StubServer.state

    /**
     * Only child views laid out right now are inspected, and mapNotNull drops holders of any other
     * type.
     */
    private fun CommentFragment.rows() = (0 until recycleView.childCount).mapNotNull { recycleView.getChildViewHolder(recycleView.getChildAt(it)) as? CommentViewHolder }
    /**
     * first throws when no attached row carries the ID, which fails the test instead of returning
     * null.
     */
    private fun CommentFragment.row(id: String) = rows().first { (it.data as CommentEntity).commentID == id }
    private fun CommentViewHolder.find(id: Int) = itemView.findViewById<View>(id)!!
    /**
     * Counts the reply views currently inflated under the comment, not the number of replies the
     * server holds.
     */
    private fun CommentViewHolder.replies() = (find(R.id.comment_item_reply_comment_container) as ViewGroup).childCount
    private fun CommentFragment.send(text: String) {
        commentEdit.setText(text)
        sendImage.performClick()
        // Gives the post request 100 ms; callers that need its result still wait with await.
        pass(100)
    }

    @Test
    fun listsLikesAndPostsComments() {
        app.consent()
        app.login()
        val player = app.openVideo("v1")
        player.tap(R.id.videoItem_comment_container)
        val panel = player.presenter.comment
        await { panel.view != null && panel.rows().isNotEmpty() }
        assertEquals(1, panel.row("cm1").replies())

        panel.row("cm1").find(R.id.comment_item_like).performClick()
        // The like is checked on both sides: u2's entry in the server's like set and the row's
        // counter reading 1.
        await { state.commentLike.has("u2", "cm1") && (panel.row("cm1").find(R.id.comment_item_like_number) as TextView).text.toString() == "1" }

        val before = state.comments.size
        panel.send("   ")
        // A blank message must not reach the server, so the stored comment count is unchanged.
        assertEquals(before, state.comments.size)
        panel.send("加油")
        await { panel.rows().firstOrNull()?.let { (it.data as CommentEntity).content } == "加油" }
        // An empty parentId marks a top-level comment, not a reply.
        assertEquals("", state.comments.last().parentId)
        val mine = (panel.rows().first().data as CommentEntity).commentID
        panel.row(mine).find(R.id.comment_item_like).performClick()
        // Liking one's own comment is refused with this toast.
        assertEquals("不能给自己的评论点赞", ShadowToast.getTextOfLatestToast())

        // the row's comment strip pins the tapped comment at the top of the panel
        player.onBackPressed()
        player.row!!.jumpToComment(CommentEntity().apply { commentID = "cm1"; content = "跳得真好" })
        // Only the first two IDs are compared, so older comments below them may come in any order.
        await { panel.rows().map { (it.data as CommentEntity).commentID }.take(2) == listOf("cm1", mine) }
    }

    /** A tapped comment makes the next send a reply under it; more than three replies fold behind "more". */
    @Test
    fun repliesGoUnderTheTappedCommentAndFold() {
        app.consent()
        app.login()
        // Three seeded replies to cm1 with distinct, increasing created values; with the existing
        // reply that makes four, and the row shows three until more is tapped.
        repeat(3) { state.comments.add(Comment("r$it", "v1", "u4", "回复$it", parentId = "cm1", created = 1700012001L + it)) }
        val player = app.openVideo("v1")
        player.tap(R.id.videoItem_comment_container)
        val panel = player.presenter.comment
        await { panel.view != null && panel.rows().isNotEmpty() }
        val cm1 = panel.row("cm1")
        assertEquals(3, cm1.replies())
        cm1.find(R.id.comment_item_reply_more).performClick()
        await { cm1.replies() == 4 }
        cm1.find(R.id.comment_item_reply_close).performClick()
        await { cm1.replies() == 3 }

        cm1.itemView.performClick()
        // Tapping the comment's row turns the next send into a reply; the pass lets the hint
        // change before it is read.
        pass(600)
        assertEquals("回复 阿杰", panel.commentEdit.hint.toString())
        panel.send("谢谢大家")
        // The reply is stored under cm1, and the row then shows four replies, one more than the
        // folded three.
        await { state.comments.last().let { it.content == "谢谢大家" && it.parentId == "cm1" } && cm1.replies() == 4 }
    }
}
