/*
 * Mutable holder of three strings and a selection flag, all with defaults.
 */
package com.draralio.ace.buildVideo

class MagicInfo(var nickName: String = "", var fxName: String = "", var isSelect: Boolean = false, var cover: String = "") {
}
