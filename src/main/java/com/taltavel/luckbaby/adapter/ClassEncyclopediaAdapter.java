package com.taltavel.luckbaby.adapter;

import android.content.Context;

import com.taltavel.luckbaby.R;

/**
 * The pregnancy encyclopedia list: six rows, in the order ClassEncyclopediaActivity opens them.
 */
public class ClassEncyclopediaAdapter extends ClassKnowledgeAdapter {

	public ClassEncyclopediaAdapter(Context context) {
		super(context, R.array.class_encyclopedia);
	}
}
