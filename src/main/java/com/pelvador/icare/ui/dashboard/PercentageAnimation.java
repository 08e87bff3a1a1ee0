/*
 * Animates a DashboardPercentageTextView's integer percentage from its value when this animation
 * was built toward a target. Each frame sets the value on the view and requests a layout.
 */
package com.pelvador.icare.ui.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class PercentageAnimation extends Animation {
	private DashboardPercentageTextView percentageView;
	private int startPercentage;
	private int targetPercentage;
	public PercentageAnimation(DashboardPercentageTextView percentageView, int targetPercentage) {
		this.startPercentage = percentageView.getPercentage();
		this.targetPercentage = targetPercentage;
		this.percentageView = percentageView;
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		float pct;
		if (targetPercentage == startPercentage)
			pct = targetPercentage;
		else if (targetPercentage > startPercentage)
			pct = startPercentage + ((targetPercentage - startPercentage) * interpolatedTime);
		else
			pct = startPercentage - ((startPercentage - targetPercentage) * interpolatedTime);
		
		// The cast truncates toward zero: going from 20 to 50, time 0.33 gives 29.9, shown as 29.
		percentageView.setPercentage((int)pct);
		percentageView.requestLayout();
	}
}
