/*
 * Appends one line to a per-day log file in the directory from getLogPath. The file work runs on
 * an IO coroutine, so writeLog returns at once and separate calls may finish in any order.
 */
package com.draralio.common.utils

import java.io.File
import java.io.FileWriter
import java.util.Calendar
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

fun writeLog(log: String) {
    GlobalScope.launch(Dispatchers.IO) {
        val logDir = File(getLogPath())
        if (!logDir.exists()) {
            logDir.mkdirs()
        }
        val calendar = Calendar.getInstance()
        val year = calendar.get(Calendar.YEAR)
        val month = calendar.get(Calendar.MONTH) + 1
        val day = calendar.get(Calendar.DAY_OF_MONTH)
        // Month and day are not zero-padded: month 3 and day 5 give a name ending in -3-5.log.
        val logFile = File(getLogPath(), "$year-$month-$day.log")
        if (!logFile.exists()) {
            logFile.createNewFile()
        }

        val fileWriter = FileWriter(logFile, true)
        try {
            fileWriter.write(log)
            fileWriter.write("\n")
            fileWriter.flush()
            fileWriter.close()

        } catch (e: Exception) {
        } finally {
            fileWriter.close()
        }
    }
}
