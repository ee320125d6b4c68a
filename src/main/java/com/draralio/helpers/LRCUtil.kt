/*
 * Reads a timed-lyrics text file line by line and turns each line that starts with a start and an
 * end timestamp into an LRCEntity, returning every entry collected before the end of the file or
 * the first error.
 */
package com.draralio.helpers

import com.draralio.bean.LRCEntity
import com.draralio.common.utils.e
import java.io.BufferedReader
import java.io.FileReader
import java.util.regex.Pattern

fun parseLrc(filePath: String): List<LRCEntity> {
    // Line format: [start sec.centisec][end sec.centisec]text, times converted to milliseconds
    val pattern = Pattern.compile("^\\[([0-9]{1,3}).([0-9]{2})]\\[([0-9]{1,3}).([0-9]{2})](.+)")
    val lrcList = ArrayList<LRCEntity>()

    try {
        FileReader(filePath).use { fileReader ->
            BufferedReader(fileReader).use { bufferedReader ->
                var line: String? = bufferedReader.readLine()

                while (line != null) {
                    val matcher = pattern.matcher(line)
                    // The pattern is anchored with ^ and not in multiline mode, so find() yields
                    // at most one match per line, and (.+) takes the rest of the line as the text.
                    while (matcher.find()) {
                        // For example "[12.34][15.00]Hello" gives a start of 12*1000 + 34*10 =
                        // 12340 ms and an end of 15000 ms.
                        val starTime = Integer.parseInt(matcher.group(1)) * 1000 + Integer.parseInt(matcher.group(2)) * 10
                        val endTime = Integer.parseInt(matcher.group(3)) * 1000 + Integer.parseInt(matcher.group(4)) * 10
                        val content = matcher.group(5)

                        lrcList.add(LRCEntity(starTime, endTime, content))
                    }

                    line = bufferedReader.readLine()
                }
            }
        }
    } catch (ex: Exception) {
        // A missing or unreadable file is only logged, and the entries parsed up to that point are
        // still returned, possibly as an empty list.
        e(content = "文件不合法")
    }

    return lrcList
}
