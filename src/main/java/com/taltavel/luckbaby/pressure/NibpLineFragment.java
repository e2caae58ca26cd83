/*
 * Shows the same pressure readings as line charts, with lineChart1 taking setDataHr's series and
 * lineChart2 the dataSys and dataDia series from setDataSysDia, all labelled with the caller's
 * dates. onCreateView inflates and caches the layout once, and initView finds the unit label and
 * both charts. onResume loads the unit code from the "config" preferences and sets the label text.
 * setDataSysDia reads that code for its y ceiling and value format, so calls made before onResume
 * see the initial 0x00. Each setter restyles its chart, picks label spacing and drag offset from
 * the point count, resets zoom and scrolls to the newest five points.
 */
package com.taltavel.luckbaby.pressure;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Matrix;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.github.mikephil.charting.charts.LineChart;
import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.formatter.IAxisValueFormatter;
import com.github.mikephil.charting.formatter.IValueFormatter;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;
import com.github.mikephil.charting.utils.ViewPortHandler;
import com.taltavel.luckbaby.R;

import java.util.ArrayList;

public class NibpLineFragment extends Fragment {

    /**
     * Cached inflated layout; every onCreateView after the first returns this same view.
     */
    private View rootView;

    private LineChart lineChart1, lineChart2;

    private TextView tv_unit;
    private SharedPreferences sp = null;
    /**
     * Unit code: 0x00 means kPa and 0x01 means mmHg, as labelled in onResume. It holds 0x00 until
     * onResume loads the stored value, which defaults to 0x01.
     */
    private int unit = 0x00;

    /**
     * Inflates only on the first call. The super fallback is reached only if inflation gave null.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (rootView == null) {
            rootView = LayoutInflater.from(getActivity()).inflate(R.layout.fragment_nibp_line, null);
            initView();
        }
        return rootView != null ? rootView : super.onCreateView(inflater, container, savedInstanceState);
    }

    /**
     * Needs rootView already inflated. Empty no-data text leaves a chart without data blank.
     */
    private void initView() {
        tv_unit = (TextView) rootView.findViewById(R.id.tv_unit);
        lineChart1 = (LineChart) rootView.findViewById(R.id.chart1);
        lineChart2 = (LineChart) rootView.findViewById(R.id.chart2);
        lineChart1.setNoDataText("");
        lineChart2.setNoDataText("");
    }

    /**
     * Plots dataSys and dataDia as two lines over the dates. Both arrays need at least date.length
     * entries that Float.parseFloat accepts, otherwise it throws.
     */
    public void setDataSysDia(final String[] date, String[] dataSys , String[] dataDia){
        lineChart2.setDrawGridBackground(false);
        Description description = new Description();
        description.setEnabled(false);
        lineChart2.setDescription(description);

        // enable touch gestures
        lineChart2.setTouchEnabled(true);

        // enable scaling and dragging
        lineChart2.setDragEnabled(true);
        lineChart2.setScaleEnabled(true);
        lineChart2.setScaleYEnabled(true);
        lineChart2.setPinchZoom(true);

        Legend l = lineChart2.getLegend();
        l.setEnabled(false);

        XAxis xAxis = lineChart2.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM);
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setAvoidFirstLastClipping(false);
        xAxis.setTextColor(getResources().getColor(R.color.text_axis));

        YAxis leftAxis = lineChart2.getAxisLeft();
        // Clears limit lines left on the axis by earlier calls; none are added in this method.
        leftAxis.removeAllLimitLines();
        leftAxis.setAxisMinValue(0);
        // Y range depends on unit: 0–50 for kPa and 0–300 for mmHg. Any other code leaves the
        // maximum unset.
        if(unit == 0x00)
            leftAxis.setAxisMaxValue(50f);
        else if(unit == 0x01)
            leftAxis.setAxisMaxValue(300f);
        leftAxis.setSpaceTop(15); // 设置 顶部 间隔
        leftAxis.setTextColor(getResources().getColor(R.color.text_axis));
        leftAxis.setDrawZeroLine(false);
        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        YAxis rightAxis = lineChart2.getAxisRight();
        rightAxis.setEnabled(false);

        // Point count picks the axis settings. Zero points clears the chart and returns. One point
        // gets granularity 1.2. Two to four points get granularity 1 and no drag offset. Five or
        // more get granularity 1 and let the chart be dragged 20 units past its x edges.
        if (date.length == 0){
            lineChart2.clear();
            return;
        }
        else if (date.length == 1){
            xAxis.setGranularity(1.2f);
            lineChart2.setDragOffsetX(0f);
        }
        else if (date.length == 2){
            xAxis.setGranularity(1f);
            lineChart2.setDragOffsetX(0f);
        }
        else if (date.length == 3){
            xAxis.setGranularity(1f);
            lineChart2.setDragOffsetX(0f);
        }
        else if (date.length == 4){
            xAxis.setGranularity(1f);
            lineChart2.setDragOffsetX(0f);
        }
        else{
            xAxis.setGranularity(1f);
            lineChart2.setDragOffsetX(20f);
        }

