/*
 * Runs AQuery requests and Apache HttpClient file downloads with retries. After a failure the
 * request is repeated, up to MAX_RETRIES more times, and each attempt's timeout grows as (retry +
 * 1) * mTimeoutInterval. The constructors store request settings, and fillAjaxCallback copies them
 * onto an AjaxCallback for the blocking sync and the callback-based async queries. File downloads
 * stream the response body to disk. downloadAsync runs on a shared thread pool and posts the
 * outcome to the main looper, and progress is reported through RecurrentProgressListener. One
 * static AQuery instance serves every query.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import com.androidquery.AQuery;
import com.androidquery.callback.AjaxCallback;
import com.androidquery.callback.AjaxStatus;
import com.ixtazo.twpublishing.utils.TWUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RecurrentAndroidQuery<T> {

	/**
	 * Base timeout in milliseconds. With the default value, attempts 0, 1 and 2 use 5000, 10000
	 * and 15000 ms.
	 */
	private static final int TIMEOUT_INTERVAL = 5000;

	/**
	 * Retries after the first attempt, so a request is tried at most three times.
	 */
	private static final int MAX_RETRIES = 2;

	/**
	 * Shared by every instance, so at most six asynchronous downloads run at once and the rest
	 * wait in the queue.
	 */
	private static ExecutorService EXECUTOR = Executors.newFixedThreadPool(6);

	private static final String TAG = "RecurrenAndroidQuery";

	private RecurrentQueryListener<T> mListener;

	private RecurrentProgressListener mProgressListener;

	/**
	 * -1 means unset, so fillAjaxCallback skips the setting. The same holds for mProgress.
	 */
	private int mExpiration = -1;

	private int mProgress = -1;

	private int mTimeoutInterval = TIMEOUT_INTERVAL;

	private Context mContext;

	private Class<T> mType;

	private String mUrl;

	private Map<String, Object> mParams;

	private boolean mCache;

	private String mContentType;

	private Object mHandler;
	
	private String mCallback;


	private static AQuery mAQuery;

	/**
	 * Created on the first call from the context passed then. Later calls return that instance and
	 * ignore their context.
	 */
	public static AQuery getAQuery(Context context)
	{
		if(mAQuery == null)
			mAQuery = new AQuery(context);
		
		return mAQuery;
	}
	
	/**
	 * A null contentType or params means fillAjaxCallback adds no Content-Type header or request
	 * parameters.
	 */
	public RecurrentAndroidQuery(Context context, Class<T> type, String contentType, String url, Map<String, Object> params,
			int expiration) {

		mContext = context;
		mType = type;
		mUrl = url;
		mParams = params;		
		mContentType = contentType;

	}

	public RecurrentAndroidQuery(Context context, Class<T> type, String url) {
		this(context, type, null, url, null, -1);
	}

	public RecurrentAndroidQuery(Context context, Class<T> type,
			String url, int expiration) {
		this(context, type, null, url, null, expiration);
	}
	
	public RecurrentAndroidQuery(Context context, String url, 
			Class<T> type, String contentType, Object handler, String callback, Map<String, Object> params) {
		
		// Chains to the short constructor for context, type and url, then overwrites content type
		// and params and stores the handler/callback pair used for weakHandler.
		this(context, type, url, -1);
		
		mContentType = contentType;
		mHandler = handler;
		mCallback = callback;
		mParams = params;				
	}

	public RecurrentAndroidQuery(Context context, String url, 
			Class<T> type, String contentType, Object handler, String callback, Map<String, Object> params,
			int expiration, boolean cache, int progress) {
		
		this(context, url, type, contentType, handler, callback, params);
		mExpiration = expiration;
		mCache = cache;		
		mProgress = progress;
	}
	
			
	public void setTimeoutInterval(int timeoutInterval) {
		mTimeoutInterval = timeoutInterval;
	}

	public void setListener(RecurrentQueryListener<T> listener) {
		mListener = listener;
	}
	
	public void setProgressListener(RecurrentProgressListener listener) {
		mProgressListener = listener;
	}
	

	/**
	 * Blocks the calling thread. It returns the result of the last attempt, which may be null if
	 * every attempt failed.
	 */
	public T sync() {
		return sync(0);
	}

	public void async() throws TWApiException {
		async(true);
	}
	
	public void async(boolean generateMessageException) throws TWApiException {
		async(0, generateMessageException);
	}		

	public void downloadSync(File file, String myContentType) throws TWApiException {
		downloadFileSync(0, file, myContentType);
	}	
		
	public void downloadAsync(File file, String myContentType) throws TWApiException {
		download(0, file, myContentType);
	}		
	
	private T sync(final int retry) {

		// For example, retry 1 with a 5000 ms interval waits up to 10000 ms.
		int timeout = (retry + 1) * mTimeoutInterval;

		AjaxCallback<T> cb = new AjaxCallback<T>();

	    fillAjaxCallback(cb, timeout);

	    getAQuery(mContext).sync(cb);

	    // Only status codes 200–299 count as success.
	    boolean success = cb.getStatus().getCode() < 300 && cb.getStatus().getCode() >= 200;

	    // For example, a failing status at retry 0 or 1 recurses with retry + 1. At retry 2 the
	    // result is returned whatever the status.
	    final boolean isFinalResponse = success ? true : ((retry < MAX_RETRIES) ? false : true);
	    
	    Log.d(TAG, "sync execute: timeout: " + timeout +  " retry: " + retry + " isFinalResponse: " + isFinalResponse);
	    
	    return isFinalResponse ? cb.getResult() : sync(retry + 1);	    	    	
	}

	/**
	 * Each failed, non-final response issues the whole request again from inside the callback, so
	 * the listener only hears about the final attempt.
	 */
	private void async(final int retry, final boolean generateMessageException) {

		final int timeout = (retry + 1) * mTimeoutInterval;

		AjaxCallback<T> cb = new AjaxCallback<T>() {
			@Override
			public void callback(String url, T object, AjaxStatus status) {

			    boolean success = status.getCode() < 300 && status.getCode() >= 200;
			    final boolean isFinalResponse = success ? true : ((retry < MAX_RETRIES) ? false : true);
			    
			    Log.d(TAG, "async execute: " + url + " timeout: " + timeout +  " retry: " + retry + " isFinalResponse: " + isFinalResponse);
			    
			    if( ! isFinalResponse)
			    {
			    	RecurrentAndroidQuery.this.async(retry + 1, generateMessageException);
			    }
			    else if(mListener != null)
			    {
			    	// On the final response, success is decided by whether AQuery produced a
			    	// non-null object, not by the status. A 2xx response with no object goes to
			    	// onQueryFailure.
			    	if(object != null)
			    	mListener.onQuerySuccess(object);
			    	else{
			    	new TWApiException("async call " + url + " failed with status code " + status.getCode(), generateMessageException);
			    	mListener.onQueryFailure();
			    	}
			    }
			}
		};
		
		fillAjaxCallback(cb, timeout);

	    getAQuery(mContext).ajax(cb);	    	    
	}
	
	/**
	 * Returns at once. Missing connectivity or any exception from downloadFileSync, including its
	 * own exhausted retries, ends as onQueryFailure. mListener must be set, because it is called
	 * without a null check.
	 */
	private void download(final int retry, final File file, final String requiredContentType) throws TWApiException {

		EXECUTOR.submit(new Runnable() {
			@Override
			public void run() {

				boolean result = false;
				
				try
				{

					if(!TWUtils.haveNetworkConnection(mContext))
					{
						result = false;
					}
					else
					{									
						downloadFileSync(retry, file, requiredContentType);
						result = true;	
					}
				}
				catch(Exception e)
				{
					// do nothing
				}
				
				final boolean fResult = result;

				// The result is handed to the main looper so that listener callbacks run on the UI
				// thread.
				new Handler(mContext.getMainLooper()).post(new Runnable() {

					@SuppressWarnings("unchecked")
					@Override
					public void run() {

						if(fResult)
						mListener.onQuerySuccess((T) file);
						else
						mListener.onQueryFailure();							
					}
				});				
			}
		});
		
	}		

	/**
	 * Blocks. Each attempt builds its own connection manager and shuts it down in finally. A
	 * failed attempt recurses until MAX_RETRIES, and only the final failure is thrown.
	 */
	private void downloadFileSync(final int retry, final File outputFile, final String requiredContentType) throws TWApiException {
		
		int timeout = (retry + 1) * mTimeoutInterval;

		Exception exception = null;
		ThreadSafeClientConnManager mgr = null;
		InputStream input = null;
		OutputStream output = null;
		
		try {

			// These parameters hold the timeouts and are installed on the client. The second set
			// below configures the connection pool and socket buffer for the manager.
			HttpParams connParams = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(connParams, timeout);
			HttpConnectionParams.setSoTimeout(connParams, timeout);
			
			HttpGet httpget = new HttpGet(mUrl);
			
		    HttpParams params = new BasicHttpParams();		    
		    ConnManagerParams.setMaxConnectionsPerRoute(params, new ConnPerRouteBean(25));
		    HttpConnectionParams.setSocketBufferSize(params, 8192);
		    
		    SchemeRegistry registry = new SchemeRegistry();
		    registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		    registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443)); 
		    mgr = new ThreadSafeClientConnManager(params, registry);		    		   		
		    DefaultHttpClient httpClient = new DefaultHttpClient(mgr, params);
		    httpClient.setParams(connParams);			
			
			// Execute the GET request

		    HttpResponse response = httpClient.execute(httpget);
		    
		    // Check the response
		    int statusCode = response.getStatusLine().getStatusCode();
		    
		    // A non-2xx status is thrown, caught below, and counts as a failed attempt that may be
		    // retried.
		    if(statusCode < 200 || statusCode >= 300)
		    {
		    	throw new TWApiException("Failed status: " + statusCode);
		    }		    
		    
		    // The first Content-Type header is used. A missing header throws inside the try and
		    // counts as a failed attempt.
		    String responseContentType = response.getHeaders("Content-Type")[0].getValue();
		    
		    Log.d(TAG, "WANT contentType " + requiredContentType + " GOT contentType " + responseContentType);
		    
		    // A prefix match lets a header such as "application/pdf; charset=binary" satisfy a
		    // required "application/pdf". A null requiredContentType makes startsWith throw, which
		    // also fails the attempt.
		    if(responseContentType.startsWith(requiredContentType) == false)
		    {
		    	throw new TWApiException("error downloading " + mUrl + " -- wrong header " + responseContentType);
		    }
		    
		    // Content-Length is required in the same way. A missing or non-numeric value fails the
		    // attempt before anything is written.
		    String contentLength = response.getHeaders("Content-Length")[0].getValue();
		    int estimatedLength = Integer.parseInt(contentLength);
		    if(mProgressListener != null){
		    	mProgressListener.onObtainedSize(estimatedLength);
		    }
		    
		    // Get hold of the response entity, grab the data and write it to the file
		    input = response.getEntity().getContent();
			outputFile.getParentFile().mkdirs();
			if(!outputFile.exists()){
			      try {
					outputFile.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		    // Opening the stream truncates the file, so a retry overwrites any partial data from
		    // an earlier attempt.
		    output = new FileOutputStream(outputFile);		    		    
		    byte data[] = new byte[1024];
		    int count, lengthDownloaded;
		    long total = 0;
		    while ((count = input.read(data)) > 0)
		    {
		        total += count;
		        // The cumulative byte count is narrowed to int for the progress callback.
		        lengthDownloaded = (int) total;
		        if(mProgressListener != null){
		        	mProgressListener.onProgressChanged(lengthDownloaded);
		        }
		        output.write(data, 0, count);
		    }
		    
		    output.flush();
		    output.close();
			input.close();			
		} catch (Exception e) {
			e.printStackTrace();
			exception = e;
		} finally {
			// These closes also run after the explicit closes above, and they are what releases
			// the streams when an exception skipped those closes.
			if(output != null) try { output.close(); } catch (IOException e) { }
			if(input != null) try { input.close(); } catch (IOException e) { }
			if(mgr != null) mgr.shutdown();
		}
		
	    // Final when the attempt succeeded or the retry count has reached MAX_RETRIES. Otherwise
	    // the download is tried again with a longer timeout.
	    final boolean isFinalResponse = exception == null ? true : ((retry < MAX_RETRIES) ? false : true); 
		
	    Log.d(TAG, "download file sync " + mUrl + " timeout: " + timeout +  " retry: " + retry + " isFinalResponse: " + isFinalResponse);
	    
	    if(isFinalResponse)
	    {
	    	if(exception != null)
	    		throw new TWApiException(exception.getMessage());
	    }
	    else
	    {
	    	downloadFileSync(retry + 1, outputFile, requiredContentType);
	    }	    
	}

	/**
	 * Copies only the settings that were given. A -1, false or null field leaves AQuery's default
	 * in place, and weakHandler is used only when both handler and callback are set.
	 */
	private void fillAjaxCallback(AjaxCallback<T> ajaxCallback, int timeout){
		
		ajaxCallback.url(mUrl);
		ajaxCallback.timeout(timeout);
		ajaxCallback.retry(-1);

		if(mProgress != -1){
		   ajaxCallback.progress(Integer.valueOf(mProgress));
		}
		
		if (mCache){
			ajaxCallback.fileCache(mCache);			
		}

		if (mExpiration != -1) {
			ajaxCallback.expire(mExpiration);
		}
		
		if(mType != null){
			ajaxCallback.type(mType);
		}		

		if (mHandler != null && mCallback != null) {
			ajaxCallback.weakHandler(mHandler, mCallback);
		}

		if (mParams != null) {
			ajaxCallback.params(mParams);
		}

		if (mContentType != null) {
			ajaxCallback.header("Content-Type", mContentType);
		}

	}

	/**
	 * Receives the outcome of async queries and of downloadAsync.
	 */
	public interface RecurrentQueryListener<T> {
		public void onQuerySuccess(T object);

		public void onQueryFailure();
	}
	
	public interface RecurrentProgressListener {
		
		/**
		 * Called once with the Content-Length value before any bytes are read.
		 */
		public void onObtainedSize(long obtainedSize);
		
		/**
		 * Receives the total number of bytes written so far, not a fraction.
		 */
		public void onProgressChanged(long progress);
	}
}
