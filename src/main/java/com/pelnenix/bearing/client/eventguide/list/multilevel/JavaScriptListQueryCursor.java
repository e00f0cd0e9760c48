package com.pelnenix.bearing.client.eventguide.list.multilevel;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelnenix.bearing.client.model.ListTemplate;
import com.pelnenix.bearing.client.util.db.DatabaseQueryHelper;
import com.pelnenix.bearing.client.util.db.StorageManager;
import com.pelnenix.exception.DatabaseException;
import com.pelnenix.exception.JavascriptUndefinedException;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.StringUtility;
import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.EcmaError;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.NativeObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Undefined;

/*
 * An object which can respond to SQL generation requests.  The
 * list templates here are inherently JavaScript driven, so this object translates
 * between java and js.
 * The idea of this object is that it can tell other objects about itself and generate
 * query strings for its list template.
 */
public class JavaScriptListQueryCursor extends ScriptableObject
{
    static final String TAG = JavaScriptListQueryCursor.class.getSimpleName();
    private static boolean DEBUG = DebugConstants.DEBUG_LIST;
    
    public static final String OID = "oid";
    
    Map<String, Object> _listParams;
    String _tableName;
    /*
     * The queryParams will have the following fields:
     * 
     * includeOnlyColumns    : OPTIONAL : if non-null, the set of columns to be returned from the database.  If this is present, no other fields need be specified.
     * includeExtraColumns   : OPTIONAL : if non-null, the set of columns that will be added to the columns extracted from the underlying table
     * whereLike             : OPTIONAL : if non-null, the set of columns to constrain with SQL LIKE boolean operator
     * whereNotLike          : OPTIONAL : if non-null, the set of columns to constrain with SQL NOT LIKE boolean operator
     * whereEqualsNumeric    : OPTIONAL : if non-null, the set of columns to constrain with SQL = boolean operator
     * whereNotEqualsNumeric : OPTIONAL : if non-null, the set of columns to constrain with SQL <> boolean operator
     * whereEqualsAlpha      : OPTIONAL : if non-null, the set of columns to constrain with SQL = boolean operator.  Values are quoted (')
     * whereNotEqualsAlpha   : OPTIONAL : if non-null, the set of columns to constrain with SQL <> boolean operator.  Values are quoted (')
     * whereNull             : OPTIONAL : if non-null, the set of columns to constrain with SQL IS NULL boolean operator
     * whereNotNull          : OPTIONAL : if non-null, the set of columns to constrain with SQL IS NOT NULL boolean operator
     * whereInNumeric           : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  IN
     * whereNotInNumeric        : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  NOT IN
     * whereInAlpha             : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  IN
     * whereNotInAlpha          : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  NOT IN
     * orderBy               : OPTIONAL : if non-null, the set of columns to order by
     */
    Map<String, Object> _queryParams;
    Function _callback;
    boolean hasAssets;


    public Map<String, Object> getListParams()
    {
        return _listParams;
    }

    
    public void setListParams(Map<String, Object> listParams)
    {
        this._listParams = listParams;
    }

    
    public String getTableName()
    {
        return _tableName;
    }

    
    public void setTableName(String tableName)
    {
        _tableName = tableName;
    }


    public Map<String, Object> getQueryParams()
    {
        return _queryParams;
    }

    
    public void setQueryParams(Map<String, Object> queryParams)
    {
        _queryParams = queryParams;
    }


    public Function getCallback()
    {
        return _callback;
    }
    
    
    public void setCallback(Function callback)
    {
        this._callback = callback;
    }

    
    @Override
    public String getClassName()
    {
        return getClass().getSimpleName();
    }    

