package com.pelnenix.net.objectiveresource;

import com.pelnenix.bearing.client.model.EntityMetadata;
import com.pelnenix.bearing.client.model.IJSONSerializable;
import com.pelnenix.bearing.client.model.MdEntity;
import com.pelnenix.bearing.client.model.Session;
import com.pelnenix.bearing.client.model.SyncObject;
import com.pelnenix.util.CCLogger;
import com.pelnenix.util.DebugConstants;
import com.pelnenix.util.JSONStringUtility;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * Resolves short class names sent by the sync layer to classes under a fixed list of packages, and
 * maps table names to model metadata and column names to setters.
 */
public class ClassUtility
{
	public static final String TAG = ClassUtility.class.getSimpleName();
	private static final boolean DEBUG = DebugConstants.DEBUG_SYNC;

	/**
	 * This operates sort of like a Java analog to the Class.constantize method
	 * in Rails. If passed, for instance "City", it will search each of these
	 * packages for a class named "City" and return the actual class object
	 */
	public static List<String> _packageSearchPaths = null;

	/**
	 * Filled once when the class loads; classWithRelativeString reads whatever list this field
	 * holds at call time.
	 */
	static
	{
		_packageSearchPaths = pathsForPackageSearch();
	}

	/**
	 * Order matters: classWithRelativeString returns the first package that holds the name, so a
	 * class here shadows a same-named class in any later package.
	 */
	public static List<String> pathsForPackageSearch()
	{
		List<String> searchPaths = new ArrayList<String>();
		String basePath = "com.pelnenix.bearing.client.";
		searchPaths.add(basePath + "global.controller");
		searchPaths.add(basePath + "global.helper");
		searchPaths.add(basePath + "global.service");

		searchPaths.add(basePath + "account");

		searchPaths.add(basePath + "eventdirectory.controller");
		searchPaths.add(basePath + "eventdirectory.event");

		searchPaths.add(basePath + "eventguide.controller");
		searchPaths.add(basePath + "eventguide.myschedule");
		searchPaths.add(basePath + "eventguide.gallery");
		searchPaths.add(basePath + "eventguide.contacts.export");
		searchPaths.add(basePath + "eventguide.myschedule.fragment");
		searchPaths.add(basePath + "eventguide.schedule");
		searchPaths.add(basePath + "eventguide.detail");
		searchPaths.add(basePath + "eventguide.detail.fragment");
		searchPaths.add(basePath + "eventguide.survey");
		searchPaths.add(basePath + "eventguide.map");
		searchPaths.add(basePath + "eventguide.map.list");
		searchPaths.add(basePath + "eventguide.messaging.controller");

		searchPaths.add(basePath + "model");
		searchPaths.add(basePath + "model.sync");
		searchPaths.add(basePath + "eventguide.grouprestriction");
		searchPaths.add(basePath + "eventguide.search");

		return searchPaths;
	}

	/**
	 * Look through known package paths for class name
	 */
	@SuppressWarnings("unchecked")
	public static Class<? extends SyncObject> classWithRelativeString(String s)
	{
		// A null name resolves to null without touching the search paths.
		if(s==null) return null;
		// also handles case where objective resource passes us "Activity"
		// which should be mapped to klass Session.class.getSimpleName(); Does *not* need clean up of .class because it has no such suffix
		if(s.equals("Activity"))
		{
			s = Session.class.getSimpleName();
		}
		Class<? extends SyncObject> theClass = null;
		for(String packagePath : _packageSearchPaths)
		{
			String myClassName=null;
			if(s.contains(".class"))
			{
				s=s.replace(".class", "");//strip the .class suffix
				myClassName = packagePath+"."+s;//build actual class name we have been looking for.
			}else
			{
				myClassName = packagePath+"."+s;
			}
			try
			{
				//java erasure does not really let us get Class<? extends SyncObject>
				theClass = (Class<? extends SyncObject>) Class.forName(myClassName);
				// Stops at the first package that has the class, so later packages are never
				// tried.
				if(theClass != null) break;
			}
			catch (ClassNotFoundException e)
			{
				// no-op
			}
			catch(ClassCastException cce)
			{
				CCLogger.error("ClassUtility:classWithRelativeString could not resolve class name = " + s +" as a SyncObject subclass");
			}
		}
		// Null when no package on the search path holds the name.
		return theClass;
	}

	/**
	 * Returns a full class name or null
	 */
	public static String classFullNameWithRelativeString(String s)
	{
		Class<?> theClass = classWithRelativeString(s);
		// For "Activity" this yields the full name of Session when no earlier package holds a
		// class named Session.
		return theClass != null ? theClass.getName() : null;
	}

	/**
	 * Returns a model object for the given table_name
	 */
	public static MdEntity metadataFor(String table_name)
	{
		// escape single quotes so the name cannot break out of the SQL literal
		String escapedTableName = table_name == null ? null : table_name.replace("'", "''");
		// A name such as O'Hare becomes the literal 'O''Hare' in the criteria.
		MdEntity theEntity = SyncObject.findFirstByCriteria(MdEntity.class, "db_table_name = '" + escapedTableName + "'");
		
		return theEntity;
	}
	
	public static String modelClassNameForTableName(String table_name)
	{
		MdEntity theEntity = metadataFor(table_name);
		
		// Null when no metadata row matches the table name.
		return theEntity != null ? theEntity.getModelClassBaseName() : null;
	}

	public static Method setterForColumnOnObject(String columnName, Object theObject)
	{
		Method setterMethod = null;
		if (theObject != null && columnName != null)
		{
			// map "latitude" -> "latitude", "starts_at" -> "startsAt"
			@SuppressWarnings("unchecked")
			Class<? extends IJSONSerializable> theClass = (Class<? extends IJSONSerializable>) theObject.getClass();
			Class<?> columnClass = EntityMetadata.propertyTypeForClassWithName(theClass,columnName);
			// Columns with no known property type get no setter lookup and yield null.
			if(columnClass!=null){
				String camelColumn = JSONStringUtility.camelizeString(columnName);
				// For "starts_at" the camelized form is "startsAt", giving the method name
				// "setStartsAt".
				String methodName = "set"+Character.toUpperCase(camelColumn.charAt(0)) + camelColumn.substring(1); 
					// lookup method, get Class ref for method
				try
				{
					// returns null when no matching setter exists
					setterMethod = theClass.getMethod(methodName, new Class[] { columnClass }); 
				}
				catch (NoSuchMethodException ex)
				{
					// getMethod finds only public methods, inherited ones included, whose single
					// parameter type is exactly columnClass; any other setter ends here and null
					// is returned.
					if(DEBUG)CCLogger.error(TAG, "setterForColumnOnObject", String.format("columnName = %s, class = %s, Exception : %s", 
							columnName, theClass, ex.getLocalizedMessage()), ex);
				}
			}
		}
		return setterMethod;
	}
}
