/*
 * Immutable share payload with a title, a description, an image URL read from the JSON key
 * img_url, and a link.
 */
package com.draralio.ace.entity

import com.google.gson.annotations.SerializedName

class ShareShowEntity(val title: String = ""
                      , val descrip: String = ""
                      , @SerializedName("img_url") val imgUrl: String = ""
                      , val link: String = "")
