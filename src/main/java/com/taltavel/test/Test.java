package com.taltavel.test;

/**
 * Debug counter: .fhr records written since the last recording started.
 */
public class Test {

	public static int fhrcount = 0;

	public static void clean() {
		fhrcount = 0;
	}
}
