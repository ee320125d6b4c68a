/*
 * Holds one device attribute entry's texts plus a mutable expanded flag.
 */
package com.draralio.ace.setting.personalInfo

data class DeviceAttributeItem(
    val title: String,
    val purpose: String,
    val scenario: String,
    val collection: String,
    var isExpanded: Boolean = false
)
