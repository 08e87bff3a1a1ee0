package com.pelvador.ilib.chart;

/**
 * One day's body weight of a user, in grams; the day counts from 1 Jan 2012.
 */
public class Reading {
	long userId;
	int day;
	/**
	 * Only weight is public; userId and day stay package-private, for WeightTable to read.
	 */
	public int weight;

	public Reading(long userId, int day, int weight) {
		this.userId = userId;
		this.day = day;
		this.weight = weight;
	}
}
