/*
 * Wraps SQLiteDatabase with string-based helpers that create, rename and drop tables and insert,
 * update, delete and read rows, each row handled as a column-to-string map or as ContentValues.
 * The single shared instance holds no state; callers pass in an open database and stay responsible
 * for closing it. Filtering methods use one equality test bound as a parameter, and when either
 * the key or the value is null they drop the WHERE clause and act on the whole table. The methods
 * that insert, delete, update and drop are synchronized on the shared instance, and the HashMap
 * overloads reach them by delegation.
 */
package ua.com.melvavan.adonis.data;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;

class SqliteQueriesMaker {

    private static final SqliteQueriesMaker INSTANCE = new SqliteQueriesMaker();

    private SqliteQueriesMaker(){}

    public static SqliteQueriesMaker getInstance(){
        return INSTANCE;
    }


    /**
     * Column definitions are joined with commas and the trailing comma is removed, so
     * createTable(db, "t", "a TEXT", "b TEXT") runs CREATE TABLE t(a TEXT,b TEXT);. At least one
     * column is needed, since with none the substring removes the opening parenthesis and execSQL
     * gets CREATE TABLE t);.
     */
    public void createTable(SQLiteDatabase db, String table, String... columns) {
        String command = "CREATE TABLE " + table + "(";
        for (String col : columns) {
            command += col + ",";
        }
        command = command.substring(0, command.length() - 1);
        command += ");";
        db.execSQL(command);
    }

    public void addRow(SQLiteDatabase db, String table, HashMap<String, String> map) {
        addRow(db, table, toContentValues(map));
    }

    public synchronized void addRow(SQLiteDatabase db, String table, ContentValues values) {
        // The row id that db.insert returns, -1 on failure, is not passed on, so callers cannot
        // tell whether the row was added.
        db.insert(table, null, values);
    }

    public synchronized void deleteRows(SQLiteDatabase db, String table, String key, String value) {
        String where = null;
        String[] whereArgs = null;
        // Both key and value must be non-null to filter; with either one missing, the delete
        // clears the whole table.
        if(key != null && value != null){
            where = key + " = ?";
            whereArgs = new String[]{value};
        }
        db.delete(table, where, whereArgs);
    }

    public void updateRow(SQLiteDatabase db, String table, String idKey, String idValue,
                                 HashMap<String, String> values) {
        updateRow(db, table, idKey, idValue, toContentValues(values));
    }

