/*
 * Feeds an expandable list from three parallel arrays indexed by group position: titles, previews
 * and, per group, the texts shown as children. Group rows show the title, the preview and an
 * arrow; child rows are single plain text views. The arrow does not follow the isExpanded argument
 * of getGroupView but a map kept in the adapter, so it changes only when setIndicatorState is
 * called, which then redraws the list.
 */
package com.taltavel.luckbaby.adapter;

import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

/**
 * Groups with a title, a short preview and an up/down indicator; each group's children are its
 * full texts. The indicator follows setIndicatorState, called with the state before a click.
 */
public class IndicatorExpandableListAdapter extends BaseExpandableListAdapter {

	private final String[] groups;
	private final String[] previews;
	private final String[][] children;
	/**
	 * Group position to "arrow up"; a position never stored reads as false, so every group starts
	 * with the down arrow.
	 */
	private final SparseBooleanArray expanded = new SparseBooleanArray();

	public IndicatorExpandableListAdapter(String[] groups, String[] previews, String[][] children) {
		this.groups = groups;
		this.previews = previews;
		this.children = children;
	}

	/** A group that was expanded is about to close, and the other way round. */
	public void setIndicatorState(int groupPosition, boolean isExpanded) {
		// Stores the negation: a click on a closed group (isExpanded false) records true, and
		// notifyDataSetChanged makes getGroupView run again so the up arrow appears.
		expanded.put(groupPosition, !isExpanded);
		notifyDataSetChanged();
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// children needs an entry for every index below groups.length, since group counts come
		// from groups.
		return children[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// Inflates only when no recycled row is given; a reused row is refilled below, so its
			// old title, preview and arrow are all overwritten.
			convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.expandable_group_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.group_title)).setText(groups[groupPosition]);
		((TextView) convertView.findViewById(R.id.group_preview)).setText(previews[groupPosition]);
		((ImageView) convertView.findViewById(R.id.group_indicator)).setImageResource(
				expanded.get(groupPosition) ? R.drawable.icon_arrow_up : R.drawable.icon_arrow_down);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			// The root of this layout is itself a TextView, which is why the next line casts
			// convertView directly.
			convertView = LayoutInflater.from(parent.getContext()).inflate(android.R.layout.simple_list_item_1, parent, false);
		}
		((TextView) convertView).setText(children[groupPosition][childPosition]);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}
}
