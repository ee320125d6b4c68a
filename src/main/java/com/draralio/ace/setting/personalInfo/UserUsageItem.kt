/*
 * Holds four text fields and a mutable isExpanded flag, which is false when omitted.
 */
package com.draralio.ace.setting.personalInfo

data class UserUsageItem(val title: String,
                         val purpose: String,
                         val scenario: String,
                         val collection: String,
                         var isExpanded: Boolean = false ) {
}
