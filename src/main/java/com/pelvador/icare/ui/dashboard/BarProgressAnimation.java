/*
 * Animates a DashboardBarView's fill from the rate it holds when the animation is constructed
 * toward a target rate, setting the interpolated value on each frame.
 */
package com.pelvador.icare.ui.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class BarProgressAnimation extends Animation {
	private float startRate;
	private float targetRate;
	private DashboardBarView barView;
	
	public BarProgressAnimation(DashboardBarView barView, float targetRate) {
		super();
		// Captured at construction, so rate changes made before the animation starts do not move
		// its starting point.
		this.startRate = barView.getProgressRate();
		this.targetRate = targetRate;
		this.barView = barView;
	}
	
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		float newTimeRate = 0.f;
		if (targetRate == startRate) {
			newTimeRate = targetRate;
		}
		else {
			// Both branches equal startRate + (targetRate - startRate) * interpolatedTime; e.g.
			// start 0.2 and target 0.8 at time 0.5 give 0.5.
			if (targetRate > startRate) {
				newTimeRate = startRate + (targetRate - startRate)
						* interpolatedTime;
			}
			else {
				newTimeRate = startRate - (startRate - targetRate)
						* interpolatedTime;
			}
		}
		
		barView.setProgressRate(newTimeRate);
		
		barView.requestLayout();
	}
}
