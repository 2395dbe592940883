// A small stand-in for LitePal's DataSupport: models extend it and are stored in the app's SQLite
// database (Connector.getDatabase()), one table per model class named after the class, one column
// per declared field named after the field. Conditions are a clause with '?' placeholders followed
// by the values, which are bound as parameters. Rows come back in insertion order.
package org.litepal.crud;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import org.litepal.tablemanager.Connector;

public class DataSupport
{
	/**
	 * Inserts this object as a new row.
	 */
	public boolean save()
	{
		synchronized (Connector.class)
		{
			SQLiteDatabase db = openTable(getClass());
			return db.insert(tableName(getClass()), null, toValues(this, false)) != -1;
		}
	}

	/**
	 * Writes the fields of this object that differ from a newly made one onto every row that
	 * matches the conditions; the other columns keep their values.
	 */
	public int updateAll(String... conditions)
	{
		synchronized (Connector.class)
		{
			ContentValues values = toValues(this, true);
			SQLiteDatabase db = openTable(getClass());
			if (values.size() == 0)
			{
				return 0;
			}
			return db.update(tableName(getClass()), values, clause(conditions), args(conditions));
		}
	}

	public static ClusterQuery where(String... conditions)
	{
		return new ClusterQuery(conditions);
	}

	public static <T> List<T> findAll(Class<T> modelClass)
	{
		return query(modelClass, null);
	}

	public static <T extends DataSupport> void saveAll(Collection<T> collection)
	{
		synchronized (Connector.class)
		{
			SQLiteDatabase db = Connector.getDatabase();
			Class<?> opened = null;
			db.beginTransaction();
			try
			{
				for (T model : collection)
				{
					if (model.getClass() != opened)
					{
						opened = model.getClass();
						openTable(opened);
					}
					db.insert(tableName(opened), null, toValues(model, false));
				}
				db.setTransactionSuccessful();
			}
			finally
			{
				db.endTransaction();
			}
		}
	}

	public static int deleteAll(Class<?> modelClass, String... conditions)
	{
		synchronized (Connector.class)
		{
			SQLiteDatabase db = openTable(modelClass);
			return db.delete(tableName(modelClass), clause(conditions), args(conditions));
		}
	}

	static <T> List<T> query(Class<T> modelClass, String[] conditions)
	{
		synchronized (Connector.class)
		{
			SQLiteDatabase db = openTable(modelClass);
			List<Field> fields = columns(modelClass);
			List<T> list = new ArrayList<T>();
			Cursor cursor = db.query(tableName(modelClass), null, clause(conditions), args(conditions),
					null, null, "rowid");
			try
			{
				while (cursor.moveToNext())
				{
					T model = newModel(modelClass);
					for (Field field : fields)
					{
						int index = cursor.getColumnIndex(field.getName());
						if (index >= 0 && !cursor.isNull(index))
						{
							field.set(model, read(cursor, index, field.getType()));
						}
					}
					list.add(model);
				}
			}
			catch (IllegalAccessException e)
			{
				throw new RuntimeException(e);
			}
			finally
			{
				cursor.close();
			}
			return list;
		}
	}

	private static String tableName(Class<?> modelClass)
	{
		return modelClass.getSimpleName().toLowerCase();
	}

	private static String clause(String[] conditions)
	{
		return conditions == null || conditions.length == 0 ? null : conditions[0];
	}

	private static String[] args(String[] conditions)
	{
		if (conditions == null || conditions.length < 2)
		{
			return null;
		}
		return Arrays.copyOfRange(conditions, 1, conditions.length);
	}

	/**
	 * The stored fields: the non-static, non-transient fields declared by the model and its
	 * superclasses below DataSupport, of a primitive, boxed or String type.
	 */
	private static List<Field> columns(Class<?> modelClass)
	{
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = modelClass; c != null && c != DataSupport.class && c != Object.class; c = c.getSuperclass())
		{
			for (Field field : c.getDeclaredFields())
			{
				int mod = field.getModifiers();
				if (Modifier.isStatic(mod) || Modifier.isTransient(mod) || field.isSynthetic()
						|| columnType(field.getType()) == null)
				{
					continue;
				}
				field.setAccessible(true);
				fields.add(field);
			}
		}
		return fields;
	}

	private static String columnType(Class<?> type)
	{
		if (type == String.class)
		{
			return "TEXT";
		}
		if (type == int.class || type == Integer.class || type == long.class || type == Long.class
				|| type == short.class || type == Short.class || type == byte.class || type == Byte.class
				|| type == boolean.class || type == Boolean.class)
		{
			return "INTEGER";
		}
		if (type == float.class || type == Float.class || type == double.class || type == Double.class)
		{
			return "REAL";
		}
		return null;
	}

	/**
	 * Opens the database and makes the model's table when it does not exist yet.
	 */
	private static SQLiteDatabase openTable(Class<?> modelClass)
	{
		SQLiteDatabase db = Connector.getDatabase();
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ");
		sql.append(tableName(modelClass)).append(" (");
		List<Field> fields = columns(modelClass);
		for (int i = 0; i < fields.size(); i++)
		{
			Field field = fields.get(i);
			if (i > 0)
			{
				sql.append(", ");
			}
			sql.append(field.getName()).append(' ').append(columnType(field.getType()));
		}
		sql.append(")");
		db.execSQL(sql.toString());
		return db;
	}

	private static <T> T newModel(Class<T> modelClass)
	{
		try
		{
			return modelClass.getDeclaredConstructor().newInstance();
		}
		catch (Exception e)
		{
			throw new RuntimeException("A model needs a no-argument constructor: " + modelClass.getName(), e);
		}
	}

	/**
	 * The column values of a model; with onlyChanged, only the fields whose value differs from
	 * that of a newly made instance.
	 */
	private static ContentValues toValues(Object model, boolean onlyChanged)
	{
		ContentValues values = new ContentValues();
		Object fresh = onlyChanged ? newModel(model.getClass()) : null;
		try
		{
			for (Field field : columns(model.getClass()))
			{
				Object value = field.get(model);
				if (onlyChanged)
				{
					Object initial = field.get(fresh);
					if (value == null ? initial == null : value.equals(initial))
					{
						continue;
					}
				}
				put(values, field.getName(), value);
			}
		}
		catch (IllegalAccessException e)
		{
			throw new RuntimeException(e);
		}
		return values;
	}

	private static void put(ContentValues values, String key, Object value)
	{
		if (value == null)
		{
			values.putNull(key);
		}
		else if (value instanceof String)
		{
			values.put(key, (String) value);
		}
		else if (value instanceof Boolean)
		{
			values.put(key, ((Boolean) value) ? 1 : 0);
		}
		else if (value instanceof Float || value instanceof Double)
		{
			values.put(key, ((Number) value).doubleValue());
		}
		else
		{
			values.put(key, ((Number) value).longValue());
		}
	}

	private static Object read(Cursor cursor, int index, Class<?> type)
	{
		if (type == String.class)
		{
			return cursor.getString(index);
		}
		if (type == boolean.class || type == Boolean.class)
		{
			return cursor.getInt(index) != 0;
		}
		if (type == int.class || type == Integer.class)
		{
			return cursor.getInt(index);
		}
		if (type == long.class || type == Long.class)
		{
			return cursor.getLong(index);
		}
		if (type == short.class || type == Short.class)
		{
			return cursor.getShort(index);
		}
		if (type == byte.class || type == Byte.class)
		{
			return (byte) cursor.getInt(index);
		}
		if (type == float.class || type == Float.class)
		{
			return cursor.getFloat(index);
		}
		return cursor.getDouble(index);
	}
}
