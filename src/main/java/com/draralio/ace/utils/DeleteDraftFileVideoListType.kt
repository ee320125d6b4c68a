/*
 * Gson type token for deserializing a list of VideoInfo objects.
 */
package com.draralio.ace.utils

import com.google.gson.reflect.TypeToken
import com.draralio.ace.buildVideo.VideoInfo

class DeleteDraftFileVideoListType: TypeToken<List<VideoInfo>>() {
}
