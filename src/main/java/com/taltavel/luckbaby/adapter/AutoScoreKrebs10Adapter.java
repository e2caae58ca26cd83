/*
 * Fills a 42-cell result table as seven rows of six cells. The first four rows hold heading
 * strings from resources, each row with its own background colour. The last three rows start with
 * a label and then show per-item results, per-item scores and the total given to setDate. Every
 * call to getView resets a recycled cell's text size and background to the cached layout defaults,
 * then applies the styling for that position.
 */
package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

import java.util.List;

/**
 * Description：自动计分结果_宫缩应激试验_十分钟法
 */
public class AutoScoreKrebs10Adapter extends BaseAdapter {

	public LayoutInflater inflater = null;
	public Context context;
	private String totalScore;

	/**
	 * One row of six resource ids per array. titleName.length is also the row width used to split
	 * positions into row and column.
	 */
	private Integer[] titleName = {R.string.krebs1, R.string.krebs2, R.string.krebs3, R.string.krebs4, R.string.krebs5, R.string.krebs6};
	private Integer[] titleName2 =  {R.string.krebs7, R.string.krebs8, R.string.krebs9, R.string.krebs10, R.string.krebs11, R.string.krebs12};
	private Integer[] titleName3 =  {R.string.krebs13, R.string.krebs14, R.string.krebs15, R.string.krebs16, R.string.krebs17, R.string.krebs18};
	private Integer[] titleName4 = {R.string.krebs19, R.string.krebs20, R.string.krebs21, R.string.krebs22, R.string.krebs23, R.string.krebs24};

	private Integer[] typeName = { R.string.krebs25, R.string.krebs26, R.string.krebs27 };
	/**
	 * Shown at cells 25–29 from indices 0–4, so at least five entries are read.
	 */
	private List<String> resultList;//0,1,2,3 四段得分
	private List<String> scoreList;//得分情况

	public AutoScoreKrebs10Adapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 适配器的项数量
	 */
	@Override
	public int getCount() {
		// Six columns times seven rows. This must stay titleName.length * 7 so that
		// typeName[position / 6 - 4] stays within its three labels.
		int num = 6 * 7;
		return num;
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	/**
	 * 适配器的项ID
	 */
	@Override
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 适配器每一项的内容
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		ViewHolder holder;

		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dialog_auto_score_result_item, parent, false);
			holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
			holder.defaultTextSize = holder.itemText.getTextSize();
			// The same Drawable object is put back on the view each time it is reused, undoing
			// colours from earlier positions.
			holder.defaultBackground = holder.itemText.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// The cached value is in pixels, so COMPLEX_UNIT_PX restores it exactly, undoing the 12sp
		// heading size a reused view may carry.
		holder.itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize);
		holder.itemText.setBackgroundDrawable(holder.defaultBackground);

		// Positions 0–23 are headings. For example, position 20 gives row 3 and column 2, which
		// shows titleName4[2].
		if (position < titleName.length * 4) {
			if (position / titleName.length == 0) {//第一段
				holder.itemText.setText(titleName[position]);
				holder.itemText.setTextSize(12);
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table1));
			} else if (position / titleName.length == 1) {//第二段
				holder.itemText.setText(titleName2[position - titleName.length]);
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table2));
			} else if (position / titleName.length == 2) {//第三段
				holder.itemText.setText(titleName3[position - titleName.length * 2]);
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table3));
			} else if (position / titleName.length == 3) {
				holder.itemText.setText(titleName4[position - titleName.length * 3]);//第四段
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table4));
			}
		} else {
			// Positions 24, 30 and 36 start rows 4–6 and take typeName[0..2].
			if (position % titleName.length == 0) {
				holder.itemText.setText(typeName[position / titleName.length - 4]);
			} else {
				// The text is cleared first so reused cells outside the data ranges show nothing.
				holder.itemText.setText("");
				// Nothing is filled in until setDate has supplied all three values.
				if(resultList!=null && scoreList!=null && totalScore!=null){
					if(position>24 && position<30){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(resultList.get(position-25));
					}
					else if(position>30 && position<36){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(scoreList.get(position-31));
					}
					
					// The total appears only in cell 37. Cells 38–41 stay empty but are coloured
					// below.
					if(position==37){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(totalScore);
					}
					//总分
					if(position>=37){
						// Throws NumberFormatException if totalScore is not an integer string.
						// Bands: 0–4 gives bg_table2, 5–7 gives bg_table3, and 8 or more gives
						// bg_table4. A negative value keeps the default background. For example, a
						// total of 9 colours cells 37–41 with bg_table4.
						int score  = Integer.valueOf(totalScore);
						if(score >= 0 && score <= 4){
							holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table2));
						}else if(score >= 5 && score <= 7){
							holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table3));
						}else if(score >= 8){
							holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table4));
						}
					}
				}
			}

		}

		return convertView;

	}

	/**
	 * 项集合
	 */
	public class ViewHolder {
		private TextView itemText;
		private float defaultTextSize;
		private Drawable defaultBackground;
	}

	/**
	 * Stores the total and both lists, then calls notifyDataSetChanged so visible cells redraw
	 * with them.
	 */
	public void setDate( String score ,List<String> resultList ,List<String> scoreList) {
		this.totalScore  = score;
		this.resultList = resultList;
		this.scoreList = scoreList;
		notifyDataSetChanged();
	}

}
