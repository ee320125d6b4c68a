/*
 * Models a response carrying temporary object-storage upload credentials: the bucket, endpoint,
 * key pair, expiration and security token. It also carries the target object keys for a file and
 * its static and dynamic covers, each mapped by Gson from a snake_case JSON key.
 */
package com.draralio.net.entity

import com.google.gson.annotations.SerializedName
import com.draralio.common.entity.BaseEntity

class OssTokenEntity : BaseEntity() {

    /**
     * Stays null when the JSON has no data object, so callers must check it before reading the
     * credentials.
     */
    var data: Data? = null

    class Data {

        var bucket: String = ""

        var endpoint: String = ""

        @SerializedName("access_key_id")
        var accessKeyID: String = ""

        @SerializedName("access_key_secret")
        var assessKeySecret: String = ""

        var expiration: String = ""

        @SerializedName("security_token")
        var securityToken: String = ""

        @SerializedName("object_key")
        var objectKey: String = ""

        @SerializedName("cover_object_key")
        var coverObjectKey: String = ""

        @SerializedName("dynamic_cover_object_key")
        var dynamicCoverObjectKey: String = ""
    }
}
