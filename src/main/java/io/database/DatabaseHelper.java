/*
 * A reflection-based SQLite layer. Classes are registered under table names in static maps, and
 * their non-static, non-final fields of types in TYPE_MAP become columns. The open helper creates
 * those tables when the database is first made, and on upgrade it adds missing tables and passes
 * existing ones to MigrationHook. Objects are written by turning their fields into ContentValues
 * and read back by matching cursor column names to fields. Registration must come before the
 * database is first opened, because onCreate and onUpgrade only see classes already in TABLE_MAP.
 */
package io.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Pair;

import timber.log.Timber;

import io.app.annotations.Alias;
import io.app.hooks.MigrationHook;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public class DatabaseHelper extends SQLiteOpenHelper {


    /**
     * No cursor factory is passed, so the platform default is used. When version is higher than
     * the stored version, onUpgrade runs.
     */
    public DatabaseHelper(Context context, String name, int version) {
        super(context, name, null, version);
    }


    /**
     * Computed columns for each class, filled the first time columns runs for that class and never
     * cleared.
     */
    static final HashMap<Class, ColumnInfo[]> COLUMNS = new HashMap<>();

    /**
     * Uses the first TYPE_MAP entry whose class can hold the field's type. If none matches, type
     * stays null and the caller drops the field. The unique flag comes from an Alias annotation on
     * the field, and only when a type was found.
     */
    private static ColumnInfo columnForField(Field field) {
        ColumnInfo columnInfo = new ColumnInfo();
        columnInfo.name = field.getName();
        Iterator<Map.Entry<Class, String>> iterator = TYPE_MAP.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Class, String> next = iterator.next();
            if (next.getKey().isAssignableFrom(field.getType())) {
                columnInfo.type = next.getValue();
                columnInfo.unique = field.isAnnotationPresent(Alias.class);
                break;
            }
        }
        return columnInfo;
    }

    /**
     * Reads declared fields of any visibility first, then public fields, including inherited ones.
     * A name already taken, compared case-insensitively, is skipped, so a redeclared field appears
     * once. This is how the inherited public _id of a RowModel subclass becomes a column. Each
     * call returns a new list copied from the cached array.
     */
    public static List<ColumnInfo> columns(Class clazz) throws IllegalAccessException {
        ArrayList<ColumnInfo> result = new ArrayList<>();
        if (COLUMNS.get(clazz) == null) {
            HashSet<String> skipNames = new HashSet<>();
            Field[] fields = clazz.getDeclaredFields();
            {
                for (Field f : fields) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                        // We can not handle final or static values
                        continue;
                    }
                    ColumnInfo info = columnForField(f);
                    if (info.type != null) {
                        skipNames.add(info.name.toLowerCase());
                        result.add(info);
                    }
                }
            }

            fields = clazz.getFields();
            {
                for (Field f : fields) {
                    int mod = f.getModifiers();
                    if (Modifier.isStatic(mod) || Modifier.isFinal(mod)) {
                        // We can not handle final or static values
                        continue;
                    }
                    ColumnInfo info = columnForField(f);
                    // The duplicate-name check runs before the type check, so a repeated name is
                    // skipped even if its type would map.
                    if (skipNames.contains(info.name.toLowerCase())) {
                        continue;
                    }

                    if (info.type != null) {
                        skipNames.add(info.name.toLowerCase());
                        result.add(info);
                    }
                }
            }
            COLUMNS.put(clazz, result.toArray(new ColumnInfo[]{}));
        } else {
            result.addAll(Arrays.asList(COLUMNS.get(clazz)));
        }
        return result;
    }

    /**
     * One column: the field name, the SQL type from TYPE_MAP, and whether it gets a UNIQUE
     * constraint. hashCode needs name and type to be non-null, which holds for every info that
     * columns returns.
     */
    public static class ColumnInfo {
        public String name;
        public String type;
        public String defaultValue;
        public boolean unique;

        @Override
        public boolean equals(Object obj) {
            return obj == this || (obj instanceof ColumnInfo && (hashCode() == obj.hashCode()));
        }

        @Override
        public int hashCode() {
            return name.hashCode() + type.hashCode();
        }

        @Override
        public String toString() {
            return String.format("%s: %s default=%s, unique=%b", type, name, defaultValue, unique);
        }
    }

    /**
     * Builds CREATE TABLE IF NOT EXISTS from the class's columns. For example, a RowModel subclass
     * registered as note with a String title gives "CREATE TABLE IF NOT EXISTS note ( title TEXT,
     * _id integer primary key autoincrement);". Declared fields come before the inherited _id.
     */
    private static void create(SQLiteDatabase db, String tableName, Class clazz) {
        String begin = String.format("CREATE TABLE IF NOT EXISTS %s (", tableName);
        StringBuilder stringBuilder = new StringBuilder(begin);
        try {
            List<ColumnInfo> columnInfos = columns(clazz);
            Iterator<ColumnInfo> iterator = columnInfos.iterator();
            while (iterator.hasNext()) {
                ColumnInfo next = iterator.next();
                // The autoincrement primary key is used only when the class implements
                // BaseColumns. Otherwise _id is a plain column.
                if ("_id".equals(next.name) && BaseColumns.class.isAssignableFrom(clazz)) {
                    stringBuilder.append(" _id integer primary key autoincrement,");
                } else {
                    // Print out the unique if we are explicitly saying it is
                    String unique = "";
                    if (next.unique) {
                        unique = " " + " UNIQUE";
                    }

                    stringBuilder.append(String.format(" %s %s%s,", next.name, next.type, unique));
                }
            }

            // Removes the comma left after the last column when at least one column was written.
            if (columnInfos.size() > 0 || clazz.isAssignableFrom(BaseColumns.class)) {
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }

        // Adds one table-level constraint over the Alias names. For example, the names a and b
        // give ", UNIQUE (a,b)".
        if (clazz.isAnnotationPresent(Alias.class)) {
            Alias alias = (Alias) clazz.getAnnotation(Alias.class);
            stringBuilder.append(String.format(", UNIQUE (%s)", TextUtils.join(",", alias.names())));
        }

        stringBuilder.append(");");
        String sql = stringBuilder.toString();
        db.execSQL(stringBuilder.toString());
        Timber.v(sql);
    }


    /**
     * Registry filled by register: class to table name, table names in the order they were
     * registered, table name back to class, and for each class the column names that bulkUpsert
     * uses to find an existing row.
     */
    protected static final HashMap<Class, String> TABLE_MAP = new HashMap<>();
    final static ArrayList<String> TABLE_NAMES = new ArrayList<>();
    final static HashMap<String, Class> CLASS_MAP = new HashMap<>();
    final static HashMap<Class, String[]> UNIQUE = new HashMap<>();

    /**
     * A table name that is already registered is ignored, so the first class registered under a
     * name keeps it. The unique names are the field-level Alias columns plus the class-level Alias
     * names. If columns fails, the class stays registered but gets no UNIQUE entry.
     */
    public static void register(Class<?> clazz, String tableName) {
        if (!TABLE_NAMES.contains(tableName)) {
            TABLE_NAMES.size();
            TABLE_NAMES.add(tableName);
            TABLE_MAP.put(clazz, tableName);
            CLASS_MAP.put(tableName, clazz);

            try {
                List<ColumnInfo> categories = columns(clazz);
                ArrayList<String> names = new ArrayList<>();
                for (ColumnInfo info : categories) {
                    if (info.unique) {
                        names.add(info.name);
                    }
                }
                if (clazz.isAnnotationPresent(Alias.class)) {
                    Alias a = (Alias) clazz.getAnnotation(Alias.class);
                    names.addAll(Arrays.asList(a.names()));
                }

                UNIQUE.put(clazz, names.toArray(new String[]{}));
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }

        }
    }

    /**
     * The table name is the lower-cased simple class name, so "UserScore" becomes "userscore",
     * whatever the device's language.
     */
    @SafeVarargs
    public static void register(Class<?>... classes) {
        // A null array is ignored. A class whose lower-cased simple name matches one already
        // registered is dropped by the two-argument register.
        if (classes != null) {
            for (Class<?> clazz : classes) {
                String name = clazz.getSimpleName().toLowerCase(Locale.ROOT);
                register(clazz, name);
            }
        }
    }

    /**
     * Static, so it is shared by all helper instances. It becomes true the first time any of them
     * opens a database.
     */
    private static boolean isOpen;

    @Override
    public void onOpen(SQLiteDatabase db) {
        super.onOpen(db);
        isOpen = true;
    }



    /*
        Methods to build out the where clause
     */
    private Pair<String, String[]> selectFrom(String names[], Object object) {
        // Builds an AND-joined equality clause over the named fields that are non-null on the
        // object, with their values as strings. For example, names {code, tag} with code "k1" and
        // tag null give "code = ? " and the args ["k1"]. A name not declared on the object's own
        // class is logged and skipped.
        ArrayList<String> values = new ArrayList<>(names.length);
        StringBuilder where = new StringBuilder();
        for (String name : names) {
            try {
                Field field = object.getClass().getDeclaredField(name);
                field.setAccessible(true);
                Object value = field.get(object);

                if (value != null) {
                    where.append(name).append(" = ? AND ");
                    values.add(String.valueOf(value));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Cuts the trailing "AND " (4 chars), leaving the space before it. An empty result means
        // no unique field had a value.
        if (where.length() > 0) {
            where.delete(where.length() - 4, where.length());
        }
        return new Pair<>(where.toString(), values.toArray(new String[]{}));
    }

    /*
    Utility for getting Content Values from an Object
    * */
    public static Map<Class, String> TYPE_MAP = new HashMap<Class, String>() {
        {
            // Only these types become columns. A field of any other type, such as a list or a
            // nested object, is left out by both columns and valuesFrom.
            put(Long.class, "INTEGER"); // Long
            put(long.class, "INTEGER"); // Long
            put(Integer.class, "INTEGER");// Integer
            put(int.class, "INTEGER");// Integer
            put(Short.class, "INTEGER");// Short
            put(short.class, "INTEGER");// Short
            // Booleans are stored as the text "true" or "false" through toString, and fromCursor
            // reads them back with parseBoolean.
            put(Boolean.class, "TEXT");// Boolean
            put(boolean.class, "TEXT");// Boolean
            put(Date.class, "TEXT");
            put(String.class, "TEXT");
            put(Double.class, "REAL");
            put(double.class, "REAL");
            put(Float.class, "REAL");
            put(float.class, "REAL");
        }
    };

    /**
     * Copies the object's own declared non-static fields, not inherited ones, into ContentValues
     * as strings keyed by field name. Dates use the format below. Fields of a TYPE_MAP type are
     * added only when non-null, and a declared _id of -1 is left out so SQLite assigns one. An
     * inherited _id, as on RowModel subclasses, is never written. Other types are skipped.
     */
    public static ContentValues valuesFrom(Object object) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        {

            Field[] fields = object.getClass().getDeclaredFields();
            fields:
            for (Field f : fields) {
                if (f.getName() == "serialVersionUID") {
                    Timber.d("Skipped serialVersionUID");
                    continue;
                }
                if (Modifier.isStatic(f.getModifiers())) {
                    continue;
                }
                // Needed to read private fields.
                f.setAccessible(true);

                Object value = f.get(object);
                if (value instanceof Date) {
                    // Dates are stored as local-time text, which fromCursor parses back.
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    values.put(f.getName(), sdf.format((Date) value));
                    continue;
                }

                Iterator<Map.Entry<Class, String>> iterator = TYPE_MAP.entrySet().iterator();
                while (iterator.hasNext()) {
                    Map.Entry<Class, String> next = iterator.next();
                    if (next.getKey().isAssignableFrom(f.getType())) {
                        if (value != null) {
                            if (!("_id").equals(f.getName()) || ((Long) value != -1L))
                                values.put(f.getName(), value.toString());
                        }
                        // Goes on to the next field once a type matched, whether or not a value
                        // was stored.
                        continue fields;
                    }
                }
            }
        }
        Timber.d("Inserting ", values.toString());
        return values;
    }

    /**
     * Inserts all objects in one transaction with CONFLICT_REPLACE, so a row that clashes on a
     * unique column or key is replaced. Each object's class must be registered, because the table
     * comes from TABLE_MAP. A RowModel gets the new row id, which is -1 on failure. Any exception
     * rolls back the whole batch and is rethrown wrapped in a RuntimeException.
     */
    public void bulkInsert(Object[] objects) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object object : objects) {
                long _id = db.insertWithOnConflict(TABLE_MAP.get(object.getClass()), null, valuesFrom(object), SQLiteDatabase.CONFLICT_REPLACE);
                if (object instanceof RowModel) {
                    ((RowModel) object)._id = _id;
                }
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Updates a matching row if there is one and inserts otherwise. All objects are handled in one
     * transaction, which is rolled back and rethrown on any error.
     */
    public void bulkUpsert(Object[] objects) {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Object object : objects) {
                String table = TABLE_MAP.get(object.getClass());
                ContentValues values = valuesFrom(object);
                Pair<String, String[]> where = selectFrom(UNIQUE.get(object.getClass()), object);

                long _id = -1l;
                // A row is matched first on the non-null unique fields, and otherwise on a set
                // RowModel _id. For example, unique names {code} with code "k1" update where "code
                // = ? " with the args ["k1"]. If a row changed, its _id is read back with the same
                // clause; if none changed, the object is inserted.
                if (where.first.length() != 0) {

                    if (db.update(table, values, where.first, where.second) > 0) {
                        _id = queryId(db, table, where.first, where.second);
                    }
                } else if (object instanceof RowModel && ((RowModel) object)._id != -1l) {
                    String[] idArgs = new String[]{String.valueOf(((RowModel) object)._id)};
                    if (db.update(table, values, "_id = ?", idArgs) > 0) {
                        _id = queryId(db, table, "_id = ?", idArgs);
                    }
                }
                if (_id == -1l) {
                    // CONFLICT_IGNORE returns -1 when the insert hits a constraint. In that case a
                    // RowModel keeps its previous _id.
                    _id = db.insertWithOnConflict(table, null, values, SQLiteDatabase.CONFLICT_IGNORE);
                }
                if (object instanceof RowModel && _id != -1l)
                    ((RowModel) object)._id = _id;
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Deletes every row from every registered table but keeps the tables. On an error the stack
     * trace is printed and nothing is rethrown. The transaction is then not marked successful, so
     * it rolls back and no table is emptied.
     */
    public void clearDB() {
        SQLiteDatabase db = this.getWritableDatabase();
        db.beginTransaction();
        try {
            for (Map.Entry<Class, String> next : TABLE_MAP.entrySet()) {
                String stmt = String.format("delete from %s ;", next.getValue());
                db.execSQL(stmt);
                Timber.v(stmt);
            }
            db.setTransactionSuccessful();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            db.endTransaction();
        }
    }

    /**
     * Debug text: the registry, the cached columns, and what sqlite_master and each table actually
     * hold.
     */
    public String describeSchema() {
        StringBuilder sb = new StringBuilder();
        sb.append("Known Tables: ").append(TABLE_MAP.toString());
        sb.append("\n");
        sb.append("Known Columns: ").append(describeCachedColumns());
        sb.append("\n");
        sb.append("Actual: ").append(describeActualDatabase());
        return sb.toString();
    }

    /**
     * Lists every table in sqlite_master with no filter, so SQLite's and Android's own tables are
     * included, then describes each table.
     */
    private String describeActualDatabase() {
        StringBuilder sb = new StringBuilder();
        SQLiteDatabase db = getReadableDatabase();
        List<String> tableNames = new ArrayList<>();
        Cursor c = db.query("sqlite_master", new String[]{"name"}, "type='table'", null, null, null, null);
        if (c.moveToFirst()) {
            sb.append("Actual Tables:");
            do {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(c.getString(0));
                tableNames.add(c.getString(0));
            } while (c.moveToNext());
        }
        if (!c.isClosed()) {
            c.close();
        }
        sb.append("\n");
        describeActualTables(db, tableNames, sb);
        return sb.toString();
    }

    /**
     * Each table is queried in full, but only the first row is shown: each column's name, its
     * Cursor type code (0 null, 1 integer, 2 float, 3 string, 4 blob) and its value as a string.
     * An empty table shows only its name.
     */
    private void describeActualTables(SQLiteDatabase db, List<String> tableNames, StringBuilder sb) {
        for (String name : tableNames) {
            sb.append("\n");
            sb.append("    ").append(name).append(":").append("\n");
            Cursor c = db.query(name, null, null, null, null, null, null);
            if (c.moveToFirst()) {
                int idx = 0;
                String[] colNames = c.getColumnNames();
                for (String colName : colNames) {
                    if (idx > 0) {
                        sb.append("\n");
                    }
                    sb.append("        ").append(colName).append(", type = ").append(c.getType(idx))
                            .append(", example data = ").append(c.getString(idx));
                    idx += 1;
                }
            }
            if (!c.isClosed()) {
                c.close();
            }
        }
    }

    /**
     * Only classes that columns has already been called for appear here.
     */
    private String describeCachedColumns() {
        StringBuilder sb = new StringBuilder();
        Set<Map.Entry<Class, ColumnInfo[]>> columns = COLUMNS.entrySet();
        for (Map.Entry<Class, ColumnInfo[]> info : columns) {
            if (sb.length() > 0) {
                sb.append("\n");
            }
            sb.append(info.getKey()).append(":");
            for (ColumnInfo column : info.getValue()) {
                sb.append("\n    ").append(column);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the _id of the first row that matches, or -1 when no row matches or the query fails.
     * The cursor is closed whenever one was opened.
     */
    private long queryId(SQLiteDatabase db, String table, String where, String[] selection) {
        long id = -1L;
        Cursor c = null;
        try {
            c = db.query(table, new String[]{"_id"}, where, selection, null, null, null, null);
            if (c.moveToFirst()) {
                id = c.getLong(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null) {
                c.close();
            }
        }
        return id;
    }

    /**
     * Builds a new instance through the public no-argument constructor. For each column it looks
     * up a field of the same name, first among the class's own declared fields and then among
     * public ones, including inherited fields; this is how _id reaches RowModel subclasses. A SQL
     * NULL, which getString returns as null, leaves the field at its default. A column with no
     * matching field, or a value that fails to convert, is logged and skipped.
     */
    public <T> T fromCursor(Cursor cursor, Class<?> clazz) {

        String[] columnNames = cursor.getColumnNames();
        Object result = null;
        try {
            result = clazz.newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Class " + clazz.getSimpleName() + " should have a public default constructor");
        }
        for (int idx = 0; idx < columnNames.length; idx++) {
            try {
                Field field;
                try {
                    field = result.getClass().getDeclaredField(columnNames[idx]);
                } catch (NoSuchFieldException ignored) {
                    field = result.getClass().getField(columnNames[idx]);
                }
                field.setAccessible(true);
                Object value = null;
                String stringValue = cursor.getString(idx);
                if (stringValue == null) {
                    continue;
                }
                // Each value is read according to the field's Java type. Boxed types also turn the
                // text "null" into null, and any other type receives the raw string.
                Class<?> type = field.getType();
                if (type.equals(Date.class)) {
                    // Date columns are parsed from the local-time text written by valuesFrom
                    value = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(stringValue);
                } else if (type.equals(Long.class)) {
                    value = "null".equals(stringValue) ? null : cursor.getLong(idx);
                } else if (type.equals(long.class)) {
                    value = cursor.getLong(idx);
                } else if (type.equals(Integer.class)) {
                    value = "null".equals(stringValue) ? null : cursor.getInt(idx);
                } else if (type.equals(int.class)) {
                    value = cursor.getInt(idx);
                } else if (type.equals(Float.class)) {
                    value = "null".equals(stringValue) ? null : cursor.getFloat(idx);
                } else if (type.equals(float.class)) {
                    value = cursor.getFloat(idx);
                } else if (type.equals(Double.class)) {
                    value = "null".equals(stringValue) ? null : cursor.getDouble(idx);
                } else if (type.equals(double.class)) {
                    value = cursor.getDouble(idx);
                } else if (type.equals(Boolean.class)) {
                    // Any text other than "true", ignoring case, parses as false.
                    value = "null".equals(stringValue) ? null : Boolean.parseBoolean(cursor.getString(idx));
                } else if (type.equals(boolean.class)) {
                    value = Boolean.parseBoolean(cursor.getString(idx));
                } else if (type.equals(Short.class)) {
                    value = "null".equals(stringValue) ? null : cursor.getShort(idx);
                } else if (type.equals(short.class)) {
                    value = cursor.getShort(idx);
                } else {
                    value = stringValue;
                }
                field.set(result, value);
            } catch (Exception e) {
                Timber.w(e, "%s: %s", e.getClass().getSimpleName(), e.getMessage());
            }
        }
        return (T) result;
    }

    /**
     * Creates a table for each class registered so far. This runs only when the database file is
     * first made, so a class registered later gets its table only through onUpgrade after a
     * version increase.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
        Iterator<Map.Entry<Class, String>> iterator = TABLE_MAP.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Class, String> next = iterator.next();
            create(db, next.getValue(), next.getKey());
        }
    }

    /**
     * Tables that are registered but missing are created, and existing ones go to
     * MigrationHook.dispatch. This method drops nothing itself and never reads oldVersion or
     * newVersion.
     */
    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Determine what tables don't exist
        Cursor cursor = db.query("sqlite_master", null, "type='table'", null, null, null, null);
        ArrayList<String> existingTables = new ArrayList<>();

        if (cursor != null) {
            for (int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String tableName = cursor.getString(cursor.getColumnIndex("name"));

                existingTables.add(tableName);
            }
        }
        /*
        close the cursor
         */
        if (cursor != null) {
            cursor.close();
        }

        Iterator<Map.Entry<Class, String>> iterator = TABLE_MAP.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<Class, String> next = iterator.next();
            String tableName = next.getValue();

            if (!existingTables.contains(tableName)) {
                create(db, tableName, next.getKey());
            } else {
                MigrationHook.dispatch(db, tableName, next.getKey());
            }
        }

    }

    /**
     * Each builder keeps its own where clause, so a new one is needed for each query.
     */
    public QueryBuilder query(Class modelClass) {
        return new QueryBuilder(this, modelClass);
    }
}
