/*
 * Supplies the two settings rows from string resources to a ListView and fills each row view on
 * every getView call, reusing views the list hands back.
 */
package com.taltavel.luckbaby.pressure;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

/**
 * Rows of the blood pressure settings. Row 0 (the unit) holds a hidden toolbar with the two
 * choices, which NibpSettingActivity fills and opens when the row is tapped.
 */
public class NibpSettingsLvBaseAdapter extends BaseAdapter {

    /**
     * Array order fixes the positions: index 0 is the unit row and index 1 the about row; getItem
     * returns the resource id, not the text.
     */
    private int[] menuStr = new int[]{R.string.nibp_unit, R.string.about};

    private LayoutInflater inflater = null;

    public NibpSettingsLvBaseAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return menuStr.length;
    }

    @Override
    public Object getItem(int position) {
        return menuStr[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            // The parent is passed only for layout parameters; attachToRoot is false because
            // ListView adds the row itself.
            convertView = inflater.inflate(R.layout.nibp_settings_lv_item, parent, false);
        }
        // Hiding the toolbar on every call resets a recycled row, so a toolbar opened earlier in
        // the activity does not reappear after scrolling or a refresh.
        convertView.findViewById(R.id.toolbar).setVisibility(View.GONE);
        ((ImageView) convertView.findViewById(R.id.menu_icon)).setBackgroundResource(R.drawable.icon_arrow_up);
        ((TextView) convertView.findViewById(R.id.menu_text)).setText(menuStr[position]);
        return convertView;
    }
}