        final ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < date.length; i++){
            xVals.add(date[i]);
        }

        // Asks for about five labels with forced spacing off, so the library may place fewer.
        xAxis.setLabelCount(5, false); //设置X轴显示多少个
        xAxis.setValueFormatter(new IAxisValueFormatter() {
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Maps an x position to its date. For example, with 6 dates, 2.0 gives date[2],
                // and 6.0 or more gives null.
                return value < date.length ? xVals.get((int) value % xVals.size()) : null;
            }
        });

        ArrayList<Entry> yVals1 = new ArrayList<>();
        ArrayList<Entry> yVals2 = new ArrayList<>();
        for (int i = 0; i < date.length; i++) {
            // Point i sits at x = i, matching the label index used by the formatter above.
            Entry barEntry = new Entry(i, Float.parseFloat(dataSys[i]));
            yVals1.add(barEntry);

            Entry barEntry1 = new Entry(i, Float.parseFloat(dataDia[i]));
            yVals2.add(barEntry1);
        }

        LineDataSet set1 = new LineDataSet(yVals1, "");
        set1.setColor(getResources().getColor(R.color.line_blue));
        set1.setCircleColor(getResources().getColor(R.color.line_blue));
        set1.setLineWidth(1.5f);
        set1.setCircleRadius(3f);
        // Fill is white at alpha 65 of 255, so the area under each line gets only a faint tint.
        set1.setFillAlpha(65);
        set1.setDrawCircleHole(false);
        set1.setValueTextSize(10f);

        set1.setDrawFilled(true);
        set1.setFillColor(Color.WHITE);
        set1.setHighLightColor(getResources().getColor(R.color.line_blue));

        LineDataSet set2 = new LineDataSet(yVals2, "");
        set2.setColor(getResources().getColor(R.color.flag_blue));
        set2.setCircleColor(getResources().getColor(R.color.flag_blue));
        set2.setLineWidth(1.5f);
        set2.setCircleRadius(3f);
        set2.setFillAlpha(65);
        set2.setDrawCircleHole(false);
        set2.setValueTextSize(10f);

        set2.setDrawFilled(true);
        set2.setFillColor(Color.WHITE);
        set2.setHighLightColor(getResources().getColor(R.color.flag_blue));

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
        // mmHg values are truncated toward zero: 119.8 prints as "119".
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

        ArrayList<ILineDataSet> dataSets = new ArrayList<ILineDataSet>();
        dataSets.add(set1); // add the datasets
        dataSets.add(set2); // add the datasets

        LineData data = new LineData(dataSets);
        // Clearing, resetting the minimum scale and refreshing the viewport with an identity
        // matrix drop zoom or pan from an earlier call before the new data goes in.
        lineChart2.clear();
        lineChart2.setScaleMinima(1f, 1f);
        lineChart2.getViewPortHandler().refresh(new Matrix(), lineChart2, true);
        lineChart2.setData(data); //设置数据
        lineChart2.notifyDataSetChanged();
        // Shows at most five x units, then scrolls toward position date.length so the window ends
        // at the latest points. For example, 9 dates leave about the last five visible.
        lineChart2.setVisibleXRangeMaximum(5); //设置最多可显示
        lineChart2.moveViewToX(date.length); //跳转到哪个X轴值
        lineChart2.animateXY(800, 800); //动画
        lineChart2.invalidate();
    }

    /**
     * Plots the dataHr series as one line over the dates, with a fixed 0–240 y range that ignores
     * unit. dataHr needs at least date.length entries that Float.parseFloat accepts.
     */
    public void setDataHr(final String[] date, String[] dataHr){
        //线条基本信息
        Description description = new Description();
        description.setEnabled(false);
        lineChart1.setDescription(description);//设置 描述
        lineChart1.setDrawGridBackground(false);//是否显示格子背景
        // enable touch gestures
        lineChart1.setTouchEnabled(true);
        // enable scaling and dragging
        lineChart1.setDragEnabled(true);
        lineChart1.setScaleEnabled(true);
        lineChart1.setScaleYEnabled(true);
        // if disabled, scaling can be done on x- and y-axis separately
        lineChart1.setPinchZoom(true);

        //线条介绍设置
        Legend l = lineChart1.getLegend(); //线条底部注释
        l.setEnabled(false);

        //X轴设置
        XAxis xAxis = lineChart1.getXAxis();
        xAxis.setPosition(XAxis.XAxisPosition.BOTTOM); // 设置 X 轴位置 TOP BOTH_SIDED BOTTOM BOTTOM_INSIDE TOP_INSIDE
        xAxis.setDrawGridLines(true);
        xAxis.setDrawAxisLine(true);
        xAxis.setTextColor(getResources().getColor(R.color.text_axis));

        //左边坐标轴设置
        YAxis leftAxis = lineChart1.getAxisLeft();
        // Removing limit lines first keeps repeated calls from stacking lines on the same axis
        // object.
        leftAxis.removeAllLimitLines(); // reset all limit lines to avoid overlapping lines
        leftAxis.setAxisMaxValue(240f);
        leftAxis.setAxisMinValue(0f);
        leftAxis.setSpaceTop(15); // 设置 顶部 间隔
        leftAxis.setTextColor(getResources().getColor(R.color.text_axis));

        //Y坐标值设置
        leftAxis.setDrawZeroLine(false);
        // limit lines are drawn behind data (and not on top)
        leftAxis.setDrawLimitLinesBehindData(true);

        YAxis rightAxis = lineChart1.getAxisRight();
        rightAxis.setEnabled(false);

        // Same point-count rules as setDataSysDia: empty clears and returns, one point uses
        // granularity 1.2, two to four use no drag offset, and five or more use a 20-unit drag
        // offset.
        if (date.length == 0){
            lineChart1.clear();
            return;
        }
        else if (date.length == 1){
            xAxis.setGranularity(1.2f);
            lineChart1.setDragOffsetX(0f);
        }
        else if (date.length == 2){
            xAxis.setGranularity(1f);
            lineChart1.setDragOffsetX(0f);
        }
        else if (date.length == 3){
            xAxis.setGranularity(1f);
            lineChart1.setDragOffsetX(0f);
        }
        else if (date.length == 4){
            xAxis.setGranularity(1f);
            lineChart1.setDragOffsetX(0f);
        }
        else{
            xAxis.setGranularity(1f);
            lineChart1.setDragOffsetX(20f);
        }

        //将日期作为X轴坐标
        final ArrayList<String> xVals = new ArrayList<String>();
        for (int i = 0; i < date.length; i++){
            xVals.add(date[i]);
        }

        // Unlike setDataSysDia, no label count is set here, so the axis keeps whatever count it
        // already has.
        xAxis.setValueFormatter(new IAxisValueFormatter() { //重写转换方法
            @Override
            public String getFormattedValue(float value, AxisBase axis) {
                // Writes each requested x value to the log at error level, once per label drawn.
                Log.e("TAG", "value111111= " + value);
                // Returns date[(int) value] for positions below date.length and null from there
                // on.
                return value < date.length ? xVals.get((int) value % xVals.size()) : null;
            }
        });

        //数据设置
        ArrayList<Entry> entries = new ArrayList<>();
        for (int i = 0; i < date.length; i++) {
            // Point i sits at x = i, so point and label indexes line up.
            Entry barEntry = new Entry(i, Float.parseFloat(dataHr[i]));
            entries.add(barEntry);
        }

        //设置曲线颜色
        LineDataSet set1 = new LineDataSet(entries, "");
        set1.setColor(getResources().getColor(R.color.pink));

        set1.setCircleColor(getResources().getColor(R.color.pink));
        set1.setLineWidth(1.5f);
        set1.setCircleRadius(3f);
        // Fill is white at alpha 65 of 255, giving a faint tint under the line.
        set1.setFillAlpha(65);

        set1.setDrawCircleHole(false);
        set1.setValueTextSize(10f);

        set1.setDrawFilled(true);
        set1.setFillColor(Color.WHITE);
        set1.setHighLightColor(getResources().getColor(R.color.pink));

        // Values print truncated to integers whatever the unit, e.g. 88.6 becomes "88".
        set1.setValueFormatter(new IValueFormatter() {
            @Override
            public String getFormattedValue(float value, Entry entry, int dataSetIndex, ViewPortHandler viewPortHandler) {
                int temp = (int) value;
                return ""+temp;
            }
        });

        LineData data = new LineData(set1);
        // Same reset, set and scroll order as setDataSysDia: old zoom is dropped before setData,
        // and then the window is capped and moved to the newest points.
        lineChart1.clear();
        lineChart1.setScaleMinima(1f, 1f);
        lineChart1.getViewPortHandler().refresh(new Matrix(), lineChart1, true);
        lineChart1.setData(data); //设置数据
        lineChart1.notifyDataSetChanged();
        lineChart1.setVisibleXRangeMaximum(5); //设置最多可显示
        lineChart1.moveViewToX(date.length); //跳转到哪个X轴值
        lineChart1.animateXY(800, 800); //动画
        lineChart1.invalidate();
    }

    @Override
    public void onResume() {
        super.onResume();

        sp = getActivity().getSharedPreferences("config", getActivity().MODE_PRIVATE);
        // Reloaded on every resume. Charts already drawn keep their old axis and format until a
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
