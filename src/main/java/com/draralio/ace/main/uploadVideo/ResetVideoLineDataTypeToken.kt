/*
 * Gives Gson the full generic type of an insertion-ordered map from string keys to LineData lists.
 */
package com.draralio.ace.main.uploadVideo

import com.google.gson.reflect.TypeToken
import com.draralio.ace.widget.AudioWaveView

import java.util.LinkedHashMap

class ResetVideoLineDataTypeToken : TypeToken<LinkedHashMap<String,MutableList<AudioWaveView.LineData>>>()
