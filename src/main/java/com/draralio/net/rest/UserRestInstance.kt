/*
 * Each call builds and returns a new UserRest, so no instance is cached between calls.
 */
package com.draralio.net.rest

object UserRestInstance : () -> UserRest {

    override fun invoke(): UserRest = UserRest()
}
