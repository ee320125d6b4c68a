/*
 * Gson type token for an insertion-ordered map of string keys to LineData lists.
 */
package com.draralio.ace.buildVideo.edit

import com.google.gson.reflect.TypeToken
import com.draralio.ace.widget.AudioWaveView

class DbListTypeToken :
        TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>()
