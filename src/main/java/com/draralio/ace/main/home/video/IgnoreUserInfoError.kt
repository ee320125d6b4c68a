/*
 * A (String) -> Unit error handler whose body ignores the message.
 */
package com.draralio.ace.main.home.video

object IgnoreUserInfoError : (String) -> Unit {
    override fun invoke(error: String) {

    }
}
