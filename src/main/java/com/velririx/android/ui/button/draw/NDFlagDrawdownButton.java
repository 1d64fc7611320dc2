/*
 * A drawdown button whose item list is one static list, created empty and shared by every
 * instance, handed to DrawdownButton with the caller's default icon.
 */
package com.velririx.android.ui.button.draw;

import android.content.Context;

import com.velririx.android.ui.button.DrawItem;
import com.velririx.android.ui.button.DrawdownButton;

import java.util.ArrayList;
import java.util.List;

public class NDFlagDrawdownButton extends DrawdownButton {
    final static List<DrawItem> drawdownItems = new ArrayList<DrawItem>();

    public NDFlagDrawdownButton(Context context, int defaultIconResId) {
        super(context, drawdownItems, defaultIconResId);
    }
}
