/*
 * Stand-in for MPAndroidChart 3.0.x (com.github.mikephil.charting), which is not served: only the
 * members the blood pressure charts call. The data sets of one chart.
 */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.IDataSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public abstract class ChartData<T extends IDataSet> {
    protected final List<T> dataSets;

    public ChartData(List<T> dataSets) {
        this.dataSets = dataSets == null ? new ArrayList<T>() : dataSets;
    }

    @SafeVarargs
    public ChartData(T... dataSets) {
        this(new ArrayList<T>(Arrays.asList(dataSets)));
    }

    public List<T> getDataSets() {
        return dataSets;
    }
}
