/*
 * Response wrapper whose nullable data carries a single user.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.UserEntity

class UserInfoEntity : BaseEntity(){
    var data: UserEntity? = null
}
