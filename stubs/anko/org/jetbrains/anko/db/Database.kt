// Replaces Anko (org.jetbrains.anko, not served by any registry) for this project:
// a small query layer over Android's SQLite. Values always go in as bound parameters.
package org.jetbrains.anko.db

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import android.database.sqlite.SQLiteOpenHelper

/** An open helper whose [use] shares one open database between callers and closes it after the last. */
abstract class ManagedSQLiteOpenHelper(ctx: Context, name: String?, factory: SQLiteDatabase.CursorFactory?, version: Int)
    : SQLiteOpenHelper(ctx, name, factory, version) {

    private var users = 0
    private var db: SQLiteDatabase? = null

    @Synchronized
    private fun openDatabase(): SQLiteDatabase {
        users++
        return db ?: writableDatabase.also { db = it }
    }

    @Synchronized
    private fun closeDatabase() {
        if (--users == 0) {
            db?.close()
            db = null
        }
    }

    fun <T> use(f: SQLiteDatabase.() -> T): T {
        try {
            return openDatabase().f()
        } finally {
            closeDatabase()
        }
    }
}

class SqlType(val sql: String) {
    operator fun plus(modifier: SqlType) = SqlType("$sql ${modifier.sql}")
}

val INTEGER = SqlType("INTEGER")
val REAL = SqlType("REAL")
val TEXT = SqlType("TEXT")
val PRIMARY_KEY = SqlType("PRIMARY KEY")

fun SQLiteDatabase.createTable(tableName: String, ifNotExists: Boolean, vararg columns: Pair<String, SqlType>) {
    val ifNot = if (ifNotExists) "IF NOT EXISTS " else ""
    execSQL(columns.joinToString(", ", "CREATE TABLE $ifNot`$tableName`(", ")") { "`${it.first}` ${it.second.sql}" })
}

/** Runs [code] in a transaction, committed when it returns normally. */
fun SQLiteDatabase.transaction(code: SQLiteDatabase.() -> Unit) {
    beginTransaction()
    try {
        code()
        setTransactionSuccessful()
    } finally {
        endTransaction()
    }
}

fun SQLiteDatabase.insert(tableName: String, vararg values: Pair<String, Any?>): Long =
    insert(tableName, null, values.toContentValues())

fun SQLiteDatabase.update(tableName: String, vararg values: Pair<String, Any?>) = UpdateQueryBuilder(this, tableName, values)

fun SQLiteDatabase.delete(tableName: String, whereClause: String, vararg args: Pair<String, Any>): Int {
    val where = WhereClause(whereClause, args)
    return delete(tableName, where.sql, where.args)
}

fun SQLiteDatabase.select(tableName: String) = SelectQueryBuilder(this, tableName)

enum class SqlOrderDirection { ASC, DESC }

/** A where clause with {name} placeholders, turned into ? with the named values bound in order. */
internal class WhereClause(clause: String, values: Array<out Pair<String, Any>>) {
    val args: Array<String>
    val sql: String?

    init {
        val named = values.toMap()
        val bound = ArrayList<String>()
        sql = if (clause.isEmpty()) null else Regex("\\{(\\w+)\\}").replace(clause) { match ->
            val name = match.groupValues[1]
            val value = named[name] ?: throw IllegalStateException("Can't find a value for the placeholder {$name}")
            // Every value is bound as its toString(), so a Boolean becomes the text true or false.
            // Anko instead writes the values into the SQL, a Boolean as 1 or 0 and strings quoted.
            bound.add(value.toString())
            "?"
        }
        args = bound.toTypedArray()
    }
}

class UpdateQueryBuilder(private val db: SQLiteDatabase, private val tableName: String,
                         private val values: Array<out Pair<String, Any?>>) {
    private var where: WhereClause? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): UpdateQueryBuilder {
        where = WhereClause(select, args)
        return this
    }

    /** Runs the update; returns the number of rows changed. */
    fun exec(): Int = db.update(tableName, values.toContentValues(), where?.sql, where?.args)
}

class SelectQueryBuilder(private val db: SQLiteDatabase, private val tableName: String) {
    private var where: WhereClause? = null
    private var orderBy: String? = null
    private var limit: String? = null

    fun whereArgs(select: String, vararg args: Pair<String, Any>): SelectQueryBuilder {
        where = WhereClause(select, args)
        return this
    }

    fun orderBy(value: String, direction: SqlOrderDirection): SelectQueryBuilder {
        // Each call replaces the previous order and backtick-quotes the value as one column name.
        // Anko keeps every orderBy call, joined by commas, and passes the value unquoted.
        orderBy = "`$value` ${direction.name}"
        return this
    }

