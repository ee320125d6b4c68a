/*
 * Serializable value pairing a title with two arrays of resource ids, one for avatar images and
 * one for background colours. Because Kotlin arrays compare by identity, equals and hashCode are
 * overridden so that two beans with the same array contents count as equal.
 */
package com.draralio.ace.setting.selectAvatar

import java.io.Serializable

data class AvatarBean(val title: String,
                      val avatar: Array<Int>,
                      val background: Array<Int>) : Serializable {
    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (javaClass != other?.javaClass) return false

        other as AvatarBean

        if (title != other.title) return false
        if (!avatar.contentEquals(other.avatar)) return false
        if (!background.contentEquals(other.background)) return false

        return true
    }

    /**
     * Folds the content hashes together with the usual multiplier 31, so beans that are equal
     * under equals also hash alike.
     */
    override fun hashCode(): Int {
        var result = title.hashCode()
        result = 31 * result + avatar.contentHashCode()
        result = 31 * result + background.contentHashCode()
        return result
    }
}
