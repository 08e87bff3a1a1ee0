/*
 * Reuses ValueAnimators: obtain drains weak references from a static pool until it finds a live
 * animator, resets it and returns it. EMPTY is a shared instance that isReusable reports as not
 * reusable and whose description setDescription leaves unchanged.
 */
package com.pelvador.icare.ui.inspect;

import android.animation.ValueAnimator;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * ValueAnimator that is obtained from a pool of weakly referenced instances.
 * A new one is created when the pool has no usable instance.
 */

public class PooledAnimator extends ValueAnimator
{
	public static final String TAG = "com.pelvador.icare.ui.inspect.l";
	public static final PooledAnimator EMPTY = new PooledAnimator();
	public String description = "";
	private static List<WeakReference<PooledAnimator>> pool = new ArrayList<>();
	private Object tag;

	public static PooledAnimator obtain()
	{
		PooledAnimator pa = null;
		Iterator<WeakReference<PooledAnimator>> itr = pool.iterator();
		while (itr.hasNext())
		{
			WeakReference<PooledAnimator> rpa = itr.next();
			pa = rpa.get();
			// Each reference is removed as it is read, so cleared ones are dropped and a returned
			// animator is no longer in the pool.
			itr.remove();
			if (pa != null)
			{
				pa.removeAllListeners();
				pa.removeAllUpdateListeners();
				pa.setTag(null);
				// Listeners, tag, duration (300 ms) and description are reset and any run is
				// cancelled, so the caller gets no state from the animator's last use.
				pa.setDuration(300);
				pa.description = "";
				pa.cancel();
				break;
			}
		}
		if (pa == null)
		{
			pa = new PooledAnimator();
		}

		return pa;
	}

	public static PooledAnimator ofFloat(float... values)
	{
		PooledAnimator anim = PooledAnimator.obtain();
		anim.setFloatValues(values);
		return anim;
	}

	public static boolean isReusable(PooledAnimator anim)
	{
		if (anim == null)
		{
			return false;
		}
		else if (anim == EMPTY)
		{
			return false;
		}
		return true;
	}

	public Object getTag()
	{
		return this.tag;
	}

	public void setTag(Object tag)
	{
		this.tag = tag;
	}

	public void setDescription(String description)
	{
		if (this == EMPTY)
		{
			return;
		}
		if (description != null)
		{
			this.description = description;
		}
	}
}
