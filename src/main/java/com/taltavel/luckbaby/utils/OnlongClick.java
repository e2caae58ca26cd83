/*
 * Callbacks for long presses and clicks on list items, identified by position.
 */
package com.taltavel.luckbaby.utils;

import android.view.View;

public interface OnlongClick {
     public void onlongClick(View view, int position);
    public void onItemClick(int position);
}
