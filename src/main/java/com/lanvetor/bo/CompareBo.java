/*
 * Holds a compare list of id-to-name pairs in memory and mirrors it to the private "compareBo"
 * preferences. Each id is saved as its own key holding the name, and "mCompareKeys" holds the ids
 * joined by commas in insertion order. The constructor reloads both structures through
 * getCompares, and every change commits at once.
 */
package com.lanvetor.bo;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class CompareBo 
{
	public  HashMap<String, String> mCompareHash;
	public  ArrayList<String>       mCompareKeys;
	
	private Context                 mContext;	
	private SharedPreferences       mSharedPreferences;
	
	
	public CompareBo(Context context)
	{
		mContext           = context;
		mSharedPreferences = mContext.getSharedPreferences("compareBo",android.content.Context.MODE_PRIVATE);
		
		mCompareHash = new HashMap<String, String>();
		mCompareKeys = new ArrayList<String>();
		
		getCompares();
	}
	
	public void addCompareItem(String id, String name)
	{
		// An id already in the list is ignored, so adding it again with a different name does not
		// update the stored name.
		if( ! mCompareKeys.contains(id)) 
		{
			mCompareHash.put(id, name);
			mCompareKeys.add(id);
			
			SharedPreferences.Editor editor = mSharedPreferences.edit();
			editor.putString(id, name);
			String keyString = convertArrayListToString(mCompareKeys,",");
			editor.putString("mCompareKeys", keyString);
			
			editor.commit();
		}
	}
	
	public void removeCompareItem(String id)
	{
		mCompareHash.remove(id);
		// id is a String, so this is remove(Object): it removes by value, not by index.
		mCompareKeys.remove(id);
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		editor.remove(id);
		
		//更新KeyArrays 
		if(mCompareKeys.size() > 0) 
		{
			String keyString = convertArrayListToString(mCompareKeys,",");
			editor.putString("mCompareKeys", keyString);
		}
		else
		{
			// The key is dropped when the list empties, so getCompares later finds nothing to
			// split.
			editor.remove("mCompareKeys");
		} 
	
		editor.commit();
	}
	
	public void getCompares()
	{
		//1 读取mCompareKeys，如果不存在，Arrays:[]
        String keyString = mSharedPreferences.getString("mCompareKeys", "null");  
        if(keyString != "null")
        {
        	// Ids must not contain commas, because this split and convertArrayListToString both
        	// use the comma as separator; for example "12,7" gives ["12", "7"].
        	String[] strArray = keyString.split(",");
        	mCompareKeys = new ArrayList<String>(Arrays.asList(strArray));
        }
        
        //2 读取每个名称, 并加入到Hash
        for(String key : mCompareKeys)
        {
        	// If an id's name key is missing, its name loads as "".
        	String name = mSharedPreferences.getString(key, "");
        	mCompareHash.put(key, name);
        }        
	}
	
	public int countCompares()
	{
		return mCompareKeys.size();
	}
	
	/**
	 * Prefixes each id with the separator and then drops the first character, so ["3", "8"]
	 * becomes ",3,8" and then "3,8"; an empty list gives "".
	 */
	private String convertArrayListToString(ArrayList<String> list,String split)
	{
		String str = "";
		if(list.size() > 0) 
		{
			for ( String id : list )
	         {
	         	str += split+id;
	         }
			str = str.substring(1);
		}
		return str;
	}
	
	public void clearCompares()
	{
		mCompareHash.clear();
		mCompareKeys.clear();
		
		SharedPreferences.Editor editor = mSharedPreferences.edit();
		// Clearing removes both the name entries and the key list in one commit.
		editor.clear();
		editor.commit();
	}
	
}