    fun limit(count: Int): SelectQueryBuilder {
        limit = count.toString()
        return this
    }

    /** Runs the query; the caller closes the cursor. */
    fun doExec(): Cursor = db.exec(tableName, where, orderBy, limit)

    /** Runs the query, hands the cursor to [f] and closes it afterwards. */
    fun <T> exec(f: Cursor.() -> T): T = doExec().use { it.f() }
}

internal fun SQLiteDatabase.exec(tableName: String, where: WhereClause?, orderBy: String?, limit: String?): Cursor =
    query(tableName, null, where?.sql, where?.args, null, null, orderBy, limit)

private fun Array<out Pair<String, Any?>>.toContentValues() = ContentValues().apply {
    for ((key, value) in this@toContentValues) {
        // Only null, String, Int, Long, Float and Double are accepted here. Anko also takes
        // Boolean, Byte, Short and ByteArray, which throw in this stub.
        when (value) {
            null -> putNull(key)
            is String -> put(key, value)
            is Int -> put(key, value)
            is Long -> put(key, value)
            is Float -> put(key, value)
            is Double -> put(key, value)
            else -> throw IllegalArgumentException("Unsupported value type for column $key: ${value.javaClass.name}")
        }
    }
}

interface RowParser<out T> {
    fun parseRow(columns: Array<Any?>): T
}

/** Maps a row onto the constructor of [T] that takes one parameter per column, in column order. */
inline fun <reified T : Any> classParser(): RowParser<T> = ClassParser(T::class.java)

class ClassParser<out T>(private val clazz: Class<T>) : RowParser<T> {
    override fun parseRow(columns: Array<Any?>): T {
        val constructor = clazz.declaredConstructors.firstOrNull { !it.isSynthetic && it.parameterTypes.size == columns.size }
            ?: throw IllegalStateException("${clazz.name} has no constructor with ${columns.size} parameters")
        constructor.isAccessible = true
        val args = Array(columns.size) { convert(columns[it], constructor.parameterTypes[it]) }
        @Suppress("UNCHECKED_CAST")
        return constructor.newInstance(*args) as T
    }

    /** SQLite gives whole numbers as Long and reals as Double; narrow them to what the constructor takes. */
    private fun convert(value: Any?, type: Class<*>): Any? = when {
        // No Long is turned into a Boolean here as Anko's class parser does, so a Boolean
        // constructor parameter fails in newInstance.
        value is Long && (type == Int::class.javaPrimitiveType || type == Int::class.javaObjectType) -> value.toInt()
        value is Number && (type == Float::class.javaPrimitiveType || type == Float::class.javaObjectType) -> value.toFloat()
        value is Long && (type == Double::class.javaPrimitiveType || type == Double::class.javaObjectType) -> value.toDouble()
        else -> value
    }
}

private fun Cursor.readRow(): Array<Any?> = Array(columnCount) {
    when (getType(it)) {
        Cursor.FIELD_TYPE_INTEGER -> getLong(it)
        Cursor.FIELD_TYPE_FLOAT -> getDouble(it)
        Cursor.FIELD_TYPE_STRING -> getString(it)
        Cursor.FIELD_TYPE_BLOB -> getBlob(it)
        else -> null
    }
}

fun <T : Any> Cursor.parseSingle(parser: RowParser<T>): T {
    if (count != 1) throw SQLiteException("parseSingle expects exactly one row, the query gave $count")
    moveToFirst()
    return parser.parseRow(readRow())
}

fun <T : Any> Cursor.parseOpt(parser: RowParser<T>): T? {
    if (count > 1) throw SQLiteException("parseOpt expects at most one row, the query gave $count")
    if (count == 0) return null
    moveToFirst()
    return parser.parseRow(readRow())
}

fun <T : Any> Cursor.parseList(parser: RowParser<T>): List<T> {
    val list = ArrayList<T>(count)
    moveToPosition(-1)
    while (moveToNext()) list.add(parser.parseRow(readRow()))
    return list
}

fun <T : Any> SelectQueryBuilder.parseSingle(parser: RowParser<T>): T = exec { parseSingle(parser) }
fun <T : Any> SelectQueryBuilder.parseOpt(parser: RowParser<T>): T? = exec { parseOpt(parser) }
fun <T : Any> SelectQueryBuilder.parseList(parser: RowParser<T>): List<T> = exec { parseList(parser) }
