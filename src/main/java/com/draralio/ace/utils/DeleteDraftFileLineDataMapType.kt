/*
 * Gson type token describing an ordered map of strings to LineData lists.
 */
package com.draralio.ace.utils

import com.google.gson.reflect.TypeToken
import com.draralio.ace.widget.AudioWaveView

class DeleteDraftFileLineDataMapType: TypeToken<LinkedHashMap<String, MutableList<AudioWaveView.LineData>>>() {
}
