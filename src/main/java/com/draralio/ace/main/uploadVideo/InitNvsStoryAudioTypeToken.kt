/*
 * Lets Gson parse a JSON array into a LinkedList of StoryAudioItem elements.
 */
package com.draralio.ace.main.uploadVideo

import com.google.gson.reflect.TypeToken
import com.draralio.ace.buildVideo.StoryAudioItem

import java.util.LinkedList

class InitNvsStoryAudioTypeToken : TypeToken<LinkedList<StoryAudioItem>>()
