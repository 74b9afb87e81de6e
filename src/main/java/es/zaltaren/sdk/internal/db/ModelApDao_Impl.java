/*
 * Runs the SQL behind the model_aps data-access interface on a Room database. It inserts lists of
 * rows, deletes rows by building, reads every row, and counts, per building, the rows of one type
 * whose ids fall in a given set. The insert and delete statements are prepared once in the
 * constructor and reused. Each method closes its cursor and releases or returns its statement in a
 * finally block.
 */
package es.zaltaren.sdk.internal.db;

import android.database.Cursor;

import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ModelApDao_Impl implements ModelApsDao {
    private final RoomDatabase __db;
    private final EntityInsertionAdapter __insertionAdapterOfModelAp;
    private final SharedSQLiteStatement __preparedStmtOfDeleteByBuildingId;
    private final SharedSQLiteStatement __preparedStmtOfDeleteAll;

    public ModelApDao_Impl(RoomDatabase __db) {
        this.__db = __db;
        // INSERT OR REPLACE means a row whose buildingId, type and id already exist is replaced
        // instead of raising a constraint error.
        this.__insertionAdapterOfModelAp = new EntityInsertionAdapter<ModelAp>(__db) {
            @Override
            public String createQuery() {
                return "INSERT OR REPLACE INTO `model_aps`(`buildingId`,`type`,`id`) VALUES (?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ModelAp value) {
                // Parameters are 1-based in column order; a null field binds SQL NULL, which fails
                // the NOT NULL constraint on these columns.
                String _tmpBuildingId = value.buildingId;
                if (_tmpBuildingId == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, _tmpBuildingId);
                }
                String _tmpType = value.type;
                if (_tmpType == null) {
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, _tmpType);
                }
                stmt.bindLong(3, value.id);
            }
        };
        // Shared statements are compiled once and handed out through acquire and release, so each
        // acquire must be paired with a release.
        this.__preparedStmtOfDeleteByBuildingId = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM model_aps WHERE buildingId = ?";
                return _query;
            }
        };
        this.__preparedStmtOfDeleteAll = new SharedSQLiteStatement(__db) {
            @Override
            public String createQuery() {
                final String _query = "DELETE FROM model_aps";
                return _query;
            }
        };
    }

    @Override
    public final void insertAll(List<ModelAp> modelAp) {
        // The whole list goes in one transaction: if any row throws, setTransactionSuccessful is
        // skipped and endTransaction rolls back every row of the call.
        __db.beginTransaction();
        try {
            __insertionAdapterOfModelAp.insert(modelAp);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public final void deleteByBuildingId(String buildingId) {
        // The statement is acquired before the transaction and released only after endTransaction,
        // so it is never handed back while still in use.
        final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByBuildingId.acquire();
        __db.beginTransaction();
        try {
            if (buildingId == null) {
                // A null id binds NULL, and buildingId = NULL is never true in SQL, so that call
                // deletes nothing.
                _stmt.bindNull(1);
            } else {
                _stmt.bindString(1, buildingId);
            }
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfDeleteByBuildingId.release(_stmt);
        }
    }

    @Override
    public final List<ModelAp> getAll() {
        final String _sql = "SELECT * FROM model_aps";
        // Zero arguments because the query has no placeholders; the statement goes back to Room's
        // pool in the finally block.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        final Cursor _cursor = __db.query(_statement);
        try {
            // Column indexes are resolved once by name before the loop; a missing column throws
            // IllegalArgumentException instead of reading the wrong column.
            final int _cursorIndexOfBuildingId = _cursor.getColumnIndexOrThrow("buildingId");
            final int _cursorIndexOfType = _cursor.getColumnIndexOrThrow("type");
            final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
            // The list is sized from the cursor's row count; an empty table gives an empty list,
            // never null.
            final List<ModelAp> _result = new ArrayList<ModelAp>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final ModelAp _item;
                final String _tmpBuildingId;
                _tmpBuildingId = _cursor.getString(_cursorIndexOfBuildingId);
                final String _tmpType;
                _tmpType = _cursor.getString(_cursorIndexOfType);
                final long _tmpId;
                _tmpId = _cursor.getLong(_cursorIndexOfId);
                _item = new ModelAp(_tmpBuildingId,_tmpType,_tmpId);
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }

    @Override
    public final List<BuildingMatches> findMatchingBuildings(List<String> buildingIds, List<Long> ids, String type) {
        StringBuilder _stringBuilder = StringUtil.newStringBuilder();
        _stringBuilder.append("\n");
        _stringBuilder.append("        SELECT buildingId, COUNT(*) as matches");
        _stringBuilder.append("\n");
        _stringBuilder.append("        FROM model_aps");
        _stringBuilder.append("\n");
        _stringBuilder.append("        WHERE type = ");
        _stringBuilder.append("?");
        _stringBuilder.append("\n");
        _stringBuilder.append("            AND buildingId IN (");
        // One placeholder per list element; an empty list gives IN (), which SQLite treats as
        // false, so the query then returns no rows.
        final int _inputSize = buildingIds.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
        _stringBuilder.append(")");
        _stringBuilder.append("\n");
        _stringBuilder.append("            AND id IN (");
        final int _inputSize_1 = ids.size();
        StringUtil.appendPlaceholders(_stringBuilder, _inputSize_1);
        _stringBuilder.append(")");
        _stringBuilder.append("\n");
        _stringBuilder.append("        GROUP BY buildingId");
        _stringBuilder.append("\n");
        _stringBuilder.append("        ORDER BY COUNT(*) DESC");
        _stringBuilder.append("\n");
        _stringBuilder.append("        ");
        final String _sql = _stringBuilder.toString();
        // Placeholders are numbered type first, then building ids, then ids: with 2 building ids
        // and 3 ids, argCount is 6, type binds at 1, buildings at 2 and 3, ids at 4 to 6.
        final int _argCount = 1 + _inputSize + _inputSize_1;
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
        if (type == null) {
            _statement.bindNull(1);
        } else {
            _statement.bindString(1, type);
        }
        int _argIndex = 2;
        for (String _item : buildingIds) {
            if (_item == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindString(_argIndex, _item);
            }
            _argIndex++;
        }
        // Sets the start of the id block explicitly; after the building loop the index already
        // equals this value.
        _argIndex = 2 + _inputSize;
        for (Long _item_1: ids) {
            if (_item_1 == null) {
                _statement.bindNull(_argIndex);
            } else {
                _statement.bindLong(_argIndex, _item_1);
            }
            _argIndex++;
        }
        final Cursor _cursor = __db.query(_statement);
        try {
            final int _cursorIndexOfBuildingId = _cursor.getColumnIndexOrThrow("buildingId");
            // matches is the COUNT(*) alias from the query, read as an int.
            final int _cursorIndexOfMatches = _cursor.getColumnIndexOrThrow("matches");
            final List<BuildingMatches> _result = new ArrayList<BuildingMatches>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final BuildingMatches _item_2;
                final String _tmpBuildingId;
                _tmpBuildingId = _cursor.getString(_cursorIndexOfBuildingId);
                final int _tmpMatches;
                _tmpMatches = _cursor.getInt(_cursorIndexOfMatches);
                _item_2 = new BuildingMatches(_tmpBuildingId,_tmpMatches);
                _result.add(_item_2);
            }
            return _result;
        } finally {
            _cursor.close();
            _statement.release();
        }
    }
}
