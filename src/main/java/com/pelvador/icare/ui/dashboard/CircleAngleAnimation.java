/*
 * Animates a DashboardCircleView's angle from the angle it had when this animation was built to a
 * target. Each frame sets the interpolated angle on the view and requests a layout.
 */
package com.pelvador.icare.ui.dashboard;

import android.view.animation.Animation;
import android.view.animation.Transformation;

public class CircleAngleAnimation extends Animation {
	private DashboardCircleView circleView;
	private float startAngle;
	private float targetAngle;
	public CircleAngleAnimation(DashboardCircleView circleView, int targetAngle) {
		this.startAngle = circleView.getAngle();
		this.targetAngle = targetAngle;
		this.circleView = circleView;
	}
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation transformation) {
		// The blend is linear: a start of 0 and a target of 270 at interpolatedTime 0.5 give 135.
		float angle = startAngle + ((targetAngle - startAngle) * interpolatedTime);
		circleView.setAngle(angle);
		circleView.requestLayout();
	}
}
