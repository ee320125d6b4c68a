/*
 * Gives Gson the element type needed to parse JSON into a LinkedList of StoryAudioItem.
 */
package com.draralio.ace.main.uploadVideo

import com.google.gson.reflect.TypeToken
import com.draralio.ace.buildVideo.StoryAudioItem

import java.util.LinkedList

class ResetVideoStoryAudioTypeToken : TypeToken<LinkedList<StoryAudioItem>>()
