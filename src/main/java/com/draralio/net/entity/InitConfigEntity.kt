/*
 * Response envelope wrapping an InitConfig, which starts as an empty instance until
 * deserialization fills it.
 */
package com.draralio.net.entity

import com.draralio.common.entity.BaseEntity
import com.draralio.common.entity.InitConfig

/**
 * 获取初始化配置
 *
 */

class InitConfigEntity : BaseEntity() {
    var data: InitConfig = InitConfig()

}
