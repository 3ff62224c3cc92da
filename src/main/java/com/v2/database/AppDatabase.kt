/*
 * Stores generation sessions and their chapters in two SQLite tables of one database file. Rows
 * are written through ContentValues built field by field and read back by readAll, which maps
 * every row of a table in id order through a positional lambda. Chapters are linked to their
 * session only by a shared session_id value, and the service classes call in from background
 * threads.
 */
package com.v2.database

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

import com.v2.database.model.ChapterDetails
import com.v2.database.model.HistoryDetails

/** The local store of sessions (history) and their chapters. */
class AppDatabase(context: Context) : SQLiteOpenHelper(context, "writer.db", null, 1) {

    /**
     * Runs only when the database file is first created; the column order here fixes the cursor
     * indexes used by histories() and chapters().
     */
    override fun onCreate(db: SQLiteDatabase) {
        db.execSQL(
            "CREATE TABLE history (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, " +
                "topic TEXT, language TEXT, created_date TEXT)"
        )
        db.execSQL(
            "CREATE TABLE chapter (id INTEGER PRIMARY KEY AUTOINCREMENT, session_id INTEGER, " +
                "chapter_number TEXT, chapter_name TEXT, chapter_result TEXT, image_path TEXT)"
        )
    }

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) {}

    /**
     * Returns the new row id, or -1 if SQLite rejects the insert; the id column is filled by
     * AUTOINCREMENT, not from history.id.
     */
    fun insertHistory(history: HistoryDetails): Long = writableDatabase.insert("history", null, ContentValues().apply {
        put("session_id", history.sessionId)
        put("topic", history.topic)
        put("language", history.language)
        put("created_date", history.createdDate)
    })

    fun histories(): List<HistoryDetails> = readAll("history") {
        HistoryDetails(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4))
    }

    fun insertChapter(chapter: ChapterDetails): Long = writableDatabase.insert("chapter", null, chapterValues(chapter))

    fun updateChapter(chapter: ChapterDetails) {
        // Matches on the row id, so chapter.id must be the value insertChapter returned; a chapter
        // with no matching row changes nothing.
        writableDatabase.update("chapter", chapterValues(chapter), "id = ?", arrayOf(chapter.id.toString()))
    }

    fun chapters(): List<ChapterDetails> = readAll("chapter") {
        ChapterDetails(it.getLong(0), it.getLong(1), it.getString(2), it.getString(3), it.getString(4), it.getString(5))
    }

    private fun chapterValues(chapter: ChapterDetails) = ContentValues().apply {
        put("session_id", chapter.sessionId)
        put("chapter_number", chapter.chapterNumber)
        put("chapter_name", chapter.chapterName)
        put("chapter_result", chapter.chapterResult)
        put("image_path", chapter.imagePath)
    }

    /**
     * Null columns select every column in table order, sorted by id. toList runs inside use
     * because the sequence is lazy, so the cursor must be fully read before use closes it. The
     * sequence ends at the first null, which comes when moveToNext finds no more rows.
     */
    private fun <T> readAll(table: String, row: (Cursor) -> T): List<T> =
        readableDatabase.query(table, null, null, null, null, null, "id").use { cursor ->
            generateSequence { if (cursor.moveToNext()) row(cursor) else null }.toList()
        }
}
