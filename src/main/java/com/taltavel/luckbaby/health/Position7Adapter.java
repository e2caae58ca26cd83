/*
 * Feeds a list with a fixed set of seven string resources. getView reuses row views and sets each
 * row's text and colour on every bind, with the row at the stored selection index in pink.
 * setSeclection only stores the index, so the caller must ask the list to refresh before the
 * colours change.
 */
package com.taltavel.luckbaby.health;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.taltavel.luckbaby.R;

/**
 * The seven placement rows of the position list, in the order of HealthActivity's icons; the
 * selected row is drawn in pink.
 */
public class Position7Adapter extends BaseAdapter {
    /**
     * Each item's index in this array is the position that setSeclection uses.
     */
    private int[] positions = new int[]{R.string.position_shoulder, R.string.position_back, R.string.position_waist,
            R.string.position_arm, R.string.position_thigh, R.string.position_shank, R.string.position_foot};
    private LayoutInflater inflater;
    private Context mContext;
    private int selection = 0;

    public Position7Adapter(Context context) {
        mContext = context;
        inflater = LayoutInflater.from(context);
    }

    /**
     * This does not redraw anything. An index outside 0..6 leaves no row pink.
     */
    public void setSeclection(int position) {
        selection = position;
    }

    @Override
    public int getCount() {
        return positions.length;
    }

    @Override
    public Object getItem(int position) {
        // Returns the string resource id, boxed, not the text.
        return positions[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row can still carry another row's colour, so the colour is set again on every
        // bind below.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.bank_item, parent, false);
        }
        TextView textView = (TextView) convertView.findViewById(R.id.list_text);
        textView.setText(positions[position]);
        textView.setTextColor(mContext.getResources().getColor(position == selection ? R.color.pink : R.color.text_gray));
        return convertView;
    }
}
