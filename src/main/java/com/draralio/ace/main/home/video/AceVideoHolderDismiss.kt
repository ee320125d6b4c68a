/*
 * Closes the given video holder through its dismiss method.
 */
package com.draralio.ace.main.home.video

fun dismissHolder(holder: AceVideoHolder) = holder.dismiss()
