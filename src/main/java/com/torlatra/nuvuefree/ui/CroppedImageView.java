/*
 * Image view that fits pictures to its own fixed layout size: bitmaps are center-cropped to that
 * size, and resources are centered on a solid color. When the layout width or height is not a
 * positive pixel value, as with match or wrap settings, both paths fall back to plain ImageView
 * behavior.
 */
package com.torlatra.nuvuefree.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.torlatra.nuvuefree.DisplayHelper;

public class CroppedImageView extends ImageView
{

	public CroppedImageView(Context context)
	{
		super(context);
	}

	public CroppedImageView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public CroppedImageView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}
	
	public void setImageResourceWithColor(int resId, int color)
	{
		ViewGroup.LayoutParams params;
		Bitmap bitmap;
		Bitmap framed;
		Canvas canvas;
		
		// Layout params are read without a null check, so they must be set before this is called.
		params = getLayoutParams();
		if (params.width > 0 && params.height > 0)
		{
			bitmap = BitmapFactory.decodeResource(getResources(), resId);
			framed = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);

		    canvas = new Canvas(framed);
			canvas.drawColor(color);
			// Centers the decoded image, so a 120-pixel-wide bitmap in a 200-pixel frame starts at
			// x = 40, and a larger bitmap gets a negative offset and has its edges clipped.
			if (bitmap != null)
				canvas.drawBitmap(bitmap, (params.width - bitmap.getWidth()) / 2, (params.height - bitmap.getHeight()) / 2, null);

			// Calls the superclass directly so the framed bitmap, already the exact size, skips
			// this class's crop override.
			super.setImageBitmap(framed);
		}
		else
			super.setImageResource(resId); 
	}

	@Override
	public void setImageBitmap(Bitmap bitmap) 
	{
		ViewGroup.LayoutParams params;
		Bitmap cropped;
		Rect srcRect;
		Rect dstRect;
		
		params = getLayoutParams();
		if (params.width > 0 && params.height > 0)
		{
			// The source rectangle comes from DisplayHelper for the view's aspect ratio, for
			// example 2.0 for a 300 by 150 layout, and is scaled into a bitmap of exactly the
			// view's size.
			srcRect = DisplayHelper.centerCropRect(bitmap, (float)params.width / params.height);
			dstRect = new Rect(0, 0, params.width, params.height);
			cropped = Bitmap.createBitmap(params.width, params.height, Bitmap.Config.ARGB_8888);
			new Canvas(cropped).drawBitmap(bitmap, srcRect, dstRect, null);
			
			super.setImageBitmap(cropped);
		}
		else
			super.setImageBitmap(bitmap);
	}
	
}
