/*
 * Models a response holding one user; data stays null when the JSON omits it.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.UserEntity

class SimilarUserEntity : BaseEntity() {

    var data: Data? = null

    data class Data(var user: UserEntity = UserEntity())
}
