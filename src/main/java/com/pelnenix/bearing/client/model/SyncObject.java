/*
 * Keeps one table row's column values in a ContentValues and moves them between Java values, the
 * database, parcels and the hub's JSON. Setters turn values into their stored forms (booleans as
 * 1/0, dates as zone-less text), and getters read them back with 0 or null defaults. save() keeps
 * only the keys that are columns of the table, then updates by pk, else by the pk found for the
 * oid, else inserts, all under the database's mutex. The static finders query the class's table
 * and build one instance per cursor row through its no-argument constructor.
 */
package com.pelnenix.bearing.client.model;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import com.pelnenix.bearing.client.annotation.DBContext;
import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Base of the model classes. An object is one row of its class's table: the column values live in
 * one ContentValues keyed by column name, and the subclasses read and write them through the column
 * accessors. The table comes from md_entities (see EntityMetadata), the database from the class's
 * DBContext annotation (none means the active event's database).
 */
public abstract class SyncObject implements Parcelable, IJSONSerializable
{
    private static final String TAG = SyncObject.class.getSimpleName();
    private static final boolean DEBUG = DebugConstants.DEBUG_SQL;

    /**
     * Zone used for created_at, updated_at and every Date given to setValue, so getUTCDate reads
     * them back at the same instant.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * The constructors and setContentValues never leave this null; a null argument becomes an
     * empty ContentValues.
     */
    protected ContentValues values;

    public SyncObject()
    {
        values = new ContentValues();
    }

    /**
     * The given values are used as is, not copied.
     */
    public SyncObject(ContentValues values)
    {
        this.values = values != null ? values : new ContentValues();
    }

    // region column values

    public ContentValues getContentValues()
    {
        return values;
    }

    /**
     * The values as the row the hub takes: all but the local pk.
     */
    public JSONObject toHubRow() throws JSONException
    {
        // Values keep their stored types, so booleans go out as 1/0 and dates as UTC text; pk is
        // skipped because it only numbers the local row.
        JSONObject row = new JSONObject();
        for (Map.Entry<String, Object> value : values.valueSet())
        {
            if (!"pk".equals(value.getKey()))
            {
                row.put(value.getKey(), value.getValue());
            }
        }
        return row;
    }

    /**
     * Used by the parcel creator to replace the values of a freshly made instance; a parcel
     * holding no values gives an empty set.
     */
    private void setContentValues(ContentValues values)
    {
        this.values = values != null ? values : new ContentValues();
    }

    public boolean hasValue(String column)
    {
        // False both for a missing key and for a key put as null, so save() also fills a
        // created_at that was set to null.
        return values.get(column) != null;
    }

    public String getString(String column)
    {
        return values.getAsString(column);
    }

    public int getInt(String column)
    {
        // A missing or null value gives 0, so a stored 0 and no value look the same here; use
        // hasValue to tell them apart.
        Integer value = values.getAsInteger(column);
        return value == null ? 0 : value;
    }

    public long getLong(String column)
    {
        Long value = values.getAsLong(column);
        return value == null ? 0 : value;
    }

    public double getDouble(String column)
    {
        Double value = values.getAsDouble(column);
        return value == null ? 0 : value;
    }

    public boolean getBoolean(String column)
    {
        // The value is passed on as text, so the 1 or 0 that setValue writes arrives as "1" or
        // "0".
        return DatabaseQueryHelper.convertStringToBoolean(values.getAsString(column));
    }

    public Date getDate(String column, TimeZone tz)
    {
        // The zone must be the one the text was written in: text written as 12:00 in UTC and read
        // with a zone two hours ahead gives an instant two hours early.
        return SyncDateHelper.getDate(values.getAsString(column), tz);
    }

    private Date getUTCDate(String column)
    {
        return getDate(column, UTC);
    }

    /**
     * Booleans are stored as 1/0 and dates as UTC text; other objects as their toString().
     */
    public void setValue(String column, Object value)
    {
        // The order of the checks matters: Integer, Short and Byte are caught before the general
        // Number case and stored as int, Long stays long, and any other Number, such as a Float of
        // 2.5, is stored as the double 2.5.
        if (value == null)
        {
            values.putNull(column);
        }
        else if (value instanceof String)
        {
            values.put(column, (String) value);
        }
        else if (value instanceof Integer || value instanceof Short || value instanceof Byte)
        {
            values.put(column, ((Number) value).intValue());
        }
        else if (value instanceof Long)
        {
            values.put(column, (Long) value);
        }
        else if (value instanceof Number)
        {
            values.put(column, ((Number) value).doubleValue());
        }
        else if (value instanceof Boolean)
        {
            values.put(column, ((Boolean) value) ? 1 : 0);
        }
        else if (value instanceof Date)
        {
            values.put(column, SyncDateHelper.formatForDB((Date) value, UTC));
        }
        else if (value instanceof byte[])
        {
            values.put(column, (byte[]) value);
        }
        else
        {
            values.put(column, value.toString());
        }
    }

    /**
     * Unlike setValue, the date is written in the caller's zone; the text does not record it, so
     * readers must pass the same zone to getDate.
     */
    public void setDate(String column, Date value, TimeZone tz)
    {
        if (value == null)
        {
            values.putNull(column);
        }
        else
        {
            values.put(column, SyncDateHelper.formatForDB(value, tz));
        }
    }

    /**
     * Copies the stored text unchanged, so the date keeps the zone it was written in.
     */
    public void copyDateValueFromSyncObject(SyncObject from, String fromColumn, String toColumn)
    {
        // A null source object stores null in the target column.
        values.put(toColumn, from == null ? null : from.getString(fromColumn));
    }

    public long getId()
    {
        // 0 when the object has no pk yet; save and delete treat any value of 0 or less as no
        // known row.
        return getLong("pk");
    }

    public void setId(long id)
    {
        values.put("pk", id);
    }

    public String getOid()
    {
        return getString("oid");
    }

    public void setOid(String oid)
    {
        values.put("oid", oid);
    }

    public Date getCreatedAt()
    {
        return getUTCDate("created_at");
    }

    public void setCreatedAt(Date date)
    {
        setValue("created_at", date);
    }

    public Date getUpdatedAt()
    {
        return getUTCDate("updated_at");
    }

    public void setUpdatedAt(Date date)
    {
        setValue("updated_at", date);
    }

    // endregion

    // region table and database

    public String getTableName()
    {
        // Null when the class has no table; save returns -1, delete and getCount return 0 and the
        // finders return nothing in that case.
        return EntityMetadata.tableNameForClass(getClass());
    }

    public DBContextType getDBContextType()
    {
        return dbContextTypeForClass(getClass());
    }

    private static DBContextType dbContextTypeForClass(Class<?> clazz)
    {
        DBContext annotation = clazz == null ? null : clazz.getAnnotation(DBContext.class);
        // A class without the annotation lives in the active event's database.
        return annotation == null ? DBContextType.EVENT : annotation.value();
    }

    private static DatabaseQueryHelper queryHelper()
    {
        return StorageManager.getInstance().getDatabaseQueryHelper();
    }

    // endregion

    // region persistence

    /**
     * Updates the row with this object's pk, or else the row with its oid, or else inserts a new
     * row. Only values whose key is a column of the table are written. created_at and updated_at
     * are set to now when unset.
     *
     * @return the row's pk, or -1 on failure
     */
    public long save()
    {
        String table = getTableName();
        DBContextType type = getDBContextType();
        if (table == null)
        {
            CCLogger.error(TAG, "save", "no table for " + getClass().getName());
            return -1;
        }
        // One instant for both fields, so a new row's created_at equals its updated_at.
        Date now = new Date();
        if (!hasValue("created_at"))
        {
            setCreatedAt(now);
        }
        if (!hasValue("updated_at"))
        {
            setUpdatedAt(now);
        }
        // Keys that are not columns of the table are dropped, so extra values held in memory never
        // reach the insert or update; pk is left out because it is only used in the where clause.
        Set<String> columns = EntityMetadata.columnsForTable(table, type);
        ContentValues row = new ContentValues();
        for (Map.Entry<String, Object> entry : values.valueSet())
        {
            if (columns.contains(entry.getKey()) && !"pk".equals(entry.getKey()))
            {
                putObject(row, entry.getKey(), entry.getValue());
            }
        }
        DatabaseQueryHelper helper = queryHelper();
        // The oid lookup and the write happen under one lock, so two saves of the same new oid
        // that both take this mutex cannot both miss the lookup and insert twice.
        synchronized (StorageManager.getMutexObject(type))
        {
            long id = getId();
            // An object with an oid but no pk, such as one built from hub data, takes the pk of
            // the existing row, e.g. 42, and that row is updated instead of duplicated.
            if (id <= 0 && getOid() != null)
            {
                id = pkForOid(helper, type, table, getOid());
            }
            if (id > 0)
            {
                if (helper.update(type, table, row, "pk = ?", new String[]{String.valueOf(id)}) > 0)
                {
                    setId(id);
                    return id;
                }
                // The update matched no row, so the row is inserted again with the same pk rather
                // than a new one.
                row.put("pk", id);
            }
            // Insert gives -1 on failure; the object's pk is then left as it was.
            long newId = helper.insert(type, table, row);
            if (newId != -1)
            {
                setId(newId);
            }
            if (DEBUG) CCLogger.log(TAG, "save", table + " pk = " + newId);
            return newId;
        }
    }

    /**
     * With updated_at already set, save() keeps this value instead of now; created_at is still
     * filled in when missing.
     */
    public long saveWithUpdatedAt(Date updatedAt)
    {
        setUpdatedAt(updatedAt);
        return save();
    }

    /**
     * Deletes the row with this object's pk, or with its oid when it has no pk.
     *
     * @return the number of rows deleted
     */
    public int delete()
    {
        String table = getTableName();
        if (table == null)
        {
            return 0;
        }
        // The pk wins; the oid is used only for objects never saved or loaded with a pk.
        if (getId() > 0)
        {
            return queryHelper().delete(getDBContextType(), table, "pk = ?", new String[]{String.valueOf(getId())});
        }
        if (getOid() != null)
        {
            return queryHelper().delete(getDBContextType(), table, "oid = ?", new String[]{getOid()});
        }
        return 0;
    }

    /**
     * Deletes the rows of the class's table with the given oids.
     */
    public static int delete(Class<? extends SyncObject> clazz, String[] oids)
    {
        String table = EntityMetadata.tableNameForClass(clazz);
        if (table == null || oids == null || oids.length == 0)
        {
            return 0;
        }
        // One placeholder per oid, e.g. three oids give "oid IN (?,?,?)", with the oids bound as
        // the arguments.
        StringBuilder where = new StringBuilder("oid IN (");
        for (int i = 0; i < oids.length; i++)
        {
            where.append(i == 0 ? "?" : ",?");
        }
        where.append(')');
        return queryHelper().delete(dbContextTypeForClass(clazz), table, where.toString(), oids);
    }

    /**
     * Takes the first row found for the oid; 0 when there is none or no cursor, which save treats
     * as no existing row.
     */
    private static long pkForOid(DatabaseQueryHelper helper, DBContextType type, String table, String oid)
    {
        long pk = 0;
        Cursor cursor = helper.query(type, false, table, new String[]{"pk"}, "oid = ?", new String[]{oid}, null, null, null, "1");
        if (cursor != null)
        {
            if (cursor.moveToFirst())
            {
                pk = cursor.getLong(0);
            }
            cursor.close();
        }
        return pk;
    }

    /**
     * Copies values with the ContentValues types they already have, so stored types survive the
     * column filter; booleans become 1/0 and any other object its text.
     */
    private static void putObject(ContentValues row, String key, Object value)
    {
        if (value == null)
        {
            row.putNull(key);
        }
        else if (value instanceof String)
        {
            row.put(key, (String) value);
        }
        else if (value instanceof Long)
        {
            row.put(key, (Long) value);
        }
        else if (value instanceof Integer)
        {
            row.put(key, (Integer) value);
        }
        else if (value instanceof Double)
        {
            row.put(key, (Double) value);
        }
        else if (value instanceof Float)
        {
            row.put(key, (Float) value);
        }
        else if (value instanceof Boolean)
        {
            row.put(key, ((Boolean) value) ? 1 : 0);
        }
        else if (value instanceof byte[])
        {
            row.put(key, (byte[]) value);
        }
        else
        {
            row.put(key, value.toString());
        }
    }

    // endregion

    // region finders

    public static <T extends SyncObject> T findFirstByOid(Class<T> clazz, String oid)
    {
        // A null oid gives null without querying.
        return oid == null ? null : findFirstByCriteria(clazz, "oid = ?", new String[]{oid});
    }

    public static <T extends SyncObject> T findFirstByField(Class<T> clazz, String column, String value)
    {
        // A null value is matched with IS NULL, since "= ?" never matches NULL in SQL; the column
        // name is put into the SQL as given, not bound.
        return value == null
                ? findFirstByCriteria(clazz, column + " IS NULL", null)
                : findFirstByCriteria(clazz, column + " = ?", new String[]{value});
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String where)
    {
        return findFirstByCriteria(clazz, where, null);
    }

    public static <T extends SyncObject> T findFirstByCriteria(Class<T> clazz, String where, String[] args)
    {
        // The limit of one row means only the first match in the table's order is read.
        List<T> found = find(clazz, where, args, null, "1");
        return found.isEmpty() ? null : found.get(0);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String orderBy)
    {
        return find(clazz, where, null, orderBy, null);
    }

    public static <T extends SyncObject> List<T> findByCriteria(Class<T> clazz, String where, String[] args, String orderBy)
    {
        return find(clazz, where, args, orderBy, null);
    }

    private static <T extends SyncObject> List<T> find(Class<T> clazz, String where, String[] args, String orderBy, String limit)
    {
        List<T> found = new ArrayList<T>();
        String table = EntityMetadata.tableNameForClass(clazz);
        if (table == null)
        {
            CCLogger.warn(TAG, "find", "no table for " + clazz);
            return found;
        }
        // Null columns selects every column, so each object gets the whole row.
        Cursor cursor = queryHelper().query(dbContextTypeForClass(clazz), false, table, null, where, args, null, null, orderBy, limit);
        if (cursor != null)
        {
            try
            {
                // Rows whose class cannot be made are skipped; the finally closes the cursor even
                // when building an object throws.
                while (cursor.moveToNext())
                {
                    T object = fromCursor(clazz, cursor);
                    if (object != null)
                    {
                        found.add(object);
                    }
                }
            }
            finally
            {
                cursor.close();
            }
        }
        return found;
    }

    public static long getCount(Class<? extends SyncObject> clazz)
    {
        return getCount(clazz, null, null);
    }

    public static long getCount(Class<? extends SyncObject> clazz, String where, String[] args)
    {
        long count = 0;
        String table = EntityMetadata.tableNameForClass(clazz);
        if (table != null)
        {
            // COUNT(*) returns a single row; the count stays 0 when there is no table or no
            // cursor.
            Cursor cursor = queryHelper().query(dbContextTypeForClass(clazz), false, table, new String[]{"COUNT(*)"}, where, args, null, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    count = cursor.getLong(0);
                }
                cursor.close();
            }
        }
        return count;
    }

    /**
     * The cursor's current row as an object of the class, or null when the class can't be made.
     */
    private static <T extends SyncObject> T fromCursor(Class<T> clazz, Cursor cursor)
    {
        T object = newInstance(clazz);
        if (object != null)
        {
            // The new object's own values are handed over to be filled from the cursor's current
            // row.
            DatabaseQueryHelper.cursorRowToContentValues(cursor, object.values);
        }
        return object;
    }

    static <T> T newInstance(Class<T> clazz)
    {
        try
        {
            // setAccessible lets classes with a private no-argument constructor be made; a class
            // without one is logged and gives null.
            Constructor<T> constructor = clazz.getDeclaredConstructor();
            constructor.setAccessible(true);
            return constructor.newInstance();
        }
        catch (Exception e)
        {
            CCLogger.error(TAG, "newInstance", "cannot make " + clazz, e);
            return null;
        }
    }

    // endregion

    // region parcelable

    public static <T> List<T> restoreObjectFromParcelableArray(Parcelable[] parcelables, Class<T> clazz)
    {
        List<T> restored = new ArrayList<T>();
        if (parcelables != null)
        {
            for (Parcelable parcelable : parcelables)
            {
                // An element not of the class makes clazz.cast throw ClassCastException; null
                // elements are added as null.
                restored.add(clazz.cast(parcelable));
            }
        }
        return restored;
    }

    /**
     * The CREATOR of a model class: it rebuilds the object from the parcelled column values.
     */
    public static <T extends SyncObject> Parcelable.Creator<T> creatorFor(final Class<T> clazz)
    {
        return new Parcelable.Creator<T>()
        {
            @Override
            public T createFromParcel(Parcel in)
            {
                // Only the ContentValues is read back, matching what writeToParcel writes.
                T object = newInstance(clazz);
                ((SyncObject) object).setContentValues((ContentValues) in.readParcelable(ContentValues.class.getClassLoader()));
                return object;
            }

            @SuppressWarnings("unchecked")
            @Override
            public T[] newArray(int size)
            {
                // The array is made with the real class, so the cast to T[] holds at run time.
                return (T[]) Array.newInstance(clazz, size);
            }
        };
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        // Only the column values are parcelled; state a subclass keeps outside them does not
        // travel.
        dest.writeParcelable(values, flags);
    }

    // endregion

    /**
     * Objects of one class with the same oid are equal; without an oid only the object itself.
     */
    @Override
    public boolean equals(Object other)
    {
        if (this == other)
        {
            return true;
        }
        // Objects of different classes with the same oid are not equal, and an object without an
        // oid equals only itself.
        if (other == null || other.getClass() != getClass() || getOid() == null)
        {
            return false;
        }
        return getOid().equals(((SyncObject) other).getOid());
    }

    @Override
    public int hashCode()
    {
        // Matches equals; setting a new oid on an object already held in a hash set or map changes
        // its hash, so it will no longer be found there.
        return getOid() == null ? System.identityHashCode(this) : getOid().hashCode();
    }

    @Override
    public String toString()
    {
        // Class name followed by the column values, e.g. for logging.
        return getClass().getSimpleName() + values;
    }
}