    /**
     * Copies every entry, so a null map value becomes an explicit NULL in the row.
     */
    private ContentValues toContentValues(HashMap<String, String> map) {
        ContentValues values = new ContentValues();
        for (HashMap.Entry<String, String> entry : map.entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        return values;
    }

    public synchronized void updateRow(SQLiteDatabase db, String table, String idKey, String idValue,
                          ContentValues values) {
        String where = null;
        String[] whereArgs = null;
        if(idKey != null && idValue != null){
            where = idKey + " = ?";
            whereArgs = new String[]{idValue};
        }
            // Updates every matching row, or every row in the table when no filter is set.
            db.update(table, values, where , whereArgs);
    }

    /**
     * @param key (nullable)
     * @param value (nullable)
     */
    public ArrayList<HashMap<String, String>> readRows(SQLiteDatabase db, String table,
                                                       String key, String value, String sortBy){
        ArrayList<HashMap<String, String>> dbRows = new ArrayList<>();
        String where = null;
        String[] whereArgs = null;
        if(key != null && value != null){
            where = key + " = ?";
            whereArgs = new String[]{value};
        }
        // A null sortBy leaves the row order to SQLite; otherwise it is used as the ORDER BY text,
        // for example "order_id".
        Cursor cursor = db.query(table, null, where, whereArgs, null, null, sortBy);
        // Each row becomes a column-to-string map; SQL NULL cells are stored as null values.
        if (cursor.moveToFirst()){
            String[] columns = cursor.getColumnNames();
            do {
                HashMap<String, String> row = new HashMap<>();
                for (String column : columns) {
                    String cell = cursor.getString(cursor.getColumnIndex(column));
                    row.put(column, cell);
                }
                dbRows.add(row);
            } while (cursor.moveToNext());
        }
        // The rows are already copied into maps, so the result stays usable after the cursor and
        // the database are closed.
        cursor.close();
        return dbRows;
    }

    /**
     * @param key (nullable)
     * @param value (nullable)
     */
    public ArrayList<HashMap<String, String>> readRows(SQLiteDatabase db, String table,
                                                       String key, String value){
        return readRows(db, table, key, value, null);
    }

    public ArrayList<HashMap<String, String>> readTable(SQLiteDatabase db, String table, String sortBy){
        return readRows(db, table, null, null, sortBy);
    }

    public ArrayList<String> readColumn(SQLiteDatabase db, String table,
                                        String key, String value, String column){
        ArrayList<String> data = new ArrayList<>();
        String where = null;
        String[] whereArgs = null;
        if(key != null && value != null){
            where = key + " = ?";
            whereArgs = new String[]{value};
        }
        // Only the requested column is selected, and the results are sorted by that column.
        Cursor cursor = db.query(table, new String[]{column}, where, whereArgs, null, null, column);
        if(cursor.moveToFirst()){
            do {
                data.add(cursor.getString(cursor.getColumnIndex(column)));
            } while (cursor.moveToNext());
        }
        cursor.close();
        return data;
    }

    public synchronized void dropTables(SQLiteDatabase db, String... tables) {
        for (String table : tables) {
            String query = "DROP TABLE IF EXISTS " + table;
            db.execSQL(query);
        }
    }

    /**
     * Checks sqlite_master for an exact table name.
     */
    public boolean isTableExists(SQLiteDatabase db, String tableName){
        String query = "SELECT name FROM sqlite_master WHERE type = 'table' AND name = ?";
        Cursor cursor = db.rawQuery(query, new String[]{tableName});
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public boolean isRowExists(SQLiteDatabase db, String table, String key, String value){
        String where = null;
        String[] whereArgs = null;
        if(key != null && value != null){
            where = key + " = ?";
            whereArgs = new String[]{value};
        }
        Cursor cursor = db.query(table, null, where, whereArgs, null, null, null);
        // True as soon as one row matches; no cell data is read before the cursor is closed.
        boolean result = cursor.moveToFirst();
        cursor.close();
        return result;
    }

    public void renameTable(SQLiteDatabase db, String oldTableName, String newTableName){
        // Both names are concatenated into the statement, so each must be a valid SQL identifier.
        String alterQuery = "ALTER TABLE " + oldTableName + " RENAME TO " + newTableName;
        db.execSQL(alterQuery);
    }

    /**
     * Copies rows from the old table into the new one for the columns they share, matched by exact
     * name. With no common columns nothing is copied.
     */
    public void insertFromOldTable(SQLiteDatabase db, String newTableName, String oldTableName){
        // Column names come from cursors whose rows are never read, so this works even when either
        // table is empty.
        Cursor oldCursor = db.query(oldTableName, null, null, null, null, null, null);
        String[] oldColumns = oldCursor.getColumnNames();
        oldCursor.close();
        Cursor newCursor = db.query(newTableName, null, null, null, null, null, null);
        String[] newColumns = newCursor.getColumnNames();
        newCursor.close();
        ArrayList<String> intersection = new ArrayList<>();
        // The shared columns follow the new table's column order and are matched by case-sensitive
        // string equality.
        for(String newCol : newColumns){
            for(String oldCol : oldColumns){
                if(oldCol.equals(newCol)){
                    intersection.add(oldCol);
                    break;
                }
            }
        }
        if(intersection.size() > 0){
            StringBuilder stringBuilder = new StringBuilder();
            for (String column : intersection)
                stringBuilder.append(column).append(", ");
            // Removes the final ", " separator; for shared columns phone and name the statement
            // becomes INSERT INTO new (phone, name) SELECT phone, name FROM old.
            stringBuilder.setLength(stringBuilder.length() - 2);
            String columns = stringBuilder.toString();
            System.out.println(columns);
            String query = "INSERT INTO " + newTableName + " (" + columns + ") " +
                    "SELECT " + columns + " FROM " + oldTableName;

            db.execSQL(query);
        }
    }

}
