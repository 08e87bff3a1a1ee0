/*
 * Fragment showing a period chart inside a vertical ScrollView: each scroll change and each touch
 * copies the scroll Y onto the chart view, and touch down and up events are also passed to the
 * chart. Attribute changes show the placeholder spinner, and applyAttr hands the attributes to the
 * chart. startScrollSettle polls the scroll position until it stops moving, then tells the chart
 * the scroll has settled.
 */
package com.pelvador.icare.ui.inspect;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ScrollView;

import com.pelvador.icare.R;

public class PeriodChartFragment extends InspectBaseFragment
{
	private final static String TAG = "com.pelvador.icare.ui.inspect.n";
	protected View contentView;
	protected View spacer;
	protected PeriodChartView chartView;
	protected ScrollView scrollView;
	private View placeholder;
	private ViewTreeObserver.OnScrollChangedListener scrollListener;
	private int lastScrollY;
	/**
	 * Created with no looper argument, so it posts to the thread that constructs the fragment.
	 */
	private Handler handler = new Handler();

	private void syncChartScroll()
	{
		int scrollY = scrollView.getScrollY();
		chartView.setScrollY(scrollY);
	}


	public void setSpacerHeight(int h)
	{
		ViewGroup.LayoutParams vlp = spacer.getLayoutParams();
		vlp.height = (int) Math.ceil(h);
		spacer.setLayoutParams(vlp);
	}

	@Override
	protected void onAttrChanged(InspectAttr attr)
	{
		setPlaceholderVisible(true);
	}

	@Override
	protected void setPlaceholderVisible(boolean show)
	{
		placeholder.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
	}


	@Override
	protected void applyAttr(InspectAttr attr)
	{
		chartView.setData(attr);
	}



	/**
	 * Checks every 100 ms: if Y moved since the last check it records the new Y and checks again,
	 * so onScrollSettled fires only once two checks 100 ms apart see the same value. Each call
	 * starts its own polling chain.
	 */
	protected void startScrollSettle()
	{
		lastScrollY = scrollView.getScrollY();

		Runnable settle =
			new Runnable()
			{
				@Override
				public void run()
				{
					int currentScroll = scrollView.getScrollY();
					if (lastScrollY == currentScroll)
					{
						chartView.onScrollSettled();
					}
					else
					{
						lastScrollY = currentScroll;
						handler.postDelayed(this, 100);
					}
				}
			};

		handler.postDelayed(settle, 100);
	}


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		contentView = inflater.inflate(R.layout.inspect_period_chart, container, false);

		spacer = contentView.findViewById(R.id.spacer);
		chartView = contentView.findViewById(R.id.chart);
		scrollView = contentView.findViewById(R.id.main_scroll);
		chartView.dataSource = getDataSource();
		chartView.fragment = this;

		scrollView.getViewTreeObserver().addOnScrollChangedListener(scrollListener = new ViewTreeObserver.OnScrollChangedListener()
		{
			@Override
			public void onScrollChanged()
			{
				syncChartScroll();
			}
		});
		scrollView.setOnTouchListener(new View.OnTouchListener()
		{
			public boolean onTouch(View view, MotionEvent motionEvent)
			{
				switch (motionEvent.getAction())
				{
					// ACTION_DOWN has no break, so both down and up events reach the chart.
					case MotionEvent.ACTION_DOWN:
						view.performClick();
					case MotionEvent.ACTION_UP:
						chartView.onTouchEvent(motionEvent);
				}
				syncChartScroll();
				// Returning false leaves the ScrollView to handle the touch, so scrolling still
				// works.
				return false;
			}
		});
		chartView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

		placeholder = contentView.findViewById(R.id.placeholder_spinner);


		return contentView;
	}

	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
		// Detaches the listener added in onCreateView so scroll changes stop reaching the chart
		// once the view is gone.
		scrollView.getViewTreeObserver().removeOnScrollChangedListener(scrollListener);
	}


	@Override
	public void onResume()
	{
		super.onResume();
		refreshData();
	}

}
