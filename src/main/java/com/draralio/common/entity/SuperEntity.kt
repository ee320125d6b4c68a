package com.draralio.common.entity

import java.io.Serializable

/**
 * desc ：底层数据实体基类
 */

open class SuperEntity : Serializable
