/*
 * Holds the details of one app version as five independently set values, each with a getter that
 * returns exactly what its setter stored; nothing is validated or derived here.
 */
package com.lanvetor.dm;

public class AppVersionItem
{
	/**
	 * Stays 0 until setVersionCode is called, so a caller comparing codes cannot tell an unset
	 * item from one set to version 0.
	 */
	private int version_code=0;
	private String version_name;
	private String version_title;
	private String version_downurl;
	private String version_info;

	public AppVersionItem()
	{
	}

	public void setVersionCode(int versionCode)
	{
		this.version_code=versionCode;
	}

	public void setVersionName(String versionName)
	{
		this.version_name=versionName;
	}

	public void setVersionTitle(String versionTitle)
	{
		this.version_title=versionTitle;
	}

	public void setDownUrl(String downUrl)
	{
		this.version_downurl=downUrl;
	}

	public void setVersionInfo(String versionInfo)
	{
		this.version_info=versionInfo;
	}

	public int getVersionCode()
	{
		return this.version_code;
	}

	public String getVersionName()
	{
		return this.version_name;
	}

	public String getVersionTitle()
	{
		return this.version_title;
	}

	public String getDownUrl()
	{
		return this.version_downurl;
	}

	public String getVersionInfo()
	{
		return this.version_info;
	}
}
