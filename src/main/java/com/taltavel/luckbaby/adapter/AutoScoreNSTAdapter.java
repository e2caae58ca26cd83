/*
 * Fills a 42-cell score table as seven rows of six cells. Row 0 holds heading strings from
 * resources. Rows 1–3 hold literal text from string arrays, each row with its own colour. Rows 4–6
 * start with a typeName label, then show the item results, item scores and the total from setDate.
 * Each reused cell is reset to its cached text size and background before being styled for its
 * position.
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
 * Description：自动计分_无应激试验
 */
public class AutoScoreNSTAdapter extends BaseAdapter {
	public LayoutInflater inflater = null;
	public Context context;
	private String totalScore;

	/**
	 * Resource ids for row 0. Its length, 6, is also the row width used throughout getView.
	 */
	private Integer[] titleName = { R.string.nst1, R.string.nst2, R.string.nst3, R.string.nst4, R.string.nst5, R.string.nst6 };

	/**
	 * Unlike the ids in titleName, these are plain strings, so setText shows them as written. Each
	 * of the three arrays must keep six entries to match the row width.
	 */
	private String[] titleName2 = { "0", "<100/>180", "<3", "0", "<10", "<10" };
	private String[] titleName3 = { "1", "100-109/161-180", "3-5/>25", "1", "10-14", "10-14" };
	private String[] titleName4 = { "2", "110-160", "6-25", "≥2", "≥15", "≥15" };
	
	private Integer[] typeName = { R.string.nst7, R.string.nst8, R.string.nst9};
	/**
	 * Read at indices 0–4 for cells 25–29.
	 */
	private List<String> resultList;//0,1,2 三段得分
	private List<String> scoreList;//得分情况
	public AutoScoreNSTAdapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	/**
	 * 适配器的项数量
	 */
	public int getCount() {
		// Six columns times seven rows. It must stay titleName.length * 7 for the typeName lookup
		// to stay within bounds.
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
			holder.defaultTextSize = holder.itemText.getTextSize();
			// Cached once and put back on every reuse, which clears heading or score colours from
			// an earlier position.
			holder.defaultBackground = holder.itemText.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}

		// The cached size is in pixels, so it undoes the 12sp size left by a heading cell.
		holder.itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize);
		holder.itemText.setBackgroundDrawable(holder.defaultBackground);
		// Positions 0–23 are heading rows. For example, position 9 is row 1 and column 3, which
		// shows titleName2[3].
		if (position < titleName.length * 4) {
			// 第一段
			if (position / titleName.length == 0) {
				holder.itemText.setText(titleName[position]);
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
			// Positions 24, 30 and 36 take the labels typeName[0..2].
			if (position % titleName.length == 0) {
				holder.itemText.setText(typeName[position / titleName.length - 4]);
			
			} else {
				holder.itemText.setText("");
				// Data cells stay empty until all three setDate values are non-null.
				if(resultList!=null && scoreList!=null && totalScore!=null){
					if(position>24 && position<30){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(resultList.get(position-25));
					}
					else if(position>30 && position<36){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(scoreList.get(position-31));
					}
					
					// Only cell 37 shows the total. Cells 38–41 are coloured but stay empty.
					if(position==37){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(totalScore);
					}
					//总分
					if(position>=37){
						// totalScore must parse as an integer. Totals 0–4 give bg_table2, 5–7 give
						// bg_table3 and 8 or more give bg_table4. A negative total keeps the
						// default background. For example, "5" colours cells 37–41 with bg_table3.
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
	 * Stores all three inputs and calls notifyDataSetChanged so visible cells redraw.
	 */
	public void setDate( String score,List<String> resultList ,List<String> scoreList) {

		this.totalScore  = score;
		this.resultList = resultList;
		this.scoreList = scoreList;
		notifyDataSetChanged();
	}

}
