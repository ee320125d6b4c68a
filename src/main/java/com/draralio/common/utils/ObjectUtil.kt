/*
 * Stores an object in a file, either by Java serialization or as Gson JSON, and reads it back from
 * a full path. Both savers delete any existing file, create the parent directory when it is
 * missing and write a fresh file. Both readers return null when the path does not exist or the
 * stream ends early.
 */
package com.draralio.common.utils

import com.google.gson.reflect.TypeToken
import com.draralio.common.gsonInstance
import java.io.ByteArrayOutputStream
import java.io.EOFException
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FileWriter
import java.io.IOException
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.io.Serializable

@Throws(IOException::class)
fun Serializable.saveObject(parent: String, path: String) {
    val storeObject = File(parent, path)
    // The old file is removed before writing, so an exception after this point leaves no earlier
    // copy.
    if (storeObject.exists())
        storeObject.delete()

    val fileDir = File(parent)
    if (!fileDir.exists()) {
        fileDir.mkdirs()
    }
    storeObject.createNewFile()

    val fileOutputStream = FileOutputStream(storeObject.absoluteFile)
    val objectOutputStream = ObjectOutputStream(fileOutputStream)
    try {
        objectOutputStream.writeObject(this)
        // A trailing null follows the object. getObject reads only the first object, so this
        // marker is never returned.
        objectOutputStream.writeObject(null)

    } finally {
        objectOutputStream.close()
        fileOutputStream.close()
    }
}

@Throws(IOException::class, ClassNotFoundException::class)
fun <T> getObject(path: String): T? {
    if (File(path).exists()) {
        val fileInputStream = FileInputStream(path)
        val objectInputStream = ObjectInputStream(fileInputStream)
        try {
            // The cast is unchecked because T is erased, so a stored object of another type fails
            // only where the caller uses it.
            return objectInputStream.readObject() as T

        } catch (e: EOFException) {
            return null
        } finally {
            objectInputStream.close()
            fileInputStream.close()
        }
    }
    return null
}

fun Serializable.saveObjectAsJson(parent: String, path: String) {
    val storeObject = File(parent, path)
    if (storeObject.exists())
        storeObject.delete()

    val fileDir = File(parent)
    if (!fileDir.exists()) {
        fileDir.mkdirs()
    }
    storeObject.createNewFile()
    val fileWriter = FileWriter(storeObject.absoluteFile)
    val data = gsonInstance.toJson(this)
    try {
        fileWriter.write(data)
        fileWriter.flush()
        fileWriter.close()
    } finally {
        fileWriter.close()
    }
}

@Throws(IOException::class)
inline fun <reified T> getObjectAsJson(path: String): T? {
    if (File(path).exists()) {
        val sb = ByteArrayOutputStream()
        val fileInputStream: FileInputStream = FileInputStream(path)
        try {
            val bytes = ByteArray(2048)
            var readLength = 0
            while (fileInputStream.read(bytes).also { readLength = it } != -1) {
                sb.write(bytes, 0, readLength)
            }
            // The reified TypeToken keeps generic arguments, so a List of a model class comes back
            // with typed elements rather than Gson's default maps.
            return gsonInstance.fromJson<T>(sb.toString("UTF-8"), object : TypeToken<T>() {}.type)
        } catch (e: EOFException) {
            return null
        } finally {
            fileInputStream.close()
        }
    }
    return null
}
