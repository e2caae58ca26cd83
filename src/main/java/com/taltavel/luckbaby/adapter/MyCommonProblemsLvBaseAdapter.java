/*
 * Backs the common problems list with two parallel arrays of string resource ids, questions and
 * answers, matched by position. getItem returns the question's resource id, not its text. Every
 * row is bound collapsed, with its answer hidden.
 */
package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

/**
 * Rows of the common problems screen: a question with an arrow, and its answer in the row's toolbar,
 * hidden until the screen expands it.
 */
public class MyCommonProblemsLvBaseAdapter extends BaseAdapter {

	/**
	 * Both arrays must keep the same length and order; the row count comes from questions alone.
	 */
	private int[] questions = new int[] { R.string.common_problem_no_fhr };
	private int[] answers = new int[] { R.string.common_problem_no_fhr_answer };

	private LayoutInflater inflater;

	public MyCommonProblemsLvBaseAdapter(Context context) {
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return questions.length;
	}

	@Override
	public Object getItem(int position) {
		return questions[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.my_common_problems_lv_item, parent, false);
		}
		// Hidden on every bind, recycled rows included, so a row reused after being expanded
		// starts collapsed again.
		convertView.findViewById(R.id.toolbar).setVisibility(View.GONE);
		((ImageView) convertView.findViewById(R.id.menu_icon)).setBackgroundResource(R.drawable.icon_arrow_up);
		((TextView) convertView.findViewById(R.id.menu_text)).setText(questions[position]);
		((TextView) convertView.findViewById(R.id.tv_conent)).setText(answers[position]);
		return convertView;
	}
}
