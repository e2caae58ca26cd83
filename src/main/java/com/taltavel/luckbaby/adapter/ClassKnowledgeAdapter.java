package com.taltavel.luckbaby.adapter;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.taltavel.luckbaby.R;

/**
 * The fetal heart knowledge list: one row per page ClassKnowledgeActivity opens, in its order.
 */
public class ClassKnowledgeAdapter extends ArrayAdapter<String> {

	public ClassKnowledgeAdapter(Context context) {
		this(context, R.array.class_knowledge);
	}

	protected ClassKnowledgeAdapter(Context context, int titles) {
		super(context, android.R.layout.simple_list_item_1, context.getResources().getStringArray(titles));
	}
}
