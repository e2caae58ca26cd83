/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which is not served: only the
 * members the blood pressure charts call. The legend (not drawn by the stand-in).
 */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
}
