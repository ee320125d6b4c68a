/*
 * Holds the title and description text shown by one list row.
 */
package com.draralio.ace.setting.personalInfo

data class PersonalInfoItem(
    val title: String,
    val description: String
)
