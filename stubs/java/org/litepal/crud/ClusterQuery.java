// A small stand-in for LitePal's ClusterQuery: holds the conditions of DataSupport.where(...)
// until find(Class) runs them.
package org.litepal.crud;

import java.util.List;

public class ClusterQuery
{
	private String[] mConditions;

	ClusterQuery(String[] conditions)
	{
		mConditions = conditions;
	}

	public <T> List<T> find(Class<T> modelClass)
	{
		return DataSupport.query(modelClass, mConditions);
	}
}
