package com.taltavel.luckbaby.bean;

/**
 * The auto-score result drawn over a trace: the baseline and the start, end and peak of each
 * acceleration, deceleration and contraction. The segment arrays are allocated here because
 * RecordDetailsActivity fills them by index.
 */
public class ScoreResultData {
	private static final int MAX_SEGMENTS = 100;

	public int[] baseFhrs = new int[0];

	public int accNum;
	public int[] accStart = new int[MAX_SEGMENTS];
	public int[] accEnd = new int[MAX_SEGMENTS];
	public int[] accAbsPk = new int[MAX_SEGMENTS];

	public int decNum;
	public int[] decStart = new int[MAX_SEGMENTS];
	public int[] decEnd = new int[MAX_SEGMENTS];
	public int[] decAbsPk = new int[MAX_SEGMENTS];

	public int tocoNum;
	public int[] tocoStart = new int[MAX_SEGMENTS];
	public int[] tocoEnd = new int[MAX_SEGMENTS];
	public int[] tocoAbsPk = new int[MAX_SEGMENTS];
}
