package com.pelvador.icare.ui.inspect;

import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.widget.TextView;

/**
 * A part of the inspect screen. It keeps the InspectAttr it was last given, starting from the
 * inspect page's chart attr, and offers the hooks through which the page hands on new data.
 */
public class InspectBaseFragment extends Fragment
{
	protected InspectAttr currentAttr;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		InspectFragment fragment = getInspectFragment();
		// Only the first create takes the page's chart attr; an attr set before onCreate is kept.
		if (currentAttr == null && fragment != null)
			currentAttr = fragment.chartAttr;
	}

	/** The inspect page this fragment is part of, or null once detached. */
	InspectFragment getInspectFragment()
	{
		Fragment f = getParentFragment();
		// Walks up through every ancestor, not just the direct parent.
		while (f != null && !(f instanceof InspectFragment))
			f = f.getParentFragment();
		return (InspectFragment) f;
	}

	/** The page selector holding this fragment, which loads the chart data. */
	InspectPageFragment getDataSource()
	{
		Fragment f = getParentFragment();
		while (f != null && !(f instanceof InspectPageFragment))
			f = f.getParentFragment();
		return (InspectPageFragment) f;
	}

	protected boolean isAvailable(Fragment f)
	{
		// Only a resumed fragment counts as available.
		return f != null && f.isResumed();
	}

	/** Shows a square of the colour in front of the text, as a legend mark. */
	protected void setIndicator(int sizePx, TextView view, int color)
	{
		ShapeDrawable mark = new ShapeDrawable(new RectShape());
		mark.getPaint().setColor(color);
		mark.setBounds(0, 0, sizePx, sizePx);
		view.setCompoundDrawables(mark, null, null, null);
		// The gap between mark and text is half the mark's size.
		view.setCompoundDrawablePadding(sizePx / 2);
	}

	/** Shows the attr again, as on resume. */
	protected void refreshData()
	{
		onAttrUpdated(currentAttr);
	}

	/** A new period or page was chosen: the texts follow. */
	protected void onAttrChanged(InspectAttr attr)
	{
		currentAttr = attr;
		updateInfo(attr);
	}

	/** New data arrived (null while it loads): the chart follows. */
	protected void onAttrUpdated(InspectAttr attr)
	{
		currentAttr = attr;
		applyAttr(attr);
	}

	/**
	 * The hooks below do nothing here; subclasses override the ones they need.
	 */
	protected void applyAttr(InspectAttr attr)
	{
	}

	protected void updateInfo(InspectAttr attr)
	{
	}

	protected void refreshContent(InspectAttr attr)
	{
	}

	protected void setActive(boolean active)
	{
	}

	protected void setLocked(boolean locked)
	{
	}

	protected void setProgressVisible(boolean visible)
	{
	}

	protected void setPlaceholderVisible(boolean visible)
	{
	}

	protected void setToggleVisible(boolean visible)
	{
	}

	protected void setBarsVisible(boolean visible)
	{
	}

	protected void updateStatusText(boolean hasData)
	{
	}

	protected void onPpgToggled(boolean enabled)
	{
	}

	protected void onStateToggled(boolean active)
	{
	}
}
