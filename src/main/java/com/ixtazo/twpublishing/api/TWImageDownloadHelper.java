/*
 * Downloads a cover thumbnail for a content package and writes a scaled 240x320 JPEG copy beside
 * it. downloadCoverThumbnail resolves both file paths. It then asks TWApiClient to download the
 * preview into the first path, unless that file already exists. On download it decodes and scales
 * the file into the small copy and notifies the listener, and failures reach
 * onImageDownloadFailed.
 */
package com.ixtazo.twpublishing.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.ixtazo.twpublishing.helper.TWDownloadFileManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class TWImageDownloadHelper {
	
	private static final String TAG = "TWImageDownloadHelper";
	private final Context mContext;
	/**
	 * Optional, since every call site checks it for null.
	 */
	private onImageDownloadHelperListener listener;
	
	public TWImageDownloadHelper(Context context) {
		mContext = context;
	}

	public void setOnDownloadHelperParserListener(onImageDownloadHelperListener listener) {
		this.listener = listener;
	}
	
	public void downloadCoverThumbnail(int thumbnailId, int contentPackageId) {
		
		try{
			
			final File target = TWDownloadFileManager.getContentPackageCoverThumbPathWithID(contentPackageId, mContext);
			final File croppedFileTarget = TWDownloadFileManager.getContentPackageCoverThumbSmallPathWithID(contentPackageId, mContext);
			// When the full-size file already exists, nothing is downloaded and no listener method
			// is called at all.
			boolean fileExists = target.exists();
			
			if(!fileExists) {
				
				Log.d(TAG, "downloadCoverThumbnail "+thumbnailId);
				
				TWApiClient apiClient = new TWApiClient(mContext);
				apiClient.setOnApiClientListener(new TWApiClient.onApiClientListener() {
					
					@Override
					public void onFileFailed() {
						
						if(listener != null) {
							listener.onImageDownloadFailed(new TWApiException("download cover failed"));
						}
						
					}

					@Override
					public void onFileDownload() {
								
						
						// Decodes the file the client has just saved to target.
						Bitmap bm = BitmapFactory.decodeFile(target.getAbsolutePath());
						
						//scale bitmap for homescreen (decoding can fail):
						if(bm != null) {
							
							// Scaled to a fixed 240x320 whatever the source aspect ratio, without
							// filtering.
							Bitmap newBitmap = Bitmap.createScaledBitmap(bm, 240, 320, false);

							//save scaled bitmap to small cover thumb file
							FileOutputStream f;
							// Write errors are only printed, and onImageDownloaded still fires
							// below even if the small copy was not written.
							try {
								f = new FileOutputStream(croppedFileTarget);
								newBitmap.compress(Bitmap.CompressFormat.JPEG, 100, f);
								f.flush();
								f.close();
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							} catch (IOException e) {
								e.printStackTrace();
							}
							
						}
						
						
						
						if(listener != null) {
							listener.onImageDownloaded();
						}
						
					}
				});
				
				// The page id sent is thumbnailId, and Width and Height are both sent as "0".
				List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
				nameValuePairs.add(new BasicNameValuePair("Width", "0"));
				nameValuePairs.add(new BasicNameValuePair("Height", "0"));
				nameValuePairs.add(new BasicNameValuePair("PublicationPageId", String.valueOf(thumbnailId)));
				
				// The preview is saved into target, the path later decoded in onFileDownload.
				apiClient.downloadAndSaveFile(TWApiClient.getApiUrl(mContext), "preview/", nameValuePairs, true, target, "image/");
			
			}
			
		} catch(TWApiException e) {
			if(listener != null) {
				listener.onImageDownloadFailed(e);
			}
		}
		
		
	}
	
	
	
	public static abstract class onImageDownloadHelperListener
	{
		public abstract void onImageDownloaded();
		public abstract void onImageDownloadFailed(TWApiException exception);
	}

}
