/*
 * Gson target for an Alibaba push extra map's notification id and link.
 */
package com.draralio.push

class AliEntity() {
    var _ALIYUN_NOTIFICATION_ID_: String = ""
    var link: String = ""
}
