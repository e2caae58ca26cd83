/*
 * Shows two bar charts of pressure readings, one filled by setDataHr and one by setDataSysDia,
 * with the caller's date strings as x-axis labels. onCreateView inflates the layout once and
 * caches it, and initView looks up the unit label and both charts. onResume loads the unit code
 * from the "config" preferences into the unit field and updates the label. setDataSysDia reads
 * that field to choose its y-axis ceiling and value format, so it only reflects the stored unit
 * when called after onResume. Each setter restyles its chart, builds entries from parallel arrays
 * indexed like date, resets zoom, then shows the newest five positions.
 */
package com.taltavel.luckbaby.pressure;

import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarDataSet;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.IBarDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.taltavel.luckbaby.R;

import java.util.ArrayList;

public class NibpColumnFragment extends Fragment {

    /**
     * Cached inflated layout; every onCreateView after the first returns this same view instead of
     * inflating again.
     */
    private View rootView;

    private BarChart barChart1;
    private BarChart barChart2;

    private TextView tv_unit;
    private SharedPreferences sp = null;
    /**
     * Unit code: 0x00 means kPa and 0x01 means mmHg, as labelled in onResume. It stays 0x00 until
     * onResume loads the stored value, which defaults to 0x01 there.
     */
    private int unit = 0x00;

