/*
 * Loads a bitmap for one ImageView off the UI thread: doInBackground runs loadBitmap on a worker
 * thread, and onPostExecute passes the result to showBitmap on the UI thread. The cache is checked
 * under cacheKey first, and the file is decoded only on a miss. The view is held by a
 * SoftReference, so it may be cleared while loading.
 */
package com.torlatra.nuvuefree.cache;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.widget.ImageView;

import java.lang.ref.SoftReference;

class ImageLoadTask extends AsyncTask {
	final DatabaseHelper cache;
	private final SoftReference imageViewRef;
	private final String filePath;
	private final String cacheKey;
	
	public ImageLoadTask(DatabaseHelper cache, String filePath, String cacheKey, ImageView imageView) {
		super();
		this.cache = cache;
		this.filePath = filePath;
		this.cacheKey = cacheKey;
		this.imageViewRef = new SoftReference(imageView);
	}

    // Decode image in background.
    protected Bitmap loadBitmap(String... strings) {
		Bitmap bitmap = cache.getBitmap(cacheKey);
		
		if(bitmap == null) {
			bitmap = BitmapFactory.decodeFile(filePath);
			if(bitmap != null) {
				// Only successful decodes are cached, so an unreadable file is tried again on the
				// next load.
				cache.putBitmap(cacheKey, bitmap);
			}
		}
	    
    	return bitmap;
    }

    // Once complete, see if ImageView is still around and set bitmap.
    protected void showBitmap(Bitmap bitmap) {
        if(bitmap != null && imageViewRef != null) {
            ImageView imageView = (ImageView)imageViewRef.get();
            if(imageView != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }

	@Override
	protected Object doInBackground(Object... params) {
		return loadBitmap();
	}

	@Override
	protected void onPostExecute(Object result) {
		showBitmap((Bitmap)result);
	}
}
