/*
 * Lets Gson parse JSON into an insertion-ordered map of string keys to LineData lists.
 */
package com.draralio.ace.main.uploadVideo

import com.google.gson.reflect.TypeToken
import com.draralio.ace.widget.AudioWaveView

import java.util.LinkedHashMap

class InitNvsLineDataTypeToken : TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>()