    /*
     * Given a list template and a bindvariable value dictionary, execute the bindvariable in the template to get a real query cursor back.
     */
    public static JavaScriptListQueryCursor createUsingListTemplateAndBindVariables(ListTemplate theTemplate, Map<String, Object> bindVariables)
    {
        JavaScriptListQueryCursor toReturn = null;
        if (theTemplate == null)
        {
            toReturn = null;
        }
        else
        {
            if (bindVariables == null)
            {
                bindVariables = new HashMap<String, Object>();
            }
            JavaScriptListQueryCursor queryCursor = new JavaScriptListQueryCursor();
            
            Context cx = Context.enter();
            try
            {
                cx.setOptimizationLevel(-1);
                cx.setLanguageVersion(Context.VERSION_1_7);

                Scriptable scope = cx.initStandardObjects();
                
                try
                {
                    ScriptableObject.defineClass(scope, JavaScriptListQueryCursor.class);
                }
                catch (InvocationTargetException e)
                {
                    CCLogger.log(e.getLocalizedMessage());
                }
                catch (IllegalAccessException e)
                {
                    CCLogger.log(e.getLocalizedMessage());
                }
                catch (InstantiationException e)
                {
                    CCLogger.log(e.getLocalizedMessage());
                }
                
                /*
                 * Compile the function that will return the query cursor, and then execute the function, and return
                 * the object.  This converts the token "queryCursor" in the core javascript function name -- highly
                 * dependent upon the function name.
                 */
                String scriptTextString = theTemplate.getJavascriptTemplate().replaceFirst("queryCursor", "cursor.queryCursor");
                scriptTextString = "function createQueryCursor(params) { var cursor = new JavaScriptListQueryCursor();" + scriptTextString + "}";
                Function createQueryCursorFunction = cx.compileFunction(scope, scriptTextString, "createQueryCursor", 0, null);

                /*
                 * Now, execute the compiled function.
                 */
                NativeObject param = new NativeObject();
                Iterator<String> bindVariableNames = bindVariables.keySet().iterator();

                while(bindVariableNames.hasNext())
                {
                    String bindVariableName = bindVariableNames.next();
                    Object bindVariableValue = bindVariables.get(bindVariableName);
                    
                    /*
                     * Some Java structures (like String[]) lose their type information on the way to javascript.  Turn them into
                     * ArrayList<String> so it remains type safe as the object passes to Rhino.
                     */
                    if (bindVariableValue instanceof String[])
                    {
                        String[] arrayValue = (String[])bindVariableValue;
                        ArrayList<String> arrayListValue = new ArrayList<String>(arrayValue.length);
                        for (String current : arrayValue)
                        {
                            arrayListValue.add(current);
                        }
                        param.put(bindVariableName,  param, arrayListValue);
                    }
                    else
                    {
                        param.put(bindVariableName,  param, bindVariableValue);
                    }
                }
                Object[] functionParams = {param};
                toReturn = (JavaScriptListQueryCursor) createQueryCursorFunction.call(cx, scope, queryCursor, functionParams);
                toReturn.setHasAssets(scriptTextString, bindVariables);
            }
            finally
            {
                Context.exit();
            }
        }
        return toReturn;
    }

    
    /*
     * Translate the javascript object back to normal Java elements.
     */
    public static Object toJava(Object sObj)
    {
        Object toReturn = null;

        if (sObj instanceof NativeObject)
        {
            toReturn = new HashMap<String, Object>();

            for (Object sKeyAsObject : ((NativeObject)sObj).getIds())
            {
                String sKey = sKeyAsObject.toString();
                try
                {
                    Object currentValue = toJava(((NativeObject)sObj).get(sKey, null));
                    if (currentValue != null)
                    {
                        ((Map<String, Object>) toReturn).put(sKey, currentValue);
                    }
                }
                catch (RuntimeException e)
                {
                    String errorMessage = e.getLocalizedMessage() + ": Exception in Map, key '" + sKey + "'";
                    CCLogger.error("CCLogger.error(String): " + errorMessage + " errorMessage: " + e.getMessage());
                }
            }
        }
        else if (sObj instanceof NativeArray)
        {
            toReturn = new ArrayList<Object>();

            for (Object sIndexAsObject : ((NativeArray)sObj).getIds())
            {
                int sIndex = ((Integer)sIndexAsObject).intValue();
                try
                {
                    Object currentValue = toJava(((NativeArray)sObj).get(sIndex, null));
                    ((ArrayList<Object>) toReturn).add(currentValue);
                }
                catch (RuntimeException e)
                {
                    String errorMessage = e.getLocalizedMessage() + ": Exception in List, index '" + sIndex + "'";
                    CCLogger.error("Logger.error(String): " + errorMessage + " errorMessage: " + e.getMessage());
                    throw new RuntimeException(errorMessage);
                }
            }
        }
        else if (sObj instanceof Undefined)
        {
            throw new RuntimeException(String.format("Throwing Exception: A variable in the params array was undefined for object: " + sObj));
        }
        else
        {
            toReturn = sObj;
        }
        return toReturn;
    }


