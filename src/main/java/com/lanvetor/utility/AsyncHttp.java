package com.lanvetor.utility;

import android.content.Context;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpRequest;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.loopj.android.http.ResponseHandlerInterface;

import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * 文件名：AsyncHttp.java
 * 功能：访问后台接口。query为"c=<controller>&a=<action>"，拼在BASE_URL之后。
 * One client serves every request. Callbacks arrive on the looper of the calling thread.
 */
public class AsyncHttp 
{
	// The backend's address. It points at the backend on this machine; tests may change it.
	public static String BASE_URL = "http://localhost:18080/api";
	
	// Each request gets a context of its own over the client's shared one. On the shared one,
	// requests under way side by side read each other's connection (HttpClient's RequestAddCookies),
	// and one that reads a connection already given back fails with "No wrapped connection".
	private static AsyncHttpClient client = new AsyncHttpClient()
	{
		@Override
		protected AsyncHttpRequest newAsyncHttpRequest(DefaultHttpClient client, HttpContext httpContext,
				HttpUriRequest uriRequest, String contentType, ResponseHandlerInterface responseHandler, Context context)
		{
			return super.newAsyncHttpRequest(client, new BasicHttpContext(httpContext), uriRequest, contentType,
					responseHandler, context);
		}
	};
	
	/**
	 * GET BASE_URL?query, the params follow with "&".
	 */
	public static void get(String query, RequestParams params, AsyncHttpResponseHandler handler)
	{
		client.get(getUrl(query), params, handler);
	}
	
	/**
	 * POST to BASE_URL?query, the params go in the form body.
	 */
	public static void post(String query, RequestParams params, AsyncHttpResponseHandler handler)
	{
		client.post(getUrl(query), params, handler);
	}
	
	private static String getUrl(String query)
	{
		return BASE_URL + "?" + query;
	}
}
