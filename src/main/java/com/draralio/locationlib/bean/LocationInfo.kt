package com.draralio.locationlib.bean

import java.io.Serializable

/**
 * city  市(区)
 * district 区
 */
data class LocationInfo(
        val city: String = "", val district: String = "",
        val latitude: Double = 0.0, val longitude: Double = 0.0,
        val title: String = "",
        val regionID: String = "",
        val regionCategoryID: String = ""
) : Serializable
