/*
 * Defines nine badge actions, each holding a string key, a numeric id from 1 to 9 and a text.
 */
package com.draralio.ace.main.mine

enum class BadgeAction(var action: String, var id: Int, var text: String) {
    VIEW("view", 1, "观看"),
    FOLLOW("follow", 2, "关注"),
    COMM("comm", 3,"评论"),
    SHARE("share", 4,"分享"),
    LIKE("like",5,"点赞"),
    /**
     * The BE_ entries mirror FOLLOW through LIKE in the same order, with ids 6 to 9.
     */
    BE_FOLLOW("be_follow",6,"被关注"),
    BE_COMM("be_comm",7,"被评论"),
    BE_SHARE("be_share",8,"被分享"),
    BE_LIKE("be_like",9,"被点赞")
}
