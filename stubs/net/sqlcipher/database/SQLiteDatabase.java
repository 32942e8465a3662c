// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteDatabase (the served AAR carries only
// Android native libraries, which do not load under Robolectric). Each call is handed on to
// Android's own SQLite; the key is accepted and not applied, so the file is not encrypted.
// For a migration, SQLite's own ATTACH ... KEY '...' attaches without applying the key, and
// rawExecSQL does SELECT sqlcipher_export('name') as SQLCipher does, in plain SQLite: it copies
// main's schema and rows into the attached database.
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {
    private static final Pattern EXPORT =
            Pattern.compile("(?is)\\s*SELECT\\s+sqlcipher_export\\s*\\(\\s*'(\\w+)'\\s*\\)\\s*;?\\s*");
    private static final Pattern CREATE =
            Pattern.compile("(?is)(CREATE\\s+(?:UNIQUE\\s+)?(?:TABLE|INDEX|VIEW|TRIGGER)\\s+)");

    final android.database.sqlite.SQLiteDatabase db;

    public interface CursorFactory {
    }

    SQLiteDatabase(android.database.sqlite.SQLiteDatabase db) {
        this.db = db;
    }

    public static SQLiteDatabase openOrCreateDatabase(File file, String key, CursorFactory factory) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openOrCreateDatabase(file, null));
    }

    public static SQLiteDatabase openDatabase(String path, String key, CursorFactory factory, int flags) {
        return new SQLiteDatabase(android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags));
    }

    public Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy) {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy);
    }

    public Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs,
            String groupBy, String having, String orderBy, String limit) {
        return db.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return db.insert(table, nullColumnHack, values);
    }

    public long replace(String table, String nullColumnHack, ContentValues values) {
        return db.replace(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return db.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return db.delete(table, whereClause, whereArgs);
    }

    public void execSQL(String sql) {
        db.execSQL(sql);
    }

    public void rawExecSQL(String sql) {
        Matcher export = EXPORT.matcher(sql);
        if (export.matches()) {
            export(export.group(1));
        } else {
            db.execSQL(sql);
        }
    }

    /**
     * Creates main's tables in the attached database and copies their rows, then its indexes,
     * views and triggers, each in the order main holds them.
     */
    private void export(String target) {
        Cursor objects = db.rawQuery("SELECT type, name, sql FROM main.sqlite_master WHERE sql NOT NULL"
                + " AND name NOT LIKE 'sqlite_%' ORDER BY type <> 'table', type <> 'index', type <> 'view', rowid", null);
        try {
            while (objects.moveToNext()) {
                db.execSQL(CREATE.matcher(objects.getString(2)).replaceFirst("$1" + target + "."));
                if ("table".equals(objects.getString(0))) {
                    String name = "\"" + objects.getString(1).replace("\"", "\"\"") + "\"";
                    db.execSQL("INSERT INTO " + target + "." + name + " SELECT * FROM main." + name);
                }
            }
        } finally {
            objects.close();
        }
        if (DatabaseUtils.longForQuery(db, "SELECT count(*) FROM main.sqlite_master WHERE name = 'sqlite_sequence'", null) > 0) {
            db.execSQL("DELETE FROM " + target + ".sqlite_sequence");
            db.execSQL("INSERT INTO " + target + ".sqlite_sequence SELECT * FROM main.sqlite_sequence");
        }
    }

    public SQLiteStatement compileStatement(String sql) {
        return new SQLiteStatement(db.compileStatement(sql));
    }

    public void beginTransaction() {
        db.beginTransaction();
    }

    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    public void endTransaction() {
        db.endTransaction();
    }

    public int getVersion() {
        return db.getVersion();
    }

    public void setVersion(int version) {
        db.setVersion(version);
    }

    public void close() {
        db.close();
    }
}