    /*
     * Translate the javascript object back to JSON.
     */
    @SuppressWarnings("unchecked")
    public static Object toJSON(Object sObj) throws JavascriptUndefinedException
    {
        Object toReturn = null;

        if (sObj instanceof NativeObject)
        {
            JSONObject jsonObject = new JSONObject();
            toReturn = jsonObject;

            for (Object sKeyAsObject : ((NativeObject)sObj).getIds())
            {
                String sKey = sKeyAsObject.toString();
                try
                {
                    Object currentValue = toJSON(((NativeObject)sObj).get(sKey, null));
                    if (currentValue == null)
                    {
                        /*
                         * If the javascript was unset or unbound, we need to add null so as not to break the json deserialization.
                         * The goal of the null is to provide the same cursor as SQL would return null -- allow server developers
                         * to be able to leave references to a column dangling so that when accessed during runtime, the fact that
                         * the column isn't defined won't cause a fault.
                         */
                        currentValue = JSONObject.NULL;
                    }
                    jsonObject.put(sKey, currentValue);
                }
                catch (JSONException e)
                {
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e, sKey), e);
                    return null;
                }
                catch (JavascriptUndefinedException e)
                {
                    /*
                     * This is the catch where the undefined values are caught.
                     */
                    CCLogger.error(TAG, "toJSON", String.format("encountered exception %s for key %s", e, sKey), e);
                    try
                    {
                        jsonObject.put(sKey, JSONObject.NULL);
                    }
                    catch (JSONException e1)
                    {
                        CCLogger.error(TAG, "toJSON: failed to convert null to json for key=" + sKey);
                        throw new JavascriptUndefinedException(String.format("Javascript unbound for key %s.  %s", sKey, e.getMessage()));
                    }
                }
            }
        }
        else if (sObj instanceof NativeArray)
        {
            JSONArray jsonArray = new JSONArray();
            toReturn = jsonArray;

            for (Object sIndexAsObject : ((NativeArray)sObj).getIds())
            {
                int sIndex = ((Integer)sIndexAsObject).intValue();
                Object currentValue = toJSON(((NativeArray)sObj).get(sIndex, null));
                jsonArray.put(currentValue);
            }
        }
        else if (sObj instanceof Undefined)
        {
            CCLogger.warn(TAG, "toJSON: " + String.format("A variable in the params array was undefined for object: " + sObj));
            toReturn = JSONObject.NULL;
        }
        else
        {
            toReturn = sObj;
        }
        return toReturn;
    }

    
    /*
     * The javascript queryCursor(listParams, tableName, queryParams, callback) call; initializes this cursor.
     */
    public JavaScriptListQueryCursor jsFunction_queryCursor(ScriptableObject listParams, String tableName, ScriptableObject queryParams, Function callback)
    {
        Map<String, Object> listParamsJava = null;
        Map<String, Object> queryParamsJava = null;
        
        try
        {
            listParamsJava = (Map<String, Object>) toJava(listParams);
        }
        catch (ClassCastException e)
        {
            CCLogger.warn(JavaScriptListQueryCursor.class, "jsFunction_queryCursor", e.getMessage());
        }
        try
        {
            queryParamsJava = (Map<String, Object>) toJava(queryParams);
        }
        catch (ClassCastException e)
        {
            CCLogger.warn(JavaScriptListQueryCursor.class, "jsFunction_queryCursor", e.getMessage());
        }
        initialize(listParamsJava, tableName, queryParamsJava, callback);
        
        return this;
    }

    
    protected void initialize(Map<String, Object> listParams, String tableName, Map<String, Object> queryParams, Function callback)
    {
        if (listParams == null)
        {
            this._listParams = new HashMap<String, Object>();
        }
        else
        {
            this._listParams = listParams;
        }
        if (queryParams == null)
        {
            this._queryParams = new HashMap<String, Object>();
        }
        else
        {
            this._queryParams = queryParams;
        }
        this._tableName = tableName;
        this._callback = callback;
    }


    /*
     * Returns the mapping for the columns to use instead of the table's columns.
     */
    protected Map<String, String> includeOnlyColumns()
    {
        Map<String, String> toReturn = null;

        try
        {
            toReturn = (Map<String, String>)getQueryParams().get("includeOnlyColumns");
        }
        catch (ClassCastException e)
        {
            CCLogger.warn(JavaScriptListQueryCursor.class, "includeOnlyColumns", e.getMessage());
        }

        return toReturn;
    }
    
    
    /*
     * Returns the mapping for the additional columns that the full column result need to include.
     */
    protected Map<String, String> includeExtraColumns()
    {
        Map<String, String> toReturn = null;

        try
        {
            toReturn = (Map<String, String>)getQueryParams().get("includeExtraColumns");
        }
        catch (ClassCastException e)
        {
            CCLogger.warn(JavaScriptListQueryCursor.class, "includeExtraColumns", e.getMessage());
        }

        return toReturn;
    }
    
    
    /*
     * Reads the table's columns with PRAGMA table_info.
     */
    protected static Map<String, String> columnsForTable(String tableName)
    {
        Map<String, String> toReturn = null;
        
        if (tableName == null)
        {
            toReturn = null;
        }
        else
        {
            toReturn = new HashMap<String, String>();
            String metadataQuery = "PRAGMA table_info('" + tableName + "')";
            List<ContentValues> resultSet = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(metadataQuery);

            for (ContentValues values : resultSet)
            {
                /*
                 * Map from regular SQL result column name to key in the user interface.  For now, make them the same.
                 */
                String columnName = values.getAsString("name");
                toReturn.put(columnName, columnName);
            }
        }

        return toReturn;
    }

    
    private static Map<String, String> columnNameReplacements = null;
    
    protected static Map<String, String> columnNameReplacements()
    {
        if (columnNameReplacements == null)
        {
            columnNameReplacements = new HashMap<String, String>();
            columnNameReplacements.put("YEAR *\\((.*)\\)", "strftime('%Y', $1)");
            columnNameReplacements.put("MONTH *\\((.*)\\)", "strftime('%m', $1)");
            columnNameReplacements.put("DAY *\\((.*)\\)", "strftime('%d', $1)"); // Use %j for days of the year
            columnNameReplacements.put("HOUR *\\((.*)\\)", "strftime('%H', $1)");
            columnNameReplacements.put("MINUTE *\\((.*)\\)", "strftime('%M', $1)");
            columnNameReplacements.put("DAYOFWEEK *\\((.*)\\)", "strftime('%w', $1)");  // 0-6 like Javascript
            columnNameReplacements.put("DATE *\\((.*)\\)", "strftime('%Y-%m-%d', $1)");
            columnNameReplacements.put("TIME *\\((.*)\\)", "strftime('%H:%M:%S', $1)");
        }
        return columnNameReplacements;
    }

    
    protected String translateSqlFunctionInColumn(String queryColumn)
    {
        Map<String, String> columnNameReplacements = columnNameReplacements();
        String toReturn = queryColumn;

        /*
         * Apply each replacement: the key is a regular expression, the value replaces its match.
         */
        for (String currentRegexMatch : columnNameReplacements.keySet())
        {
            String currentReplacement = columnNameReplacements.get(currentRegexMatch);
            toReturn = toReturn.replaceAll(currentRegexMatch, currentReplacement);
        }
        
        return toReturn;
    }
    /*
     * Translates the common SQL functions YEAR, MONTH, DAY, HOUR, MINUTE, DAYOFWEEK, DATE and TIME
     * in each column to their SQLite strftime form.
     */
    protected Map<String, String> translateSqlFunctionsInColumns(Map<String, String> queryColumns)
    {
        Map<String, String> translatedColumns = null;
        
        if (queryColumns == null)
        {
            translatedColumns = null;
        }
        else
        {
            translatedColumns = new HashMap<String, String>();
            Set<String> keys = queryColumns.keySet();
            
            for (String key : keys)
            {
                String currentColumn = queryColumns.get(key);
                String translatedColumn = translateSqlFunctionInColumn(currentColumn);
                if (translatedColumn != null)
                {
                    translatedColumns.put(key, translatedColumn);
                }
            }
        }
        
        return translatedColumns;
    }

    
    protected Map<String, String> getQueryColumns()
    {
        Map<String, String> toReturn = new HashMap<String, String>();

        Map<String, String> includeOnlyColumns = includeOnlyColumns();
        if (includeOnlyColumns != null)
        {
            toReturn = translateSqlFunctionsInColumns(includeOnlyColumns);
        }
        else
        {
            Map<String, String> columns = columnsForTable(getTableName());
            if (columns != null)
            {
                toReturn.putAll(columns);
            }
            Map<String, String> includeExtraColumns = includeExtraColumns();
            if (includeExtraColumns != null)
            {
                Map<String, String> translatedIncludeColumns = translateSqlFunctionsInColumns(includeExtraColumns);
                toReturn.putAll(translatedIncludeColumns);
            }
        }
        return toReturn;
    }


    /*
     * Builds the column list of the SELECT statement:
     * 
     *   column_name AS result_name, ...
     */
    protected String getQueryColumnString()
    {
        Map<String, String> queryColumns = getQueryColumns();
        boolean isFirst = true;
        StringBuilder toReturn = new StringBuilder();

        if (queryColumns != null)
        {
            for (String currentString : queryColumns.keySet())
            {
                String value = queryColumns.get(currentString);
                if (!isFirst)
                {
                    toReturn.append(", ");
                }
                isFirst = false;
                toReturn.append(value).append(" AS ").append(currentString);
            }
        }
        return toReturn.toString();
    }
    
    
    public String selectClause()
    {
        return "SELECT DISTINCT " + getQueryColumnString() + " FROM " + getTableName() + " ";
    }
    
    
    public String selectCountClause()
    {
        return String.format("SELECT COUNT(*) AS %s FROM (SELECT DISTINCT %s FROM %s", "result_count", getQueryColumnString(), getTableName());
    }

    
    protected List<String> getQueryParamListStringValue(String theKey)
    {
        List<String> toReturn = null;
        
        try
        {
            toReturn = (List<String>) getQueryParams().get(theKey);
        }
        catch (ClassCastException e)
        {
            CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamListStringValue", e.getMessage());
        }
        
        return toReturn;
    }


    protected Map<String, String> getQueryParamMapStringStringValue(String theKey)
    {
        Map<String, String> toReturn = null;
        
        if (theKey == null)
        {
            toReturn = null;
        }
        else
        {
            try
            {
                toReturn = (Map<String, String>) getQueryParams().get(theKey);
            }
            catch (ClassCastException e)
            {
                CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamMapStringStringValue", e.getMessage());
            }
        }
        
        return toReturn;
    }
    
    
    protected Map<String, List<String>> getQueryParamMapStringListValue(String theKey)
    {
        Map<String, List<String>> toReturn = null;
        
        if (theKey == null)
        {
            toReturn = null;
        }
        else
        {
            try
            {
                toReturn = (Map<String, List<String>>) getQueryParams().get(theKey);
            }
            catch (ClassCastException e)
            {
                CCLogger.warn(JavaScriptListQueryCursor.class, "getQueryParamMapStringListValue", e.getMessage());
            }
        }
        
        return toReturn;
    }
    
    
    protected String groomAlphaValueForSql(String alphaValue)
    {
        String toReturn = alphaValue;
        
        if (toReturn == null)
        {
            toReturn = null;
        }
        else
        {
            /*
             * Strip whitespace from the front and end of the value, and then replace ' with '' so SQL is happy.
             */
            toReturn = alphaValue.trim().replaceAll("'", "''");
        }
        
        return toReturn;
    }
    
    
    /*
     * Returns the multiple value RHS whereClauseFor the given property list.
     * 
     * Tracks SQL keywords to analyze (bool operator):
     *   whereInNumeric        : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  IN
     *   whereNotInNumeric     : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  NOT IN
     *   whereInAlpha          : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  IN
     *   whereNotInAlpha       : OPTIONAL : if non-null, the set of columns to constrain with SQL boolean operator  NOT IN
     *   
     * eg:
     *   
     * SQL Sample #1
     *   WHERE 0=0 AND tag_oid IN ('153187','106938','143535','151218')
     */
    protected String multiValueRHSWhereClauseFor(String queryParamName, String operator, boolean singleQuoteValues)
    {
        StringBuilder toReturn = new StringBuilder();
        
        if (queryParamName == null || operator == null)
        {
            // nothing
        }
        else
        {
            /*
             * The InAlpha has the form:
             *    whereInAlpha: {
             *      tag_oid: ['153187','106938','143535','151218'],
             *      some_other_oid: ['111', '222', '333']
             *    }
             *        
             * which we'll need to convert to SQL for the key: 
             * 
             *  AND tag_oid IN ('153187','106938','143535','151218')
             */
            Map<String, List<String>> whereDict = getQueryParamMapStringListValue(queryParamName);
            if (whereDict == null)
            {
                // nothing to do
            }
            else
            {
                for (String currentKey : whereDict.keySet())
                {
                    List<String> currentValueArray = whereDict.get(currentKey);
                    if (currentValueArray != null && currentValueArray.size() > 0)
                    {
                        toReturn
                            .append(" AND ")
                            .append(currentKey)
                            .append(" ")
                            .append(operator).append(" (");
                        
                        boolean isFirst = true;
                        for (String currentValue : currentValueArray)
                        {
                            currentValue = groomAlphaValueForSql(currentValue);

                            if (singleQuoteValues)
                            {
                                if (!isFirst)
                                {
                                    toReturn.append(",");
                                }
                                toReturn.append("'").append(currentValue).append("'");
                            }
                            else
                            {
                                if (currentValue.length() > 0)
                                {
                                    if (!isFirst)
                                    {
                                        toReturn.append(",");
                                    }
                                    toReturn.append(currentValue);
                                }
                            }
                            isFirst = isFirst && !singleQuoteValues && currentValue.length() == 0;
                        }
                        toReturn.append(")");
                    }
                }
            }
        }
        
        return toReturn.toString();
    }

    
    /*
     * Returns the unary whereClauseFor the given property list.
     *   whereNull and whereNotNull
     *   
     *   eg:
     *   WHERE 0=0 ... AND some_field IS NULL ...
     */
    protected String unaryValueWhereClauseFor(String queryParamName, String operator)
    {
        StringBuilder toReturn = new StringBuilder();
        
        if (queryParamName == null || operator == null)
        {
            // nothing
        }
        else
        {
            /*
             * The unary values have the form:
             *    whereNull: [tag_oid, some_other_oid],
             * 
             *  which we'll need to convert to SQL for all of the items, so we get a number of constraints.
             */
            List<String> columns = getQueryParamListStringValue(queryParamName);
            if (columns == null)
            {
                // nothing to do
            }
            else
            {
                for (String currentColumn : columns)
                {
                    String currentKeyTranslated = translateSqlFunctionInColumn(currentColumn);
                    toReturn
                        .append(" AND ")
                        .append(currentKeyTranslated)
                        .append(" ")
                        .append(operator)
                        .append(" ");
                }
            }
        }
        
        return toReturn.toString();
    }
    
        
    /*
     * Returns the single value RHS whereClauseFor the given property list.  Types include the tracked keywords:
     *   whereLike, whereNotLike, 
     *   whereEqualsNumeric, whereNotEqualsNumeric, whereEqualsAlpha, whereNotEqualsAlpha, 
     *   
     *   eg:    AND tag_oid = '153865'
     */
    protected String singleValueRHSWhereClauseFor(String queryParamName, String operator, boolean singleQuoteValues)
    {
        StringBuilder toReturn = new StringBuilder();
        
        if (queryParamName == null || operator == null)
        {
            // nothing
        }
        else
        {
            Map<String, String> whereDict = getQueryParamMapStringStringValue(queryParamName);
            if (whereDict == null)
            {
                // nothing to do
            }
            else
            {
                for (String currentKey : whereDict.keySet())
                {
                    String currentValue = whereDict.get(currentKey);
                    String currentKeyTranslated = translateSqlFunctionInColumn(currentKey);
                    String currentValueTranslated = translateSqlFunctionInColumn(currentValue);
                    currentValueTranslated = groomAlphaValueForSql(currentValueTranslated);
                    currentValue = groomAlphaValueForSql(currentValue);
                    
                    if (singleQuoteValues)
                    {
                        toReturn
                            .append(" AND ")
                            .append(currentKeyTranslated)
                            .append(" ")
                            .append(operator)
                            .append(" '")
                            .append(currentValueTranslated)
                            .append("'");
                    }
                    else
                    {
                        if (currentValue.length() > 0)
                        {
                            toReturn
                                .append(" AND ")
                                .append(currentKeyTranslated)
                                .append(" ")
                                .append(operator)
                                .append(" ")
                                .append(currentValueTranslated);
                        }
                    }
                }
            }
        }

        return toReturn.toString();
    }


    protected String whereLikeClause()
    {
        return singleValueRHSWhereClauseFor("whereLike", "LIKE", true);
    }


    protected String whereNotLikeClause()
    {
        return singleValueRHSWhereClauseFor("whereNotLike", "NOT LIKE", true);
    }


    protected String whereEqualsNumericClause()
    {
        return singleValueRHSWhereClauseFor("whereEqualsNumeric", "=", false);
    }


    protected String whereNotEqualsNumericClause()
    {
        return singleValueRHSWhereClauseFor("whereNotEqualsNumeric", "<>", false);
    }


    protected String whereEqualsAlphaClause()
    {
        return singleValueRHSWhereClauseFor("whereEqualsAlpha", "=", true);
    }


    protected String whereNotEqualsAlphaClause()
    {
        return singleValueRHSWhereClauseFor("whereNotEqualsAlpha", "<>", true);
    }


    protected String whereNullClause()
    {
        return unaryValueWhereClauseFor("whereNull", "IS NULL");
    }


    protected String whereNotNullClause()
    {
        return unaryValueWhereClauseFor("whereNotNull", "IS NOT NULL");
    }

    
    protected String whereInNumericClause()
    {
        return multiValueRHSWhereClauseFor("whereInNumeric", "IN", false);
    }

    
    protected String whereNotInNumericClause()
    {
        return multiValueRHSWhereClauseFor("whereNotInNumeric", "NOT IN", false);
    }

    
    protected String whereInAlphaClause()
    {
        /*
         * The InAlpha has the form:
         *    whereInAlpha: {
         *      tag_oid: ['153187','106938','143535','151218'],
         *      some_other_oid: ['111', '222', '333']
         *    }
         *        
         * which we'll need to convert to SQL for the key: 
         * 
         *  AND tag_oid IN ('153187','106938','143535','151218')
         */
        return multiValueRHSWhereClauseFor("whereInAlpha", "IN", true);
    }


    protected String whereNotInAlphaClause()
    {
        return multiValueRHSWhereClauseFor("whereNotInAlpha", "NOT IN", true);
    }


    /*
     * Combines all constraints; "0=0" lets every constraint start with AND.
     */
    protected String whereClause()
    {
        String queryString = " WHERE 0=0 "
            + whereLikeClause()                     // LIKE fields
            + whereNotLikeClause()
            + whereEqualsNumericClause()
            + whereNotEqualsNumericClause()
            + whereEqualsAlphaClause()
            + whereNotEqualsAlphaClause()
            + whereNullClause()                     // IS NULL fields
            + whereNotNullClause()
            + whereInNumericClause()
            + whereNotInNumericClause()
            + whereInAlphaClause()
            + whereNotInAlphaClause();

        return queryString;
    }


    protected List<String> orderByColumns()
    {
        List<String> toReturn = null;
        try
        {
            toReturn = (List<String>)getQueryParams().get("orderBy");
        }
        catch (ClassCastException e)
        {
            CCLogger.warn(JavaScriptListQueryCursor.class, "orderByColumns", e.getMessage());
        }

        if (toReturn == null)
        {
            toReturn = new ArrayList<String>();
        }
        
        return toReturn;
    }


    protected String orderClause()
    {
        List<String> orderColumns = orderByColumns();
        StringBuilder toReturn = new StringBuilder();
        toReturn.append(" ORDER BY NULL ");

        for (String currentColumn : orderColumns)
        {
            toReturn.append(String.format(", case typeof(%1$s) when 'integer' then %1$s else UPPER(%1$s) end", currentColumn));
        }
        return toReturn.toString();
    }


    /*
     * The full query: select, where, order and page limit.
     */
    protected String query(MLLDefinition theMLLDefinition)
    {
        String toReturn = selectClause() + whereClause() + orderClause() + limitClause(theMLLDefinition);
        if (DEBUG)
        {
            CCLogger.log(TAG, "query: " + toReturn);
        }

        return toReturn;
    }

    private String limitClause(MLLDefinition theMLLDefinition) {
    	String toReturn = "";
    	if (theMLLDefinition != null) {
	    	toReturn = " LIMIT 25 OFFSET " + theMLLDefinition.getOffset();
    	}
		return toReturn;
	}


	public int totalResultsCount()
    {
        int toReturn = 0;
        String theQuery = queryCount();
        List<ContentValues> theResult = StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(theQuery);
        
        if (theResult == null || theResult.size() != 1)
        {
            // nothing
        }
        else
        {
            Integer theCount = theResult.get(0).getAsInteger("result_count");
            if (theCount != null)
            {
                toReturn = theCount.intValue();
            }
        }
        if (DEBUG)
        {
            CCLogger.log(TAG, "totalResultsCount: " + toReturn);
        }
        return toReturn;
    }
    

    protected String queryCount()
    {
        return String.format("%s %s)", selectCountClause(), whereClause());
    }
    
    
    public Cursor queryResults(MLLDefinition theMLLDefinition)
    {
    	String theQuery = query(theMLLDefinition);
        Cursor toReturn = StorageManager.getInstance().getDatabaseQueryHelper().cursorForRawQuery(theQuery);
        
        if (toReturn != null)
        {
            toReturn.getCount();
        }

        return toReturn;
    }

    
    protected synchronized JSONObject listItemResult(Cursor cursor, int row) throws JavascriptUndefinedException
    {
        JSONObject toReturn = null;
        
        if (cursor != null && !cursor.isClosed())
        {
            Context cx = Context.enter();
            try
            {
                cx.setOptimizationLevel(-1);  // interpreted mode
                Scriptable scope = cx.initStandardObjects();
                ContentValues rowContents = new ContentValues();  // storage for the current row
                
                
                /*
                 * Just get the controller-side row values and use them to construct the params hash for the JS that maps
                 * cursor data into its useful view.  Note, if the moveToPosition doesn't succeed we won't do anything and continue.
                 */
                if (cursor.moveToPosition(row))
                {
                    try
                    {
                        DatabaseQueryHelper.cursorRowToContentValues(cursor, rowContents);
                    }
                    catch (DatabaseException e)
                    {
                        CCLogger.warn(TAG, "listItemResult: attempting to load list while cursor is invalid e=", e.getLocalizedMessage());
                    }
                    NativeObject param = new NativeObject();
                    if (rowContents.valueSet().isEmpty())
                    {
                        CCLogger.warn(TAG, "listItemResult: row contents were empty.  Database query resulted in no columns. position = " + row);
                   }
                    for (Map.Entry<String, Object> currentEntry : rowContents.valueSet())
                    {
                        String columnName = currentEntry.getKey();
                        Object columnValue = currentEntry.getValue();
                        
                        param.put(columnName, param, columnValue);
                    }

                    NativeObject displayItem = new NativeObject();
                    Object[] functionParams = {param, displayItem};
                    
                    if (DEBUG)
                    {
                        CCLogger.log(TAG, "position: " + row + " listItemResult contentvalues = " + rowContents);
                        CCLogger.log(TAG, "position: " + row + " listItemResult javascript params = " + JavaScriptListQueryCursor.toJSON(param));
                    }
                    try
                    {
                        /*
                         * If the template code fails, for example by dereferencing a javascript null object,
                         * Rhino throws an EcmaError.
                         */
                        getCallback().call(cx, scope, this, functionParams);
                    }
                    catch (EcmaError ee)
                    {
                        CCLogger.error(TAG, "listItemResult: ", "javascript execution error", ee);
                    }
                    
                    /*
                     * Convert the display item filled in by the template to JSON.
                     */
                    Object displayItemJava = JavaScriptListQueryCursor.toJSON(displayItem);
                    if (displayItemJava instanceof JSONObject)
                    {
                        try
                        {
                            /*
                             * If the row contains an oid value, force it to be in the result set.
                             */
                            JSONObject displayItemJSONObject = (JSONObject)displayItemJava;
                            if (!displayItemJSONObject.has(OID) && rowContents.containsKey(OID))
                            {
                                displayItemJSONObject.put(OID, rowContents.getAsString(OID));
                            }
                            
                            toReturn = displayItemJSONObject;
                            if (DEBUG)
                            {
                                CCLogger.log(TAG, "position: " + row + " displayItemJSONObject = " + toReturn);
                            }
                        }
                        catch (JSONException e)
                        {
                            CCLogger.error(TAG, "listItemResult", "encountered error " + e.getMessage(), e);
                        }
                    }
                }
                else
                {
                    CCLogger.warn(TAG, String.format("listItemResult: moved to position %d but size was %d", row, cursor.getCount()));
                }
            }
            finally
            {
                Context.exit();
            }
        }
        else
        {
            // We've been given a null or closed cursor.  Return sanely.
            CCLogger.warn(TAG, "listItemResult: result was requested but cursor is closed.");
        }
        
        return toReturn;
    }

    /**
     * 
     * v_activities. Based on the bookmark and activity_date in the bindvariables the query is built.
     * Else if v_activity_tracks, v_activities_people, v_activity_topic_tags, v_organization_category_tags with
     * track_oid, person_oid and tag_oid, or v_organizations and v_presenters, query is built.
     * In the case of whereNotNull a bookmark constraint is added.
     * 
     * @param scriptTextString
     * @param bindVariables
     */
    private void setHasAssets(String scriptTextString, Map<String, Object> bindVariables) {
        hasAssets = false;
        StringBuilder query = new StringBuilder();
        if (!StringUtility.isNullOrEmpty(scriptTextString)) {
            if (scriptTextString.contains("asset_path")) {
                hasAssets = true;
            }
            boolean filteredByBookmark = scriptTextString.contains("whereNotNull");
            if (scriptTextString.contains("v_activities") && !scriptTextString.contains("v_activities_people")) {
                boolean filteredByDate = bindVariables.containsKey("activity_date");
                if (filteredByBookmark || filteredByDate) {
                    query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activities"));
                }
                if (filteredByDate) {
                    query.append(String.format(" AND DATE(start_datetime)=%s", DatabaseUtils.sqlEscapeString(String.valueOf(bindVariables.get("activity_date")))));
                }
            } else if (scriptTextString.contains("v_activity_tracks") && bindVariables.containsKey("track_oid")) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activity_tracks"));
                query.append(String.format(" AND track_oid=%s", DatabaseUtils.sqlEscapeString(String.valueOf(bindVariables.get("track_oid")))));
            } else if (scriptTextString.contains("v_activities_people") && bindVariables.containsKey("person_oid")) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activities_people"));
                query.append(String.format(" AND person_oid=%s", DatabaseUtils.sqlEscapeString(String.valueOf(bindVariables.get("person_oid")))));
            } else if (scriptTextString.contains("v_activity_topic_tags") && bindVariables.containsKey("tag_oid")) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_activity_topic_tags"));
                query.append(String.format(" AND tag_oid=%s", DatabaseUtils.sqlEscapeString(String.valueOf(bindVariables.get("tag_oid")))));
            } else if (scriptTextString.contains("v_organizations")) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_organizations"));
            } else if (scriptTextString.contains("v_organization_category_tags") && bindVariables.containsKey("tag_oid")) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_organization_category_tags"));
                query.append(String.format(" AND tag_oid=%s", DatabaseUtils.sqlEscapeString(String.valueOf(bindVariables.get("tag_oid")))));
            } else if (scriptTextString.contains("v_presenters")) {
                query.append("SELECT count(*) FROM tableName WHERE IFNULL(asset_path, '') != ''".replace("tableName", "v_presenters"));
            }
            if (filteredByBookmark && query.length() > 0) {
                query.append(" AND IFNULL(bookmark_oid, '') != ''");
            }
            executeQuery(query.toString());
        }
    }

    /**
     * Execute the query on Async thread to get the assets count
     * 
     * @param query
     */
    private void executeQuery(String query) {
        if (!TextUtils.isEmpty(query)) {
            AsyncTask<String, Void, Void> queryTask = new AsyncTask<String, Void, Void>() {

                @Override
                protected Void doInBackground(String... params) {
                    StorageManager.getInstance().getDatabaseQueryHelper().resultsForQuery(params[0]);

                    return null;
                }
            };
            String[] params = {query};
            if (!(queryTask instanceof AsyncTask)) {
                queryTask.execute(params);
            } else {
                AsyncTaskInstrumentation.execute((AsyncTask) queryTask, params);
            }
        }
    }

    public boolean hasAssets() {
        return hasAssets;
    }

}
