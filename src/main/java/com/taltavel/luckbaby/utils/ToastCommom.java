package com.taltavel.luckbaby.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

/**
 * One toast at a time: a new text replaces the one still showing.
 */
public class ToastCommom {

    private static ToastCommom toastCommom;
    private Toast toast;

    private ToastCommom() {
    }

    public static synchronized ToastCommom createToastConfig() {
        if (toastCommom == null) {
            toastCommom = new ToastCommom();
        }
        return toastCommom;
    }

    /**
     * root is the parent the callers may give for a custom view; the plain toast needs none.
     */
    public void ToastShow(Context context, ViewGroup root, String tvString) {
        if (toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context.getApplicationContext(), tvString, Toast.LENGTH_SHORT);
        toast.show();
    }
}
