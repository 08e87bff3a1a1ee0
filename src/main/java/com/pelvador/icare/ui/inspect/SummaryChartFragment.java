/*
 * Fragment for the summary chart, which sits under three horizontal scroll views, one each for
 * days, weeks and months. applyAttr shows only the one matching the inspect fragment's cycle type,
 * then passes the data to the chart. Scroll changes from that view are mirrored onto the chart's
 * scroll X, and touch down and up events go to the chart. setCursorPos fills a tooltip with the
 * selected entry's value and centres its anchor on the entry; each global layout then places the
 * tooltip beside that anchor.
 */
package com.pelvador.icare.ui.inspect;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.utils.DateUtils;

import java.text.DecimalFormat;

public class SummaryChartFragment extends InspectBaseFragment
	implements View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener
{
	private final static String TAG = "com.pelvador.icare.ui.inspect.p";
	protected View rootView;
	protected HorizontalScrollView activeScroll;
	protected SummaryChartView chartView;
	HorizontalScrollView daysScroll;
	private HorizontalScrollView weeksScroll;
	private HorizontalScrollView monthsScroll;
	private HorizontalScrollView lastScroll;
	private View firstLabel;
	private View secondLabel;
	private View thirdLabel;
	private View footer;
	private ViewGroup cursorContainer;
	private ImageView cursorIcon;
	private TextView cursorText;
	private View cursorAnchor;
	private ViewTreeObserver.OnScrollChangedListener daysListener;
	private ViewTreeObserver.OnScrollChangedListener weeksListener;
	private ViewTreeObserver.OnScrollChangedListener monthsListener;
	private int lastScrollX;
	/**
	 * -1 means no scroll position recorded yet; syncScrollState keeps the last seen scroll X here.
	 */
	private int pendingScrollX = -1;
	private Handler handler = new Handler();

	/**
	 * Width spans label + 2/3 + 0.5 columns plus the screen's extra width over lastW: label 3,
	 * columnW 40, screenW 1080, lastW 1000 gives (3 + 0.667 + 0.5) × 40 + 80 = 246.7, rounded up
	 * to 247.
	 */
	private void resizeLabel(View view, int label, double columnW, int screenW, int lastW)
	{
		final double offset = 0.5;
		int newWidth = (int) Math.ceil((2.0 / 3 + label + offset) * columnW + (screenW - lastW));
		ViewGroup.LayoutParams vlp = view.getLayoutParams();
		vlp.width = newWidth;
		view.setLayoutParams(vlp);
	}

	public SummaryChartFragment()
	{
		// Required empty public constructor
	}

	public static SummaryChartFragment newInstance()
	{
		SummaryChartFragment fragment = new SummaryChartFragment();
		return fragment;
	}


	@Override
	protected void onAttrChanged(InspectAttr attr)
	{
	}

	/**
	 * Each label's column count is DateUtils' month, week or day count for maxTimeInMS.
	 */
	void resizeLabels(long maxTimeInMS, double columnW, int screenW, int lastW)
	{
		resizeLabel(thirdLabel, DateUtils.monthsSince2012(maxTimeInMS), columnW, screenW, lastW);
		resizeLabel(secondLabel, DateUtils.weeksSince2012(maxTimeInMS), columnW, screenW, lastW);
		resizeLabel(firstLabel, DateUtils.daysSince2012(maxTimeInMS), columnW, screenW, lastW);
	}

	@Override
	protected void setPlaceholderVisible(boolean show)
	{
		footer.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}


	@Override
	protected void applyAttr(InspectAttr attr)
	{
		// Without an inspect fragment the cycle type is unknown, so neither the scroll choice nor
		// the chart data changes.
		InspectFragment inspectFragment = getInspectFragment();
		if (inspectFragment == null)
			return;

		InspectAttr.PeriodUnit cycleType = inspectFragment.getCycleType();

		switch (cycleType)
		{
			case Months:
				activeScroll = monthsScroll;
				break;
			case Days:
				activeScroll = daysScroll;
				break;
			case Weeks:
				activeScroll = weeksScroll;
				break;
		}
		showActiveScroll();

		chartView.setData(attr);
	}

	/**
	 * Same settle polling as the period chart, on scroll X: the chart syncs only after two checks
	 * 100 ms apart see the same position.
	 */
	protected void syncSummaryScroll()
	{
		Runnable settle =
			new Runnable()
			{
				@Override
				public void run()
				{
					int currentScroll = activeScroll.getScrollX();
					if (lastScrollX == currentScroll)
					{
						chartView.syncSummaryScroll();
					}
					else
					{
						lastScrollX = currentScroll;
						handler.postDelayed(this, 100);
					}
				}
			};

		lastScrollX = activeScroll.getScrollX();

		handler.postDelayed(settle, 100);

	}

	protected void refreshChart()
	{
		chartView.invalidate();
	}

	public void setCursorPos()
	{
		InspectAttr.ChartEntry selected = chartView.attr.currentEntry;
		if (selected != null)
		{
			// Entries without a tag have no column index, so the cursor stays where it was.
			if (selected.getTag() == null)
				return;
			int index = selected.getTag();

			InspectFragment inspectFragment = getInspectFragment();
			String text;
			DecimalFormat value = new DecimalFormat("#,###,###");
			// Values are grouped in thousands with DecimalFormat, for example 12345 on the step
			// page prints as 12,345 and the steps unit; the calorie page first divides by 1000 and
			// the duration and sleep pages by 60.
			switch (inspectFragment.pageType)
			{
				case PAGE_COLORIE:
					String kcal = getString(R.string.kCal);
					text = String.format("%s %s", value.format(selected.steps / 1000), kcal);
					break;
				case PAGE_DISTANCE:
					text = InspectAttr.formatDistanceLabel(selected.steps);
					break;
				case PAGE_DURATION:
				case PAGE_SLEEP:
					text = InspectAttr.formatDuration(selected.steps / 60);
					break;
				case PAGE_STEP:
					String step = getString(R.string.steps_unit);
					text = String.format("%s %s", value.format(selected.steps), step);
					break;
				default:
					text = selected.steps + "";
					break;
			}

			cursorText.setText(text);

			cursorIcon.setImageResource(chartView.attr.currentPageIconRes());
			// The chart maps the entry index to an x position; the anchor is centred there and
			// kept inside the chart's width.
			float x = (float) chartView.convertValueInRange(index, false).doubleValue();
			ChartUtils.positionTooltipCentered(chartView, x, cursorAnchor);
			logUpdate(true, "call by setCursorPos");
		}
	}

	/** The chart's plot bounds. */
	int getLeftBound()
	{
		return chartView.getLeftBound();
	}

	int getTopBound()
	{
		return chartView.getTopBound();
	}

	void logUpdate(boolean pass, String message)
	{
	}


	/**
	 * Does nothing before any attribute is set. The first call after the active scroll changes
	 * only records its X, so the switch itself does not move the chart. Later calls copy a changed
	 * X to the chart and end a running page animation unless it is null or EMPTY: pending 200 and
	 * scroll 260 sets the chart to 260.
	 */
	public void syncScrollState()
	{
		if (null == currentAttr)
		{
			return;
		}

		int scroll = activeScroll.getScrollX();
		if (lastScroll != activeScroll)
		{
			lastScroll = activeScroll;
			pendingScrollX = scroll;
			return;
		}

		if (pendingScrollX != scroll)
		{

			chartView.setScrollX(scroll);

			if (PooledAnimator.isReusable(chartView.pageRenderer))
			{
				chartView.pageRenderer.end();
			}
		}

		pendingScrollX = scroll;
	}

	/**
	 * Hides all three before showing the chosen one, so only one is visible even when the choice
	 * is unchanged.
	 */
	void showActiveScroll()
	{
		monthsScroll.setVisibility(View.GONE);
		weeksScroll.setVisibility(View.GONE);
		daysScroll.setVisibility(View.GONE);
		activeScroll.setVisibility(View.VISIBLE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		rootView = inflater.inflate(R.layout.inspect_summary_chart, container, false);

		daysScroll = rootView.findViewById(R.id.days_scroll);
		weeksScroll = rootView.findViewById(R.id.weeks_scroll);
		monthsScroll = rootView.findViewById(R.id.months_scroll);

		daysScroll.getViewTreeObserver().addOnScrollChangedListener(daysListener =
			new ViewTreeObserver.OnScrollChangedListener()
			{
				@Override
				public void onScrollChanged()
				{
					// The callback carries no source view, so each listener acts only when its own
					// view is the active one.
					if (activeScroll == daysScroll)
					{
						syncScrollState();
					}

				}
			});
		weeksScroll.getViewTreeObserver().addOnScrollChangedListener(weeksListener =
			new ViewTreeObserver.OnScrollChangedListener()
			{
				@Override
				public void onScrollChanged()
				{
					if (activeScroll == weeksScroll)
					{
						syncScrollState();
					}

				}
			});
		monthsScroll.getViewTreeObserver().addOnScrollChangedListener(monthsListener =
			new ViewTreeObserver.OnScrollChangedListener()
			{
				@Override
				public void onScrollChanged()
				{
					if (activeScroll == monthsScroll)
					{
						syncScrollState();
					}
				}
			});
		daysScroll.setOnTouchListener(this);
		weeksScroll.setOnTouchListener(this);
		monthsScroll.setOnTouchListener(this);

		chartView = rootView.findViewById(R.id.summary_chart);
		chartView.container = this;
		firstLabel = rootView.findViewById(R.id.firstCycleLabel);
		secondLabel = rootView.findViewById(R.id.secondCycleLabel);
		thirdLabel = rootView.findViewById(R.id.thirdCycleLabel);

		chartView.dataSource = getDataSource();

		footer = rootView.findViewById(R.id.placeholder_spinner);
		cursorContainer = rootView.findViewById(R.id.cursor_layout);
		cursorIcon = rootView.findViewById(R.id.cursor_icon);
		cursorText = rootView.findViewById(R.id.cursor_text);
		cursorAnchor = rootView.findViewById(R.id.cursor_anchor);

		// Removed in onDestroyView along with the three scroll listeners.
		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);

		return rootView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		daysScroll.getViewTreeObserver().removeOnScrollChangedListener(daysListener);
		weeksScroll.getViewTreeObserver().removeOnScrollChangedListener(weeksListener);
		monthsScroll.getViewTreeObserver().removeOnScrollChangedListener(monthsListener);
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
	}

	@Override
	public void onGlobalLayout()
	{
		// Layout passes while not resumed leave the tooltip where it is.
		if (!isResumed())
		{
			return;
		}

		float atX = cursorAnchor.getX();
		final int margin = 100;
		// The chart serves as both scroll and chart, so the tooltip goes right of the anchor while
		// the anchor's x minus the chart's scroll X is under the chart width minus the tooltip
		// width minus 100, and left of it otherwise, offset by 50 either way.
		ChartUtils.positionTooltip(chartView, atX, margin, cursorContainer);
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	@Override
	public boolean onTouch(View view, MotionEvent motionEvent)
	{
		switch (motionEvent.getAction())
		{
			// ACTION_DOWN has no break, so both down and up events reach the chart; returning
			// false lets the scroll view still scroll.
			case MotionEvent.ACTION_DOWN:
				view.performClick();
			case MotionEvent.ACTION_UP:
				chartView.onTouchEvent(motionEvent);
		}
		return false;
	}


}
