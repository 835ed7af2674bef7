/*
 * Runs under Robolectric to check three pieces of the app. AspectRatioImageView sizes itself from
 * its attributes, its drawable's intrinsic ratio and an optional ancestor anchor.
 * DetachingRecyclerView lets go of its adapter when it is removed from an attached parent. The
 * application's Glide instance reports a decode format of PREFER_ARGB_8888. The measure helper
 * builds a fresh activity and view on every call, so each size assertion stands on its own.
 */
package net.mivorio.dev353832.app351666;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Method;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ViewsAndGlideTest
{
	private static final int ANCHOR = android.R.id.content;

	/** An AspectRatioImageView with a 200x100 drawable, measured in a 300x300 exact spec. */
	private static int[] measure(String matchMode, String widthRatio, String heightRatio, boolean inAnchor)
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		Robolectric.AttributeSetBuilder builder = Robolectric.buildAttributeSet();
		// Each attribute is set only when its argument is non-null, so passing null exercises the
		// view's default for it.
		if (matchMode != null) builder.addAttribute(R.attr.matchMode, matchMode);
		if (widthRatio != null) builder.addAttribute(R.attr.maxWidthRatio, widthRatio);
		if (heightRatio != null) builder.addAttribute(R.attr.maxHeightRatio, heightRatio);
		if (inAnchor) builder.addAttribute(R.attr.maxRatioAnchor, "@android:id/content");
		AttributeSet attrs = builder.build();
		AspectRatioImageView view = new AspectRatioImageView(activity, attrs);
		// The overridden 200x100 intrinsic size gives the 2:1 ratio that every expected number
		// below is derived from.
		ColorDrawable drawable = new ColorDrawable(0xff000000) {
			@Override public int getIntrinsicWidth() { return 200; }
			@Override public int getIntrinsicHeight() { return 100; }
		};
		view.setImageDrawable(drawable);
		if (inAnchor)
		{
			FrameLayout anchor = new FrameLayout(activity);
			anchor.setId(ANCHOR);
			// The anchor itself is never measured, so these layout params carry the 400 that,
			// times the 0.5 ratio, gives the 200 width expected in the test.
			anchor.setLayoutParams(new ViewGroup.LayoutParams(400, 400));
			// This makes the anchor the view's parent, so the anchor is an ancestor that the id
			// lookup can reach.
			anchor.addView(view);
		}
		// Both dimensions get an exact 300, which is why a view with no match mode comes out 300
		// tall.
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		return new int[] { view.getMeasuredWidth(), view.getMeasuredHeight() };
	}

	@Test
	public void aspectRatioImageViewMeasuresByItsRules()
	{
		// Width follows the limits, height the drawable's ratio: 300 * 100 / 200.
		assertEquals(150, measure("width", null, null, false)[1]);
		assertEquals(300, measure("width", null, null, false)[0]);
		// Height follows the limits, width the ratio: 300 * 200 / 100.
		assertEquals(600, measure("height", null, null, false)[0]);
		// Both: the smaller scale keeps the image inside 300x300.
		int[] both = measure("width|height", null, null, false);
		assertEquals(300, both[0]);
		assertEquals(150, both[1]);
		// The anchor's 400 x 0.5 caps the width to 200.
		int[] anchored = measure("width|height", "0.5", null, true);
		// The width is capped at min(300, 400 * 0.5) = 200, and the 2:1 ratio then gives a height
		// of 200 * 100 / 200 = 100.
		assertEquals(200, anchored[0]);
		assertEquals(100, anchored[1]);
		// No match mode: plain ImageView measuring of an exact spec.
		assertEquals(300, measure(null, null, null, false)[1]);
	}

	/** An anchor id that no ancestor up to the window's root has leaves the spec's limits. */
	@Test
	public void anAnchorNoAncestorHasLeavesTheSpecLimits()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AspectRatioImageView view = new AspectRatioImageView(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.maxWidthRatio, "0.5").addAttribute(R.attr.maxRatioAnchor, "@android:id/list").build());
		// The window's content frame has android.R.id.content, not list, so no ancestor carries
		// the anchor id.
		activity.setContentView(view);
		int spec = MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY);
		view.measure(spec, spec);
		// Since no anchor is found, the 0.5 ratio is not applied and the width stays at the spec's
		// 300.
		assertEquals(300, view.getMeasuredWidth());
	}

	@Test
	public void detachingRecyclerViewDropsItsAdapterWhenDetached()
	{
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		FrameLayout root = new FrameLayout(activity);
		activity.setContentView(root);
		DetachingRecyclerView recycler = new DetachingRecyclerView(activity);
		recycler.setLayoutManager(new LinearLayoutManager(activity));
		RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>()
		{
			@Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type)
			{
				// ViewHolder is abstract, so an empty anonymous subclass wraps the item view.
				return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
			}
			@Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }
			@Override public int getItemCount() { return 3; }
		};
		recycler.setAdapter(adapter);
		// The root is already in the activity's window, so adding the recycler attaches it.
		root.addView(recycler);
		assertSame(adapter, recycler.getAdapter());
		// Removing the recycler from an attached parent detaches it from the window, and that is
		// when the adapter should be dropped.
		root.removeView(recycler);
		assertNull(recycler.getAdapter());
	}

	@Test
	public void glideTakesTheManifestModuleAndDecodesArgb8888() throws Exception
	{
		Glide glide = Glide.get(RuntimeEnvironment.getApplication());
		// getDecodeFormat is not public, so it is reached by reflection with setAccessible.
		Method format = Glide.class.getDeclaredMethod("getDecodeFormat");
		format.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, format.invoke(glide));
	}
}
