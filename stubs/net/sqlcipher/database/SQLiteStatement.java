// Stand-in for SQLCipher's net.sqlcipher.database.SQLiteStatement: hands each call on to
// Android's own SQLiteStatement.
package net.sqlcipher.database;

/**
 * This stub offers only these five calls, unlike SQLCipher's SQLiteStatement, which also has
 * executeInsert and simpleQueryForLong.
 */
public class SQLiteStatement {
    private final android.database.sqlite.SQLiteStatement statement;

    SQLiteStatement(android.database.sqlite.SQLiteStatement statement) {
        this.statement = statement;
    }

    public void clearBindings() {
        statement.clearBindings();
    }

    public void bindLong(int index, long value) {
        statement.bindLong(index, value);
    }

    public void bindString(int index, String value) {
        statement.bindString(index, value);
    }

    public void execute() {
        statement.execute();
    }

    public void close() {
        statement.close();
    }
}
