/*
 * Shows a picture grid inside a container for the diary create screen. It inflates the selector
 * layout, sizes its top bar from the screen, reloads album paths into the caller's list with a
 * camera slot at index 0, and keeps the adapter's checked positions in step with that list. The
 * list and adapter passed in are changed in place.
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
import com.ixroria.xuexue.fragment.diary.DiaryCreateFragment;
import com.ixroria.xuexue.utils.OpenPhotographAlbum;

import java.util.ArrayList;

public class DiaryPicsSelector {

    GridView select_pics_grid;
    int temp = 0;
    int position;
    ImageView cancel;
    Button confirm;
    RelativeLayout pics_top_menu;
    DiaryCreateFragment context;

    public void show_pics(RelativeLayout rl, final DiaryCreateFragment context, ImageAdapter open_pics_adapter, ArrayList<String> pics_list, DisplayMetrics dm, boolean isAdd) {

        this.context = context;
        LayoutInflater inflater = LayoutInflater.from(context.getActivity());
        View textEntryView = inflater.inflate(R.layout.diary_pics_selector, null);
        select_pics_grid = (GridView) textEntryView.findViewById(R.id.select_pics_grid);
        pics_top_menu = (RelativeLayout) textEntryView.findViewById(R.id.pics_top_menu);

        // Padding and grid spacing are 0.0234375 of the width, so a 640-pixel-wide screen gives 15
        // pixels.
        int space = (int) (dm.widthPixels * 0.0234375);
        pics_top_menu.getLayoutParams().height = (int) (dm.heightPixels * 0.09166666666666666);
        pics_top_menu.setPadding(space, space, space, space);

        select_pics_grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long l) {
                // Index 0 is the "1" entry inserted below, so tapping it calls the fragment's
                // take_pic. Other cells get no action here.
                if (position == 0) {
                    context.take_pic();
                }
            }
        });

        // 本地相册
        temp = pics_list.size();
        pics_list.clear();
        pics_list.addAll(OpenPhotographAlbum.getAllPics(context.getActivity()));
        // Because of this placeholder, each album picture sits one index later than it does in the
        // album list.
        pics_list.add(0, "1");

        if (temp != 0) {
            // The album is sorted newest first, so pictures added since the last call push the
            // earlier ones down. With 11 entries before and 13 now, a checked position of 3
            // becomes 5. A first call (temp 0) or a list that shrank leaves the checks unchanged.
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
        // Clearing rl first makes each call replace whatever the container was showing.
        rl.removeAllViews();
        rl.addView(textEntryView);
    }
}
