package com.pelnenix.bearing.client.model;

import android.content.ContentValues;

import com.pelnenix.bearing.client.annotation.DBContext.DBContextType;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.net.objectiveresource.ClassUtility;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Which model class stands for which table, read from the app database's md_entities table, and
 * which columns a table and which property types a model class have. Lookups are cached until
 * invalidateCache.
 */
public class EntityMetadata
{
    private static final String MD_ENTITIES = "md_entities";

    private static final Map<String, String> tableNameByClassName = new HashMap<String, String>();
    private static final Map<String, String> classNameByTableName = new HashMap<String, String>();
    private static final Map<String, Set<String>> columnsByTable = new HashMap<String, Set<String>>();
    private static final Map<String, Class<?>> propertyTypes = new HashMap<String, Class<?>>();

    public static synchronized void invalidateCache()
    {
        tableNameByClassName.clear();
        classNameByTableName.clear();
        columnsByTable.clear();
    }

    /**
     * The table of the class, or of its nearest superclass that has one.
     */
    public static String tableNameForClass(Class<?> clazz)
    {
        for (Class<?> current = clazz; current != null && current != SyncObject.class; current = current.getSuperclass())
        {
            String table = tableNameForClassName(current.getSimpleName());
            if (table != null)
            {
                return table;
            }
        }
        return null;
    }

    /**
     * The table of the model class with this simple name, e.g. "Session" gives "activities".
     */
    public static synchronized String tableNameForClassName(String className)
    {
        if (className == null)
        {
            return null;
        }
        if (MdEntity.class.getSimpleName().equals(className))
        {
            return MD_ENTITIES;
        }
        if (!tableNameByClassName.containsKey(className))
        {
            tableNameByClassName.put(className, lookUp("db_table_name", "model_class_base_name", className));
        }
        return tableNameByClassName.get(className);
    }

    /**
     * The simple name of the model class of the table, e.g. "activities" gives "Session".
     */
    public static synchronized String modelClassNameForTableName(String tableName)
    {
        if (tableName == null)
        {
            return null;
        }
        if (!classNameByTableName.containsKey(tableName))
        {
            classNameByTableName.put(tableName, lookUp("model_class_base_name", "db_table_name", tableName));
        }
        return classNameByTableName.get(tableName);
    }

    public static Class<? extends SyncObject> modelClassForTableName(String tableName)
    {
        return ClassUtility.classWithRelativeString(modelClassNameForTableName(tableName));
    }

    public Class<? extends SyncObject> getModelClassForTableName(String tableName)
    {
        return modelClassForTableName(tableName);
    }

    private static String lookUp(String column, String byColumn, String value)
    {
        List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(DBContextType.APP,
                "SELECT " + column + " FROM " + MD_ENTITIES + " WHERE " + byColumn + " = ? LIMIT 1", new String[]{value});
        return rows.isEmpty() ? null : rows.get(0).getAsString(column);
    }

    /**
     * The column names of the table in the app database or the active event's database; empty when
     * the table does not exist.
     */
    public static synchronized Set<String> columnsForTable(String tableName, DBContextType type)
    {
        String key = (type == DBContextType.APP ? "" : StorageManager.getEventDatabaseOid()) + "/" + tableName;
        Set<String> columns = columnsByTable.get(key);
        if (columns == null)
        {
            columns = new HashSet<String>();
            List<ContentValues> rows = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(type,
                    "PRAGMA table_info(\"" + tableName.replace("\"", "\"\"") + "\")", null);
            for (ContentValues row : rows)
            {
                columns.add(row.getAsString("name"));
            }
            if (!columns.isEmpty())
            {
                columnsByTable.put(key, columns);
            }
        }
        return columns;
    }

    /**
     * The type of the class's property for a column: the return type of its public get/is getter,
     * else the parameter type of its public one-argument setter; null when it has neither.
     */
    public static synchronized Class<?> propertyTypeForClassWithName(Class<?> clazz, String columnName)
    {
        String key = clazz.getName() + "#" + columnName;
        if (propertyTypes.containsKey(key))
        {
            return propertyTypes.get(key);
        }
        String camel = JSONStringUtility.camelizeString(columnName);
        String property = Character.toUpperCase(camel.charAt(0)) + camel.substring(1);
        Class<?> type = null;
        for (Method method : clazz.getMethods())
        {
            String name = method.getName();
            if (method.getParameterTypes().length == 0 && method.getReturnType() != void.class
                    && (name.equals("get" + property) || name.equals("is" + property)))
            {
                type = method.getReturnType();
                break;
            }
            if (type == null && method.getParameterTypes().length == 1 && name.equals("set" + property))
            {
                type = method.getParameterTypes()[0];
            }
        }
        propertyTypes.put(key, type);
        return type;
    }
}
