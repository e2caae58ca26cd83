/*
 * Fills a 42-cell score table, laid out as seven rows of six cells. Rows 0–3 show heading strings
 * from resources, with one background colour per row. Rows 4–6 start with a label from typeName
 * and then show the item results, the item scores and the total, all passed in through setDate.
 * These data cells stay blank until all three values are set. Cells are recycled through
 * ViewHolder, so getView first restores the cached default text size, and for data rows the
 * default background, before styling the cell.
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
 * Description：自动计分_菲舍尔
 */
public class AutoScoreFischerAdapter extends BaseAdapter {
	public LayoutInflater inflater = null;
	public Context context;
	private String totalScore;
	/**
	 * Each heading array holds one row of six string resource ids. titleName.length also serves as
	 * the row width in getView's index arithmetic.
	 */
	private Integer[] titleName = { R.string.fischer1, R.string.fischer2,  R.string.fischer3,  R.string.fischer4,  R.string.fischer5,  R.string.fischer6};
	private Integer[] titleName2 = { R.string.fischer7, R.string.fischer8,  R.string.fischer9,  R.string.fischer10, R.string.fischer11,  R.string.fischer12};
	private Integer[] titleName3 = { R.string.fischer13,  R.string.fischer14,  R.string.fischer15,  R.string.fischer16,  R.string.fischer17,  R.string.fischer18};
	private Integer[] titleName4 = { R.string.fischer19,  R.string.fischer20,  R.string.fischer21,  R.string.fischer22,  R.string.fischer23,  R.string.fischer24};
	private Integer[] typeName = { R.string.fischer25,  R.string.fischer26,  R.string.fischer27};
	/**
	 * Read at indices 0–4 for cells 25–29, so it needs at least five entries.
	 */
	private List<String> resultList ;//0,1,2 三段得分
	/**
	 * Read at indices 0–4 for cells 31–35.
	 */
	private List<String> scoreList;//得分情况
	public AutoScoreFischerAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 适配器的项数量
	 */
	public int getCount() {
		// Six cells per row times seven rows. The last three rows are reached through
		// typeName[position / 6 - 4], so this count must stay at titleName.length * 7.
		int num = 6 * 7;
		return num;
	}

	public Object getItem(int position) {
		return null;
	}

	/**
	 * 适配器的项ID
	 */
	public long getItemId(int position) {
		return 0;
	}

	/**
	 * 适配器每一项的内容
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dialog_auto_score_result_item, parent, false);
			holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
			// Caches the layout's pixel text size and the background's ConstantState, so a
			// recycled cell can be returned to its layout defaults.
			holder.defaultTextSize = holder.itemText.getTextSize();
			holder.defaultBackground = holder.itemText.getBackground() == null ? null : holder.itemText.getBackground().getConstantState();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// A recycled view may still carry the 12sp heading size from row 0, so the cached pixel
		// size is restored first.
		holder.itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize);
		// Positions 0–23 are the four heading rows. position / 6 picks the row and the remainder
		// picks the column, so position 14 gives row 2 and shows titleName3[2].
		if (position < titleName.length * 4) {
			// 第一段
			if (position / titleName.length == 0) {
				holder.itemText.setText(titleName[position]);
				// The one-argument overload is in scaled pixels, unlike the pixel-unit restore
				// above.
				holder.itemText.setTextSize(12);
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table1));
				// 第二段
			} else if (position / titleName.length == 1) {
				holder.itemText.setText(titleName2[position - titleName.length]);
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table2));
				// 第三段
			} else if (position / titleName.length == 2) {
				holder.itemText.setText(titleName3[position - titleName.length * 2]);
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table3));
				// 第四段
			} else if (position / titleName.length == 3) {
				holder.itemText.setText(titleName4[position - titleName.length * 3]);
				holder.itemText.setBackgroundColor(context.getResources().getColor(R.color.bg_table4));
			}
		} else {
			holder.itemText.setText("");
			// A fresh drawable built from the cached state replaces any heading or score colour
			// left from reuse. It is null when the layout had no background.
			holder.itemText.setBackgroundDrawable(holder.defaultBackground == null ? null : holder.defaultBackground.newDrawable());
			// Column 0 of rows 4–6 (positions 24, 30 and 36) holds the row label typeName[row -
			// 4]; for example, 30 / 6 - 4 = 1.
			if (position % titleName.length == 0) {
				holder.itemText.setText(typeName[position / titleName.length - 4]);
			
			} else {
				if(resultList!=null && scoreList!=null && totalScore!=null){
					if(position>24 && position<30){
						
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(resultList.get(position-25));
					}
					else if(position>30 && position<36){
						
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(scoreList.get(position-31));
					}

					// Only the first data cell of the last row shows the total. Cells 38–41 keep
					// empty text but share its colour.
					if(position==37){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(totalScore);
					}
					//总分
					if(position>=37){
						// totalScore must parse as an integer, or Integer.valueOf throws
						// NumberFormatException. Totals 0–4 give bg_table2, 5–7 give bg_table3 and
						// 8 or more give bg_table4. A negative total keeps the default background.
						// For example, "6" colours cells 37–41 with bg_table3.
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
		private Drawable.ConstantState defaultBackground;
	}

	/**
	 * Replaces all three inputs together and redraws the grid. If any of them is null, every data
	 * cell shows blank.
	 */
	public void setDate( String score,List<String> resultList ,List<String> scoreList) {
		this.totalScore  = score;
		this.resultList = resultList;
		this.scoreList = scoreList;
		notifyDataSetChanged();
	}

	
}
