/*
 * Scroll view that reports each scroll position change to one registered listener and turns fading
 * edges off on platform versions before Honeycomb.
 */
package com.torlatra.nuvuefree.ui;

import android.content.Context;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ObservableScrollView extends ScrollView
{
	/**
	 * Set to true by every constructor and not changed anywhere in this class.
	 */
	private boolean fadingEdges;
	private SizeChangeListener scrollCallback;

	public ObservableScrollView(Context context)
	{
		super(context);
		this.fadingEdges = true;
	}

	public ObservableScrollView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		this.fadingEdges = true;
	}

	public ObservableScrollView(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		this.fadingEdges = true;
	}

	@Override
	protected float getBottomFadingEdgeStrength()
	{
		// Returning 0 draws the edge with no fade; from Honeycomb on, the default strength is
		// used.
		if (this.fadingEdges && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return 0.0f;
		return super.getBottomFadingEdgeStrength();
	}
	
	@Override
	protected float getTopFadingEdgeStrength()
	{
		if (this.fadingEdges && Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
			return 0.0f;
		return super.getTopFadingEdgeStrength();
	}

	@Override
	protected void onScrollChanged(int l, int t, int oldl, int oldt) 
	{
		super.onScrollChanged(l, t, oldl, oldt);
		// Only the new horizontal and vertical offsets l and t are forwarded; with no callback
		// set, scrolling reports nothing.
		if (this.scrollCallback != null)
			this.scrollCallback.onSizeChanged(l, t);
	}

	public void setOnScrollChangedCallback(SizeChangeListener callback)
	{
	    this.scrollCallback = callback;
	}

}
