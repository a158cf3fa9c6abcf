/*
 * Builds a list footer row that centers a bold-styled "no more values" message, with the row
 * height taken from the screen width.
 */
package com.ixroria.xuexue.view;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.widget.AbsListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.R;

public class AddFooter {

    public static RelativeLayout addFooterView(Context context, DisplayMetrics dm) {
        String value = context.getResources().getString(R.string.no_more_values);
        RelativeLayout rl = new RelativeLayout(context);
        // The row height is the width times 0.0833…, truncated by the int cast, so a
        // 720-pixel-wide screen gives a 60-pixel row. AbsListView.LayoutParams are the type a list
        // needs for its child views.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                AbsListView.LayoutParams.MATCH_PARENT, (int) (dm.widthPixels * 0.08333333333333333));
        rl.setLayoutParams(lp);

        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        // 居中
        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);

        TextView tv = new TextView(context);
        SpannableString span = new SpannableString(value);
        // The span runs from index 0 to the string's length, so the praise_bold_info style covers
        // the whole message.
        span.setSpan(new TextAppearanceSpan(context, R.style.praise_bold_info), 0, value.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tv.setText(R.string.no_more_values);
        tv.setLayoutParams(layoutParams);
        // This replaces the plain text set two lines above, so the styled span is what shows.
        tv.setText(span);
        rl.addView(tv);
        return rl;
    }
}