    /**
     * Inflates only on the first call. The fallback to super is reached only if inflation gave
     * null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nibp_column, null);
            initView();
        }
        return rootView != null ? rootView : super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Needs rootView already inflated. Empty no-data text keeps a chart with no data blank instead
     * of showing a placeholder message.
     */
    private void initView() {
        tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);
        barChart1 = (BarChart) rootView.findViewById(R.id.barChart1);
        barChart2 = (BarChart) rootView.findViewById(R.id.barChart2);
        barChart1.setNoDataText("");
        barChart2.setNoDataText("");
    }

    /**
     * Draws a pair of bars per date, dataSys first and dataDia second. Both arrays need at least
     * date.length entries that Float.parseFloat accepts, otherwise it throws.
     */
    public void setDataSysDia(final String[] date, String[] dataSys, String[] dataDia){
        barChart2.setDrawValueAboveBar(true); // 数值显示在柱子上方
        Description description = new Description();
        description.setEnabled(false);
        barChart2.setDescription(description); //设置数据描述
        barChart2.setPinchZoom(true); // if disabled, scaling can be done on x- and y-axis separately
        barChart2.setExtraBottomOffset(5); //设置图相对于图表边界距离
        barChart2.setDrawBarShadow(false); // each bar top shadow
        barChart2.setDrawGridBackground(false); //是否显示网格线背景
        barChart2.setScaleYEnabled(true);

        Legend l = barChart2.getLegend();
        l.setEnabled(false);

        final XAxis xAxis = barChart2.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(getResources().getColor(R.color.text_axis));

        YAxis leftAxis = barChart2.getAxisLeft();
        leftAxis.setDrawGridLines(true);  //左侧网格
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART); //Y轴内外设置
        leftAxis.setAxisMinValue(0f);
        // Y range depends on unit: 0–50 for kPa and 0–300 for mmHg. Any other code leaves the
        // maximum unset.
        if(unit == 0x00)
            leftAxis.setAxisMaxValue(50f);
        else if(unit == 0x01)
            leftAxis.setAxisMaxValue(300f);
        leftAxis.setSpaceTop(20); //距离顶部高度
        leftAxis.setTextColor(getResources().getColor(R.color.text_axis));

        YAxis rightAxis = barChart2.getAxisRight();
        rightAxis.setEnabled(false); //禁用右侧Y轴

        // Styling above is still applied when there is nothing to plot; clear() removes data from
        // an earlier call.
        if (date.length == 0){
            barChart2.clear();
            return;
        }
        final ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < date.length; i++){
            xVals.add(date[i]);
        }

        xAxis.setLabelCount(5, false); //设置X轴显示多少个
        xAxis.setValueFormatter(new IAxisValueFormatter() { //重写转换方法
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Maps an x position to its date. For example, with 8 dates, 3.0 gives date[3],
                // and any position at 8 or beyond gives null.
                return value < date.length ? xVals.get((int) value % xVals.size()) : null;
            }
        });

        ArrayList<BarEntry> yVals1 = new ArrayList<>();
        ArrayList<BarEntry> yVals2 = new ArrayList<>();
        for (int i = 0; i < date.length; i++) {
            // Entry i sits at x = i, so each reading shares the integer position of its date
            // label.
            BarEntry barEntry1 = new BarEntry(i, Float.parseFloat(dataSys[i]));
            yVals1.add(barEntry1);

            BarEntry barEntry2 = new BarEntry(i, Float.parseFloat(dataDia[i]));
            yVals2.add(barEntry2);
        }

        BarDataSet set1 = new BarDataSet(yVals1, "");
        set1.setColor(getResources().getColor(R.color.line_blue));
        set1.setDrawValues(true);
        set1.setValueTextSize(10f);

        BarDataSet set2 = new BarDataSet(yVals2, "");
        set2.setColor(getResources().getColor(R.color.flag_blue));
        set2.setDrawValues(true);
        set2.setValueTextSize(10f);

        // kPa values keep their decimals: 16.5 prints as "16.5" and 16 as "16.0".
        if(unit == 0x00){ //kPa
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return ""+value;
                }
            });
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    return ""+value;
                }
            });
        }
        // mmHg values are truncated toward zero: 120.7 prints as "120".
        if(unit == 0x01){ //mmHg
            set1.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    int temp = (int) value;
                    return ""+temp;
                }
            });
            set2.setValueFormatter(new IValueFormatter() {
                @Override
                public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                    int temp = (int) value;
                    return ""+temp;
                }
            });
        }

        ArrayList<IBarDataSet> dataSets = new ArrayList<>();
        dataSets.add(set1);
        dataSets.add(set2);

        BarData data = new BarData(dataSets);
        // With two sets, width 0.2, bar space 0 and group space 0.6, each group spans 2 × (0.2 +
        // 0) + 0.6 = 1.0 x units. This matches the one-unit step between dates.
        data.setBarWidth(0.2f); //柱状图宽度

        barChart2.setDragOffsetX(0f);
        xAxis.setGranularity(1);

        float barSpace = 0f; //柱子间间隔
        float groupSpace = 0.6f; //组间间隔
        int groupCount = date.length;
        float groupWidth = 1 - groupSpace;
        float f = groupWidth / groupCount;
        // Starting at -0.5 puts group i over i − 0.5 to i + 0.5. With half gaps of 0.3 and half
        // bar widths of 0.1, group 0 puts its bars at -0.1 and 0.1, centred on the date label at
        // 0.
        data.groupBars(-0.5f, groupSpace, barSpace);
        // Clearing, resetting the minimum scale and refreshing the viewport with an identity
        // matrix drop any zoom or pan left from an earlier call before the new data is set.
        barChart2.clear();
        barChart2.setScaleMinima(1f, 1f);
        barChart2.getViewPortHandler().refresh(new Matrix(), barChart2, true);
        barChart2.setData(data); //设置数据
        barChart2.notifyDataSetChanged();
        // Caps the visible window at five x units, then scrolls toward position date.length so the
        // window ends at the newest dates. For example, with 8 dates the last five stay in view.
        barChart2.setVisibleXRangeMaximum(5); //设置最多可显示
        barChart2.moveViewToX(date.length); //跳转到哪个X轴值
        barChart2.animateXY(800, 800); //动画
        barChart2.setFitBars(true);
        barChart2.invalidate();
    }

    /**
     * Draws one bar series from dataHr against the date labels, with a fixed 0–240 y range that
     * ignores unit. dataHr needs at least date.length entries that Float.parseFloat accepts.
     */
    public void setDataHr(final String[] date, String[] dataHr){
        barChart1.setDrawBarShadow(false);
        barChart1.setDrawValueAboveBar(true);
        Description description = new Description();
        description.setEnabled(false);
        barChart1.setDescription(description);
        barChart1.setPinchZoom(true); // if disabled, scaling can be done on x- and y-axis separately
        barChart1.setExtraBottomOffset(5);
        barChart1.setDrawGridBackground(false); //是否显示网格线背景
        barChart1.setScaleYEnabled(true);

        Legend l = barChart1.getLegend();
        l.setEnabled(false);

        final XAxis xAxis = barChart1.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawAxisLine(true);
        xAxis.setDrawGridLines(true);
        xAxis.setTextColor(getResources().getColor(R.color.text_axis));

        YAxis leftAxis = barChart1.getAxisLeft();
        leftAxis.setDrawGridLines(true);
        leftAxis.setPosition(YAxis.YAxisLabelPosition.OUTSIDE_CHART);
        leftAxis.setSpaceTop(20);
        leftAxis.setAxisMaxValue(240f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setTextColor(getResources().getColor(R.color.text_axis));

        YAxis rightAxis = barChart1.getAxisRight();
        rightAxis.setEnabled(false);

        final ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < date.length; i++){
            xVals.add(date[i]);
        }

        // Empty input clears any earlier data and returns once the styling above is applied.
        if (date.length == 0){
            barChart1.clear();
            return;
        }
        xAxis.setLabelCount(5, false); //设置X轴显示多少个
        xAxis.setValueFormatter(new IAxisValueFormatter() { //重写转换方法
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                return value < date.length ? xVals.get((int) value % xVals.size()) : null;
            }
        });

        ArrayList<BarEntry> barEntryList = new ArrayList<>();
        for (int i = 0; i < date.length; i++){
            BarEntry barEntry = new BarEntry(i, Float.parseFloat(dataHr[i]));
            barEntryList.add(barEntry);
        }

        BarDataSet set1 = new BarDataSet(barEntryList, "");
        set1.setColor(getResources().getColor(R.color.pink));
        set1.setDrawValues(true);
        set1.setValueTextSize(10f);
        // Values print truncated to integers whatever the unit, e.g. 72.9 becomes "72".
        set1.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                int temp = (int) value;
                return ""+temp;
            }
        });

        // A single ungrouped set, so each bar is centred on its date position i.
        BarData data = new BarData(set1);
        if(date.length >= 5){
            data.setBarWidth(0.2f); //柱状图宽度

            barChart1.setDragOffsetX(0f);
            xAxis.setGranularity(1);
        }
        else{
            barChart1.setDragOffsetX(0f);
            data.setBarWidth(0.2f);
            xAxis.setGranularity(1);
        }
        // Same reset and scroll sequence as setDataSysDia: drop old zoom, set data, cap the window
        // at five units and move to the newest dates.
        barChart1.clear();
        barChart1.setScaleMinima(1f, 1f);
        barChart1.getViewPortHandler().refresh(new Matrix(), barChart1, true);
        barChart1.setData(data); //设置数据
        barChart1.notifyDataSetChanged();
        barChart1.setVisibleXRangeMaximum(5); //设置最多可显示
        barChart1.moveViewToX(date.length); //跳转到哪个X轴值
        barChart1.animateXY(800, 800); //动画
        barChart1.setFitBars(true);
        barChart1.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();

        sp = getActivity().getSharedPreferences("config", getActivity().MODE_PRIVATE);
        // Reloaded on every resume. Data already drawn keeps its old axis and format until a
        // setter runs again. Only codes 0x00 and 0x01 change the label.
        unit = sp.getInt("unit", 0x01);
        if(unit == 0x00)
            tv_unit.setText(getResources().getString(R.string.blood_pressure)+"/kPa");
        else if(unit == 0x01)
            tv_unit.setText(getResources().getString(R.string.blood_pressure)+"/mmHg");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
