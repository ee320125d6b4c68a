/*
 * Gson type token for deserializing a LinkedList of StoryAudioItem.
 */
package com.draralio.ace.utils

import com.google.gson.reflect.TypeToken
import com.draralio.ace.buildVideo.StoryAudioItem
import java.util.LinkedList

class DeleteDraftFileStoryListType: TypeToken<LinkedList<StoryAudioItem>>() {
}
