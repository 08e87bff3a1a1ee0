/*
 * Shows one day of heart-rate samples in a horizontally scrolling chart, with a tooltip bubble and
 * marker line that follow a long press and drag. loadDayData turns stored samples into the attr's
 * ChartSeries, and applyAttr hands that attr to the chart view. The records it reads are cached on
 * the tab fragment, keyed by the static cachedDayStart. Touch, scroll and resume callbacks all go
 * through updateChartPosition and placeBubble, which clamp x, move the anchor line and fill the
 * bubble from buildBubbleInfo. onGlobalLayout then lines the bubble and marker up with the anchor.
 */
package com.pelvador.icare.ui.inspect;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pelvador.icare.R;
import com.pelvador.icare.ui.ListDialogFragment;
import com.pelvador.ilib.AppAccount;
import com.pelvador.ilib.chart.DailySummary;
import com.pelvador.ilib.chart.DataStore;
import com.pelvador.ilib.chart.SortableRecord;
import com.pelvador.utils.DateUtils;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class HeartRateFragment extends InspectBaseFragment implements View.OnClickListener, View.OnLayoutChangeListener,
		View.OnTouchListener, ViewTreeObserver.OnGlobalLayoutListener, ListDialogFragment.ListDialogListener {

	private static final String TAG = "com.pelvador.icare.ui.inspect.g";

	/**
	 * Day start of the records now held in the tab fragment's records list. It is static, so it is
	 * shared by every instance, and loadDayData refetches only when the day changes or the list is
	 * null.
	 */
	private static long cachedDayStart;

	protected InspectTabFragment host;
	View rootView;
	private HRateChartView chartView;
	private View chartContainer;
	private TextView statusText;
	HorizontalScrollView scrollView;
	private Button timeButton;
	private ProgressBar progressBar;

	private MaBubble bubble;
	private View bubbleAnchor;
	private View markerView;
	private ViewTreeObserver.OnScrollChangedListener scrollListener;

	/**
	 * Set by a long press. While true, down and move events drag the bubble; an up event clears it
	 * through hideBubble.
	 */
	private boolean touchIntercepting;

	int chartOffset;
	protected float bubbleX;
	private float touchStartX;
	/**
	 * A negative value means no pending centre time. The scroll listener hides the bubble only in
	 * that case.
	 */
	protected int pendingCenterTime = -1;

	@Override
	protected void onAttrChanged(InspectAttr attr) {
	}

	/**
	 * Returns null when detached, when there is no series, or when x falls in no pair of
	 * neighbouring points. For times 100, 160, 220 and x=170, the binary search ends at low=1. The
	 * walk then takes pdp=160 and dp=220, and 160<=170<=220 matches, so it shows a time range with
	 * pdp's value. With an empty series, high is -1, both loops are skipped and the method returns
	 * null.
	 */
	private MaBubble.BubbleContent buildBubbleInfo(double hitX) {
		if (!isAdded()) {
			return null;
		}

		final InspectAttr.ChartSeries series = currentAttr.seriesCache;
		if (series == null) {
			return null;
		}

		// Capping at the chart's endTime2 makes a drag past the last point still select the final
		// interval.
		double value = Math.min(hitX, chartView.endTime2);

		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.US);

		long x = (long) value;
		InspectAttr.DataPoint dp = null;
		InspectAttr.DataPoint pdp = null;
		final int storedCount = series.storedCount();
		boolean matched = false;
		int low = 0;
		int high = storedCount - 1;
		// binary search for a start index close to x
		while (high - low > 1) {
			int guess = (high + low) / 2;
			dp = series.getAt(guess);
			if (dp.time > x) {
				high = guess;
			} else {
				low = guess;
			}
		}
		int index = low;
		while (index < storedCount) {
			dp = series.getAt(index);
			if (pdp == null) {
				pdp = dp;
				index++;
				continue;
			}
			if (pdp.time <= x && x <= dp.time) {
				matched = true;
				break;
			}
			pdp = dp;
			index++;
		}
		if (matched) {
			MaBubble.BubbleContent info = new MaBubble.BubbleContent();
			String unit = getString(R.string.bpm);
			// Points one second apart get a single time label; when x lands exactly on dp, dp's
			// time and value are shown instead of pdp's. Values are truncated to int.
			if (dp.time - pdp.time == 1) {
				if (dp.time == x) {
					pdp = dp;
				}
				info.lines[0] = sdf.format(DateUtils.toDate(pdp.time));
				if (pdp.value != null) {
					int digit = (int) pdp.value.doubleValue();
					info.lines[1] = String.format(Locale.getDefault(), "%d %s", digit, unit);
				}
			} else {
				info.lines[0] = String.format("%s - %s", sdf.format(DateUtils.toDate(pdp.time)), sdf.format(DateUtils
						.toDate(dp.time)));
				if (pdp.value != null) {
					int digit = (int) pdp.value.doubleValue();
					info.lines[1] = String.format(Locale.getDefault(), "%s %d %s", getString(R.string.val),
							digit, unit);
				}
			}
			return info;
		}
		return null;
	}

	/**
	 * The pointX of the clamped position is passed on as the x that buildBubbleInfo compares with
	 * sample times; it falls back to 0 when there is no point.
	 */
	private void updateChartPosition(float x) {
		x = chartView.clampX(x);
		AbstractChartView.DataPoint fpPos = chartView.toPixelPoint(x, 0);
		placeBubble(x, fpPos != null ? fpPos.pointX : 0.0D);
	}

	/**
	 * The window runs from the day start to start+86399, one day of second timestamps inclusive. A
	 * null point pads the start when the first sample is later, and another pads endTime when the
	 * last sample is earlier. Each sample is stored as (timestamp, type). rangeTime gets the first
	 * positive sample's time only when records were just fetched; on a cache hit, find starts
	 * false and rangeTime is set to -1.
	 */
	static void loadDayData(DataStore dataSource, InspectAttr attr) {
		DailySummary holder = attr.dataHolder;
		InspectAttr.ChartSeries series = new InspectAttr.ChartSeries();
		long startTime = holder.getDate();
		long endTime = startTime + 86400 - 1;
		long firstData = -1;

		InspectTabFragment fragment = InspectTabFragment.instance.get();
		// Without a tab fragment, attr is left unchanged.
		if (fragment == null) {
			return;
		}

		boolean first = true;
		long timestamp = 0;
		boolean find = true;

		// Prepare source
		if (fragment.records == null || cachedDayStart != startTime) {
			// A record id of 0 clears the cached records, so the series ends up empty.
			if (holder.getRecordId() != 0) {
				fragment.records = dataSource.getSamples(InspectUtils.currentUserId, startTime, endTime);
			} else {
				fragment.records = null;
			}
			cachedDayStart = startTime;
		} else {
			find = false;
		}

		if (fragment.records != null && fragment.records.size() != 0) {
			for (SortableRecord record : fragment.records) {
				Integer value = record.getType();
				timestamp = record.getTimestamp();
				if (first) {
					if (startTime < timestamp) {
						series.append(new InspectAttr.DataPoint(cachedDayStart, null));
					}
					first = false;
				}
				series.append(new InspectAttr.DataPoint(timestamp, value));

				if (find && value > 0) {
					firstData = timestamp;
					find = false;
				}
			}
			if (first) {
				series.append(new InspectAttr.DataPoint(startTime, null));
			}
			// After the loop, timestamp holds the last sample's time.
			if (timestamp < endTime) {
				series.append(new InspectAttr.DataPoint(endTime, null));
			}
		}
		// Runs even with no records, leaving an empty series that makes buildBubbleInfo return
		// null.
		series.rebuild();
		attr.seriesCache = series;
		attr.minTime = startTime;
		attr.maxTime = endTime;
		attr.rangeTime = firstData;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);
		host = (InspectTabFragment) getParentFragment();
		bubbleX = 0;
		rootView = inflater.inflate(R.layout.st_inspect_tab_list_heartrate, container, false);

		chartView = (HRateChartView) rootView.findViewById(R.id.hrate_chart);
		chartView.parent = this;
		chartView.dataSource = getDataSource();

		chartContainer = rootView.findViewById(R.id.scroll_inner);
		chartContainer.setOnTouchListener(this);
		// The long press shows the bubble at the last touch x and stops the scroll view from
		// taking the drag. It returns false, so the click is not consumed.
		chartContainer.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				showBubbleAtTouch();
				setTouchIntercept(true);
				return false;
			}
		});

		scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_outer);
		scrollView.getViewTreeObserver().addOnScrollChangedListener(
				scrollListener = new ViewTreeObserver.OnScrollChangedListener() {
					@Override
					public void onScrollChanged() {
						int scrollX = scrollView.getScrollX();
						// The offset is read before setScrollX updates the chart. bubbleX is
						// shifted by this scroll delta before the bubble is placed again.
						int offset = scrollX - chartView.getScrollOffsetX();
						chartView.setScrollX(scrollX);
						updateChartPosition(bubbleX - offset);
						if (pendingCenterTime < 0) {
							setBubbleVisible(false);
						}
					}
				});

		statusText = (TextView) rootView.findViewById(R.id.text_status);

		timeButton = (Button) rootView.findViewById(R.id.time_button);
		timeButton.setOnClickListener(this);
		timeButton.setTextColor(Color.WHITE);

		progressBar = (ProgressBar) rootView.findViewById(R.id.progress_bar);

		bubble = (MaBubble) rootView.findViewById(R.id.bubble);
		bubbleAnchor = rootView.findViewById(R.id.vanchor);
		bubbleAnchor.addOnLayoutChangeListener(this);

		markerView = rootView.findViewById(R.id.vertical_line);

		rootView.getViewTreeObserver().addOnGlobalLayoutListener(this);
		return rootView;
	}

	/**
	 * Removes the two observers added in onCreateView.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		rootView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
		if (scrollView != null) {
			scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
		}
	}

	@Override
	public void onGlobalLayout() {
		// Layout passes before resume are ignored. Afterwards the bubble and marker are moved to
		// the anchor's x.
		if (!isResumed()) {
			return;
		}

		float x = bubbleAnchor.getX();
		ChartUtils.positionTooltip(chartView, x, 50, bubble);
		ChartUtils.positionTooltipCentered(chartContainer, x, markerView);
	}

	@Override
	public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop,
			int oldRight, int oldBottom) {
		ChartUtils.drawDashedLine(getActivity(), bubbleAnchor);
	}

	/**
	 * host.scale holds the scroll offset here, tagged with selectedIndex 2. onItemSelected instead
	 * stores the centre time there, tagged with 1.
	 */
	@Override
	public void onPause() {
		super.onPause();
		hideBubble();
		host.scale = chartView.getScrollOffsetX();
		host.selectedIndex = 2;
	}

	@Override
	public void onResume() {
		super.onResume();

		// Skips the redraw when the attr changed after its cached timestamp, or when the inspect
		// fragment shows another page or period unit.
		if (currentAttr.updatedAt > currentAttr.cachedTimestamp) {
			return;
		}

		InspectFragment fragment = getInspectFragment();
		if (fragment != null) {
			if (currentAttr.page != InspectAttr.PageType.PAGE_HRATE) {
				return;
			}
			if (fragment.cycleType != currentAttr.currentPeriodUnit()) {
				return;
			}
		}

		applyAttr(currentAttr);
		// Posted so the bubble is placed after setData has been applied.
		ChartUtils.handler.post(new Runnable() {
			@Override
			public void run() {
				updateChartPosition(0.0F);
			}
		});
	}

	/**
	 * x is recorded only for single-pointer events and is made relative to the scroll offset.
	 * Returning false lets the scroll view and the long-click handler still see the event.
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if (event.getPointerCount() == 1) {
			touchStartX = event.getX() - scrollView.getScrollX();
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_MOVE:
			if (touchIntercepting) {
				showBubbleAtTouch();
			}
			break;
		case MotionEvent.ACTION_UP:
			hideBubble();
			break;
		}
		return false;
	}

	/**
	 * The bubble is shown only once the chart has drawn.
	 */
	private void showBubbleAtTouch() {
		updateChartPosition(touchStartX);
		setBubbleVisible(chartView.drawn);
	}

	private void setBubbleVisible(boolean show) {
		bubbleAnchor.setVisibility(show ? View.VISIBLE : View.GONE);
		bubble.setVisible(show);
	}

	private void hideBubble() {
		setBubbleVisible(false);
		setTouchIntercept(false);
	}

	/**
	 * If x lies outside the chart, fpX is recomputed from the clamped x. The anchor is moved back
	 * half a dp to centre the line. When no info is found, the anchor moves but the bubble keeps
	 * its old content.
	 */
	void placeBubble(float x, double fpX) {
		float clamped = chartView.clampX(x);
		if (x != clamped) {
			AbstractChartView.DataPoint pos = chartView.toPixelPoint(clamped, 0);
			fpX = pos != null ? pos.pointX : 0.0D;
			x = clamped;
		}
		bubbleX = x;
		float adjust = InspectUtils.dpToPx(1.0F) / 2.0F;
		ChartUtils.positionTooltipCentered(chartView, x - adjust, bubbleAnchor);
		MaBubble.BubbleContent info = buildBubbleInfo(fpX);
		if (info == null) {
			return;
		}
		bubble.setBubble(info);
		onGlobalLayout();
	}

	/**
	 * Does nothing before the view exists.
	 */
	public void setChartWidth(int width) {
		if (chartContainer == null) {
			return;
		}
		ViewGroup.LayoutParams params = chartContainer.getLayoutParams();
		params.width = width;
		chartContainer.setLayoutParams(params);
	}

	void setTouchIntercept(boolean setting) {
		touchIntercepting = setting;
		scrollView.requestDisallowInterceptTouchEvent(setting);
	}

	@Override
	public void onClick(View v) {
		if (v == timeButton) {
			FragmentManager fm = getChildFragmentManager();
			// The tag check stops a second dialog from opening on a double tap.
			if (fm.findFragmentByTag("TIME_OPTION_MENU") != null) {
				return;
			}

			ListDialogFragment.newInstanceWithOptions(0, getString(R.string.time_period), InspectAttr.intervalLabels,
					null, true, "", true, InspectAttr.selectedIntervalIndex).show(fm, "TIME_OPTION_MENU");
		}
	}

	@Override
	public void onCancelled(int requestCode, String value) {
	}

	@Override
	public void onItemSelected(int requestCode, int which, String value) {
		host.scale = chartView.getCenterTime();
		host.selectedIndex = 1;
		setTimeOption(which);
		InspectFragment fragment = getInspectFragment();
		if (fragment != null) {
			fragment.requestChartUpdate();
		}
	}

	@Override
	protected void setProgressVisible(boolean visible) {
		progressBar.setVisibility(visible ? View.VISIBLE : View.GONE);
	}

	@Override
	protected void applyAttr(InspectAttr attr) {
		chartView.setData(attr);
	}

	/**
	 * which must index intervalLabels. The choice is stored statically and also saved through
	 * AppAccount.
	 */
	void setTimeOption(int which) {
		InspectAttr.selectedIntervalIndex = which;
		timeButton.setText(InspectAttr.intervalLabels[which]);

		AppAccount.getInstance(InspectUtils.appContext).setIntervalIndex(which);
	}

	@Override
	protected void updateStatusText(boolean hasData) {
		statusText.setText(InspectAttr.flagS ? R.string.health_name_rest_hr : R.string.health_name_post_excercise_hr);
		// INVISIBLE keeps the text's layout space when there is no data.
		statusText.setVisibility(hasData ? View.VISIBLE : View.INVISIBLE);
	}

}
