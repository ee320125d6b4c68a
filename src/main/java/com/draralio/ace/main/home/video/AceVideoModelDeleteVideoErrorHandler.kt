/*
 * A stateless (String) -> Unit that takes an error message and does nothing with it.
 */
package com.draralio.ace.main.home.video

internal object AceVideoModelDeleteVideoErrorHandler : (String) -> Unit {
    override fun invoke(error: String) {
    }
}
