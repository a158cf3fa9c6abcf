/*
 * Binds a list of InviteNotification entries to list rows, one row per friend request showing the
 * sender's picture, name, request text and time, plus accept and refuse buttons. getView builds a
 * row only the first time a position is asked for: it inflates the layout, fills it through
 * setValues, sizes it through resize, and stores it in map. Later calls for that position return
 * the stored row. Taps on the picture or name open the sender's profile through MainActivity, and
 * the buttons pass the row index to NoticeFragment; each of these actions also sends a tracker
 * event.
 */
package com.ixroria.xuexue.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.data.InviteNotification;
import com.ixroria.xuexue.fragment.notice.NoticeFragment;
import com.ixroria.xuexue.utils.FontSizeGet;
import com.ixroria.xuexue.utils.TimeFormat;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InviteNotificationAdapter extends BaseAdapter {

    List<InviteNotification> list = new ArrayList<InviteNotification>();
    /**
     * Row cache keyed by position. A cached row keeps the data it was bound with until its entry
     * is removed from this public map, and the convertView offered by the list is never reused.
     */
    public Map<Integer, View> map = new HashMap<Integer, View>();
    Activity context;
    DisplayMetrics dm;
    NoticeFragment fragment;
    TrackerUtils tracker;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    LayoutInflater inflater;

    /**
     * 构造方法
     */
    public InviteNotificationAdapter(Activity context, List<InviteNotification> list, DisplayMetrics dm, NoticeFragment fragment) {
        this.context = context;
        // The caller's list is kept by reference, so getCount, getItem and the listeners all read
        // its current contents.
        this.list = list;
        this.dm = dm;
        this.fragment = fragment;
        tracker = new TrackerUtils(context);
        imageLoader = ImageLoader.getInstance();
        // When an image fails to load, the loader shows default_user; an empty URL is handled
        // separately in setValues.
        options = new DisplayImageOptions.Builder()
                .showImageOnFail(R.drawable.default_user)
                .build();
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return this.list.size();
    }

    @Override
    public Object getItem(int position) {
        return this.list.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The id is the position itself, so it changes for an entry when entries before it are
        // inserted or removed.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        final int index = position;
        // A cache miss inflates, binds and stores a new row; a hit returns the stored row and
        // reads its Holder back from the tag.
        if (map.get(position) == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.invite_item, parent, false);
            // 初始化控件
            holder.father = (RelativeLayout) convertView.findViewById(R.id.father);
            holder.info_ly = (LinearLayout) convertView.findViewById(R.id.info_ly);
            holder.user_pic = (ImageView) convertView.findViewById(R.id.user_pic);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.invite_info = (TextView) convertView.findViewById(R.id.invite_info);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.admit = (Button) convertView.findViewById(R.id.admit);
            holder.refuse = (Button) convertView.findViewById(R.id.refuse);
            holder.space = convertView.findViewById(R.id.space);
            // 取值
            InviteNotification notice = list.get(position);
            // 给控件赋值
            setValues(holder, notice);
            resize(holder);
            convertView.setTag(holder);
            // Once stored, setValues and resize do not run again for this position.
            map.put(position, convertView);
        } else {
            convertView = map.get(position);
            holder = (Holder) convertView.getTag();
        }

        // 动态设置字体大小
        holder.invite_info.setTextSize(FontSizeGet.detailInfoSize(SEApplication.getValues("font_size", 1)));

        // 用户图片和用户名点击事件
        View.OnTouchListener profile_listener = new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Only the finger-up event acts. Returning true for every event keeps the whole
                // touch stream on this view, so the up event reaches it.
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    ((MainActivity) context).setInviteNotificationObject(fragment);
                    ((MainActivity) context).showUserInfo(list.get(index).getFrom_user());
                    tracker.send("お知らせ(友達申請) - ユーザー名");
                }
                return true;
            }
        };
        // The picture and the name share one listener. Listeners are attached again on every
        // getView call, cached or not, and capture this call's index.
        holder.user_pic.setOnTouchListener(profile_listener);
        holder.name.setOnTouchListener(profile_listener);

        // 承认按钮点击事件
        holder.admit.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Accept runs on a tap. A touch that the list takes over to scroll is no tap.
                fragment.accept(index);
                // The tracker event is sent after the fragment has handled the index.
                tracker.send("お知らせ(友達申請) - 承認");
            }
        });

        // 拒绝按钮点击事件
        holder.refuse.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Same rule as the accept button: refuse runs on a tap.
                fragment.refuse(index);
                tracker.send("お知らせ(友達申請) - 拒否");
            }
        });

        // The returned row is the cached instance, not necessarily the convertView that was passed
        // in.
        return convertView;
    }

    /**
     * 取值，赋值
     * @param holder
     * @param notice
     */
    private void setValues(Holder holder, InviteNotification notice) {
        // 用户图片
        if (!TextUtils.isEmpty(notice.getFrom_user().getUser_pic())) {
            // A non-empty URL is loaded into the view by the image loader. An empty or null URL
            // sets default_user as the view's background instead.
            imageLoader.displayImage(notice.getFrom_user().getUser_pic(), holder.user_pic, options);
        } else {
            holder.user_pic.setBackgroundResource(R.drawable.default_user);
        }
        // 用户名
        holder.name.setText(notice.getFrom_user().getName());
        // 申请信息
        holder.invite_info.setText(notice.getInfo());
        // 时间
        holder.time.setText(TimeFormat.getWeek(this.context, notice.getCreated_at()));
    }

    /**
     * 调整元素大小
     * @param holder
     */
    private void resize(Holder holder) {
        // All sizes are fractions of the screen width. For example, at 640 px: side padding 20,
        // top padding 15, picture 125×125, buttons 120×60, and the spacer 5 high.
        int width = dm.widthPixels;
        int padding_left = (int) (0.03125 * width);
        int padding_top = (int) (0.0234375 * width);
        int img_h = (int) (0.1953125 * width);
        int btn_width = (int) (0.1875 * width);
        int btn_height = (int) (0.09375 * width);
        holder.father.setPadding(padding_left, padding_top, padding_left, padding_top);
        holder.user_pic.getLayoutParams().width = img_h;
        holder.user_pic.getLayoutParams().height = img_h;
        holder.admit.getLayoutParams().width = btn_width;
        holder.admit.getLayoutParams().height = btn_height;
        holder.refuse.getLayoutParams().width = btn_width;
        holder.refuse.getLayoutParams().height = btn_height;
        holder.space.getLayoutParams().height = (int) (0.0078125 * width);
        // Only the left side of info_ly gets padding, which separates the text from the picture.
        holder.info_ly.setPadding(padding_left, 0, 0, 0);
    }

    /**
     * Holds the widget references found in one inflated row, so a cached row can be updated
     * without another findViewById.
     */
    class Holder {
        RelativeLayout father;
        LinearLayout info_ly;
        ImageView user_pic;
        TextView name;
        TextView invite_info;
        TextView time;
        LinearLayout btn_ly;
        Button admit;
        Button refuse;
        View space;
    }
}
