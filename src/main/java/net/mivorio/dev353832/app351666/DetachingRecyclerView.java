/*
 * Keeps a RecyclerView from holding its adapter after leaving the window by swapping in a null
 * adapter once the base class has finished detaching.
 */
package net.mivorio.dev353832.app351666;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView
{
	public DetachingRecyclerView(Context context)
	{
		super(context);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Passing true makes the RecyclerView remove and recycle the item views it still shows
		// instead of keeping them for the next adapter.
		swapAdapter(null, true);
	}
}
