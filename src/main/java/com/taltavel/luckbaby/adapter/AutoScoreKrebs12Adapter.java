/*
 * Fills a 49-cell score table as seven rows of seven cells. Rows 0–3 show heading strings from
 * resources with per-row colours. Rows 4–6 begin with a typeName label followed by item results,
 * item scores and the total from setDate. Each reused cell is first reset to its cached text size
 * and background. Its position is then split into a row and column using titleName.length, which
 * is 7 here.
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
 * Description：宫缩计分结果
 */
public class AutoScoreKrebs12Adapter extends BaseAdapter {
	public LayoutInflater inflater = null;
	public Context context;
	private String totalScore;
	/**
	 * Seven resource ids per heading row. The row width of seven drives every division and modulo
	 * in getView.
	 */
	private Integer[] titleName = { R.string.krebs1, R.string.krebs2, R.string.krebs3, R.string.krebs4, R.string.krebs5, R.string.krebs6, R.string.krebs121 };
	private Integer[] titleName2 = { R.string.krebs7, R.string.krebs8, R.string.krebs9, R.string.krebs10, R.string.krebs11, R.string.krebs12, R.string.krebs122 };
	private Integer[] titleName3 = { R.string.krebs13, R.string.krebs14, R.string.krebs15, R.string.krebs16, R.string.krebs17, R.string.krebs18, R.string.krebs123 };
	private Integer[] titleName4 = { R.string.krebs19, R.string.krebs20, R.string.krebs21, R.string.krebs22, R.string.krebs23, R.string.krebs24, R.string.krebs124 };
	private Integer[] typeName = {  R.string.krebs25, R.string.krebs26,  R.string.krebs27 };
	/**
	 * Read at indices 0–5 for cells 29–34, so six entries are needed.
	 */
	private List<String> resultList;//0,1,2 三段得分
	/**
	 * Read at indices 0–5 for cells 36–41.
	 */
	private List<String> scoreList;//得分情况
	public AutoScoreKrebs12Adapter(Context context) {
		this.context = context;
		inflater = LayoutInflater.from(context);
	}

	public int getCount() {
		// Seven columns times seven rows. Row 6 starts at 42, and 42 / 7 - 4 = 2 is the last
		// typeName index.
		int num = 7 * 7;
		return num;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return 0;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.dialog_auto_score_result_item, parent, false);
			holder.itemText = (TextView) convertView.findViewById(R.id.itemText);
			holder.defaultTextSize = holder.itemText.getTextSize();
			// This drawable is cached once and put back on every reuse, clearing colours set for
			// an earlier position.
			holder.defaultBackground = holder.itemText.getBackground();
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		// Restores the pixel size, since a reused cell may still have the 12sp size used for row
		// 0.
		holder.itemText.setTextSize(TypedValue.COMPLEX_UNIT_PX, holder.defaultTextSize);
		holder.itemText.setBackgroundDrawable(holder.defaultBackground);
		
		// Positions 0–27 are headings. For example, position 17 is row 2 and column 3, which shows
		// titleName3[3].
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
			// Positions 28, 35 and 42 are the row labels for rows 4–6.
			if (position % titleName.length == 0) {
				holder.itemText.setText(typeName[position / titleName.length - 4]);
			
			} else {
				holder.itemText.setText("");
				if(resultList!=null && scoreList!=null && totalScore!=null){
					// Cells 29–34 map to resultList indices 0–5.
					if(position>28 && position<35){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(resultList.get(position-29));
					}
					else if(position>34 && position<42){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(scoreList.get(position-36));
					}
	
					// The total text goes only in cell 43. Cells 44–48 stay blank but take the
					// same colour.
					if(position==43){
						holder.itemText.setTextColor(Color.BLACK);
						holder.itemText.setText(totalScore);
					}
					//总分
					if(position>=43){
						// totalScore must be an integer string, or Integer.valueOf throws. Totals
						// 0–4 give bg_table2, 5–7 give bg_table3 and 8 or more give bg_table4. A
						// negative total leaves the default background. For example, "3" colours
						// cells 43–48 with bg_table2.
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
	 * Sets all three inputs and redraws. If any input is null, the data cells stay blank.
	 */
	public void setDate( String score ,List<String> resultList ,List<String> scoreList) {
		this.totalScore  = score;
		this.resultList = resultList;
		this.scoreList = scoreList;
		notifyDataSetChanged();
	}

}
