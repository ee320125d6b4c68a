/*
 * Response wrapper whose data carries one CommentEntity, or null when absent.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity

class CommentBackEntity : BaseEntity() {

    var data: CommentEntity? = null
}
