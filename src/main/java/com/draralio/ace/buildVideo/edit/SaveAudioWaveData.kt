/*
 * Saves the recorded waveform's dbList as JSON, in a file named after the draft ID under
 * audioRecordPath. Then the draft's audioInfo is pointed at that path.
 */
package com.draralio.ace.buildVideo.edit

import com.draralio.ace.buildVideo.AudioInfo
import com.draralio.common.utils.audioRecordPath
import com.draralio.common.utils.saveObjectAsJson
import java.io.File

fun saveAudioWaveData(presenter: EditVideoPresenter) {
    presenter.activity?.audioRecordView?.audioWaveView?.dbList
            ?.saveObjectAsJson(
                    audioRecordPath,
                    "${presenter.editVideoModel.draftInfo.draftID}.json")
    // Assigned even when the view chain is null and no file was written.
    presenter.editVideoModel.draftInfo.audioInfo = AudioInfo(
            "${audioRecordPath}${File.separator}${presenter.editVideoModel.draftInfo.draftID}.json")
}
