/*
 * A comment with its own fields plus a reply list, empty by default.
 */
package com.draralio.net.entity

import java.util.LinkedList

/**
 * 评论回复的entity
 */
class CommentEntity : CommentItemEntity() {


    var reply: LinkedList<CommentItemEntity> = LinkedList()
}
