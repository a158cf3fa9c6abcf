/*
 * Shows a picture grid inside a container for the message screen. It inflates the pics_selector
 * layout, sizes its top bar, reloads album paths into the caller's list with a camera slot first,
 * and shifts the adapter's checked positions so they still point at the same pictures. The list
 * and adapter passed in are updated in place.
 */
package com.ixroria.xuexue.view;

import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.adapter.ImageAdapter;
import com.ixroria.xuexue.fragment.friends.SendMessageFragment;
import com.ixroria.xuexue.utils.OpenPhotographAlbum;

import java.util.ArrayList;

public class PicsSelector {

    GridView select_pics_grid;
    int temp = 0;
    int position;
    ImageView cancel;
    Button confirm;
    RelativeLayout pics_top_menu;
    SendMessageFragment context;

    public void show_pics(RelativeLayout rl, final SendMessageFragment context, ImageAdapter open_pics_adapter, ArrayList<String> pics_list, DisplayMetrics dm, boolean isAdd) {

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context.getActivity());
        View textEntryView = inflater.inflate(R.layout.pics_selector, null);
        select_pics_grid = (GridView) textEntryView.findViewById(R.id.select_pics_grid);
        pics_top_menu = (RelativeLayout) textEntryView.findViewById(R.id.pics_top_menu);

        int space = (int) (dm.widthPixels * 0.0234375);
        // The bar height is 0.0833… of the screen height, so a screen 1200 pixels tall gives 100.
        // Padding and grid spacing use 0.0234375 of the width.
        pics_top_menu.getLayoutParams().height = (int) (dm.heightPixels * 0.08333333333333333);
        pics_top_menu.setPadding(space, space, space, space);

        select_pics_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Only the first cell, the "1" placeholder, triggers anything.
                if (position == 0) {
                    // 相机
                    context.take_pic();
                }
            }
        });

        // 本地相册
        temp = pics_list.size();
        pics_list.clear();
        pics_list.addAll(OpenPhotographAlbum.getAllPics(context.getActivity()));
        // Inserting at index 0 moves every album path one place on, matching the camera cell.
        pics_list.add(0, "1");

        if (temp != 0) {
            // Newest pictures come first, so new ones land at the front. With 21 entries before
            // and 24 now, the shift is 3 and checked index 4 becomes 7. An empty earlier list or a
            // smaller new one leaves the checks as they are.
            int size = pics_list.size() - temp;
            // shift the checked positions by the number of newly added pictures
            if (size > 0 && open_pics_adapter.chkmaps.size() > 0) {
                int value = open_pics_adapter.chkmaps.size();
                for (int i = 0; i < value; i++) {
                    open_pics_adapter.chkmaps.set(i, open_pics_adapter.chkmaps.get(i) + size);
                }
            }
        }

        select_pics_grid.setAdapter(open_pics_adapter);
        open_pics_adapter.notifyDataSetChanged();
        select_pics_grid.setVerticalSpacing((int) (dm.widthPixels * 0.0234375));
        select_pics_grid.setHorizontalSpacing((int) (dm.widthPixels * 0.0234375));
        // Existing children of rl are dropped, so the grid replaces them.
        rl.removeAllViews();
        rl.addView(textEntryView);

    }
}
