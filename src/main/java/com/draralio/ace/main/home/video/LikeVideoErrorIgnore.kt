/*
 * Error handler for like requests that discards the message.
 */
package com.draralio.ace.main.home.video

internal object LikeVideoErrorIgnore : (String) -> Unit {
    override fun invoke(error: String) {
        // 点赞失败时不做处理
    }
}
