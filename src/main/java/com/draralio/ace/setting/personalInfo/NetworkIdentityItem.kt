/*
 * Holds one network identity entry's texts plus a mutable expanded flag.
 */
package com.draralio.ace.setting.personalInfo

data class NetworkIdentityItem(
    val title: String,
    val purpose: String,
    val scenario: String,
    val collection: String,
    var isExpanded: Boolean = false
)
