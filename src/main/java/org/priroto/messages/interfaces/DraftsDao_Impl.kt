/*
 * Implements DraftsDao on a Room database, storing drafts in the `drafts` table. Writes go through
 * a reusable insert adapter that binds a Draft's three fields, and the query and delete methods
 * prepare their own SQL on each call. Every method runs inside performBlocking, so it blocks the
 * caller. Reads are flagged read-only with no transaction, and writes are flagged writable inside
 * a transaction. Each prepared statement is closed in a finally block, so a failed read or delete
 * does not leak it.
 */
package org.priroto.messages.interfaces

import androidx.room.EntityInsertAdapter
import androidx.room.RoomDatabase
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performBlocking
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import org.priroto.messages.models.Draft

@Suppress("UNCHECKED_CAST", "DEPRECATION")
public class DraftsDao_Impl(
  __db: RoomDatabase,
) : DraftsDao {
  private val __db: RoomDatabase

  private val __insertAdapterOfDraft: EntityInsertAdapter<Draft>
  init {
    this.__db = __db
    // The adapter binds by 1-based position, so the bind order must match the column list in the
    // query: threadId, body, date.
    this.__insertAdapterOfDraft = object : EntityInsertAdapter<Draft>() {
      // With OR REPLACE, a row that clashes on a unique key is removed and the new one inserted,
      // so saving a draft twice updates it instead of failing.
      protected override fun createQuery(): String = "INSERT OR REPLACE INTO `drafts` (`thread_id`,`body`,`date`) VALUES (?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: Draft) {
        statement.bindLong(1, entity.threadId)
        statement.bindText(2, entity.body)
        statement.bindLong(3, entity.date)
      }
    }
  }

  /**
   * Returns the rowid of the row written.
   */
  public override fun insertOrUpdate(draft: Draft): Long = performBlocking(__db, false,
      true) { _connection ->
    val _result: Long = __insertAdapterOfDraft.insertAndReturnId(_connection, draft)
    _result
  }

  public override fun getAll(): List<Draft> {
    val _sql: String = "SELECT * FROM drafts"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Indices are looked up by name, so the column order that `SELECT *` returns does not
        // matter, but a missing column throws.
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _result: MutableList<Draft> = mutableListOf()
        // step returns false after the last row, so an empty table yields an empty list.
        while (_stmt.step()) {
          val _item: Draft
          val _tmpThreadId: Long
          _tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          _item = Draft(_tmpThreadId,_tmpBody,_tmpDate)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Only the first matching row is read, and null is returned when nothing matches.
   */
  public override fun getDraftById(threadId: Long): Draft? {
    val _sql: String = "SELECT * FROM drafts WHERE thread_id = ?"
    return performBlocking(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        // Parameter indices start at 1, matching the single ? in the query.
        _stmt.bindLong(_argIndex, threadId)
        val _columnIndexOfThreadId: Int = getColumnIndexOrThrow(_stmt, "thread_id")
        val _columnIndexOfBody: Int = getColumnIndexOrThrow(_stmt, "body")
        val _columnIndexOfDate: Int = getColumnIndexOrThrow(_stmt, "date")
        val _result: Draft?
        if (_stmt.step()) {
          val _tmpThreadId: Long
          _tmpThreadId = _stmt.getLong(_columnIndexOfThreadId)
          val _tmpBody: String
          _tmpBody = _stmt.getText(_columnIndexOfBody)
          val _tmpDate: Long
          _tmpDate = _stmt.getLong(_columnIndexOfDate)
          _result = Draft(_tmpThreadId,_tmpBody,_tmpDate)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  public override fun delete(threadId: Long): Int {
    val _sql: String = "DELETE FROM drafts WHERE thread_id = ?"
    return performBlocking(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      var _argIndex: Int = 1
      try {
        _stmt.bindLong(_argIndex, threadId)
        _stmt.step()
        // Counts rows changed by the DELETE, so 0 means no draft existed for threadId.
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  public companion object {
    /**
     * Every column maps to Long or String, so no type converters are needed.
     */
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
