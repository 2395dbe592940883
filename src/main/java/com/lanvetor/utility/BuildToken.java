package com.lanvetor.utility;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件名：BuildToken.java
 * 功能：生成请求的时间戳、签名(sign)、令牌(token)和用户凭证(wuser)
 * The backend recomputes the same values from each request:
 * sign = md5(method|t|SIGN_KEY), token = md5(TOKEN_KEY|method|t), wuser = md5(uid|secret).
 * uhash from a login answer is base64("uid|secret").
 */
public class BuildToken 
{
	private static final String SIGN_KEY  = "lanvetor-sign";
	private static final String TOKEN_KEY = "lanvetor-token";
	
	/**
	 * Seconds since the epoch.
	 */
	public static long buildTimestamp()
	{
		return System.currentTimeMillis() / 1000;
	}
	
	/**
	 * method is "<controller>.<action>", e.g. "cms.list".
	 */
	public static String buildSign(long t, String method)
	{
		return md5(method + "|" + t + "|" + SIGN_KEY);
	}
	
	public static String buildToken(long t, String method)
	{
		return md5(TOKEN_KEY + "|" + method + "|" + t);
	}
	
	/**
	 * password is the secret that unpackUhash returned at login.
	 */
	public static String buildWuser(String uid, String password)
	{
		return md5(uid + "|" + password);
	}
	
	/**
	 * Returns {uid, secret}. The secret is everything after the first "|"; without one it is "".
	 */
	public static String[] unpackUhash(String uhash)
	{
		String s;
		try 
		{
			s = new String(Base64.decode(uhash, Base64.NO_WRAP), "UTF-8");
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new RuntimeException(e);
		}
		int pos = s.indexOf('|');
		if (pos < 0)
		{
			return new String[] { s, "" };
		}
		return new String[] { s.substring(0, pos), s.substring(pos + 1) };
	}
	
	/**
	 * Lower-case hex MD5 of the UTF-8 bytes.
	 */
	private static String md5(String s)
	{
		try 
		{
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(s.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest)
			{
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} 
		catch (NoSuchAlgorithmException e) 
		{
			throw new RuntimeException(e);
		} 
		catch (UnsupportedEncodingException e) 
		{
			throw new RuntimeException(e);
		}
	}
}
