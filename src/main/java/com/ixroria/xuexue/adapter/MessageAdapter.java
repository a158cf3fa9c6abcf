/*
 * Binds a list of Message entries to list rows, one row per conversation showing the other party's
 * picture, name, the message time and text, and an unread count. As with the invite list, getView
 * inflates and binds a row only the first time a position is requested and caches it in map.
 * setValues picks the other party by comparing the signed-in user id with the message's recipient.
 * A finger-up on the picture opens that user's profile when the host is MainActivity. The content
 * text size is reapplied from the font_size setting on every getView call.
 */
package com.ixroria.xuexue.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.data.Message;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.message.MessageFragment;
import com.ixroria.xuexue.utils.FontSizeGet;
import com.ixroria.xuexue.utils.TimeFormat;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MessageAdapter extends BaseAdapter {

    List<Message> list = new ArrayList<Message>();
    public Map<Integer, View> map = new HashMap<Integer, View>();
    /**
     * Read once when the adapter is created; setValues compares against this copy, while the touch
     * listener reads the setting again on each tap.
     */
    String user_id = SEApplication.getValues("user_id");
    Activity context;
    DisplayMetrics dm;
    MessageFragment fragment;
    TrackerUtils tracker;
    private ImageLoader imageLoader;
    private DisplayImageOptions options;
    LayoutInflater inflater;
    /**
     * Overwritten by every setValues call, so it holds the partner of the row bound most recently,
     * not of any particular row.
     */
    User talk_to;

    /**
     * 构造方法
     */
    public MessageAdapter(Activity context, List<Message> list, DisplayMetrics dm, MessageFragment fragment) {
        this.context = context;
        this.list = list;
        this.dm = dm;
        this.fragment = fragment;
        tracker = new TrackerUtils(context);
        imageLoader = ImageLoader.getInstance();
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
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        Holder holder;
        final int index = position;
        // A position already in map skips binding, so later changes to its message, such as its
        // unread count, are not shown until its entry is removed.
        if (map.get(position) == null) {
            holder = new Holder();
            convertView = inflater.inflate(R.layout.message_item, parent, false);
            // 初始化控件
            holder.father = (RelativeLayout) convertView.findViewById(R.id.father);
            holder.name_ly = (RelativeLayout) convertView.findViewById(R.id.name_ly);
            holder.content_ly = (RelativeLayout) convertView.findViewById(R.id.content_ly);
            holder.user_pic = (ImageView) convertView.findViewById(R.id.user_pic);
            holder.comment_pic = (ImageView) convertView.findViewById(R.id.comment_pic);
            holder.name = (TextView) convertView.findViewById(R.id.name);
            holder.time = (TextView) convertView.findViewById(R.id.time);
            holder.content = (TextView) convertView.findViewById(R.id.content);
            holder.unread = (TextView) convertView.findViewById(R.id.unread);
            // 取值
            Message message = list.get(position);
            // 给控件赋值
            setValues(holder, message);
            resize(holder);
            convertView.setTag(holder);
            // The cache is keyed by position, so removing an entry from the list leaves later
            // positions mapped to rows built for other messages.
            map.put(position, convertView);
        } else {
            convertView = map.get(position);
            holder = (Holder) convertView.getTag();
        }

        // 动态设置字体大小
        holder.content.setTextSize(FontSizeGet.listInfoSize(SEApplication.getValues("font_size", 1)));

        // 用户图片点击事件
        holder.user_pic.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Any event other than finger-up is consumed without acting, because the listener
                // returns true for all events.
                if (arg1.getAction() == MotionEvent.ACTION_UP) {
                    tracker.send("メッセージ - ユーザーアイコン");
                    // The profile is opened only when the host is MainActivity, but both tracker
                    // events are sent either way.
                    if (context instanceof MainActivity) {
                        User talk_to = list.get(index).getTo_user();
                        // This is the same partner rule as in setValues, applied to this row's
                        // message at tap time.
                        if (SEApplication.getValues("user_id").equals(talk_to.getUser_id())) {
                            talk_to = list.get(index).getFrom_user();
                        }
                        ((MainActivity) context).showUserInfo(talk_to);
                    }
                    tracker.send("メッセージ - ユーザー名");
                }
                return true;
            }
        });

        return convertView;
    }

    /**
     * 取值，赋值
     * @param holder
     * @param message
     */
    private void setValues(Holder holder, Message message) {
        // 对方用户信息
        User talk_to = message.getTo_user();
        // If the recipient is the signed-in user, the partner is the sender. For example, with
        // user_id "5", to_user "5" and from_user "9", the row shows user 9; with to_user "9", it
        // shows user 9 directly.
        if (user_id.equals(talk_to.getUser_id())) {
            talk_to = message.getFrom_user();
        }
        this.talk_to = talk_to;
        // 对方头像
        if (!TextUtils.isEmpty(talk_to.getUser_pic())) {
            imageLoader.displayImage(talk_to.getUser_pic(), holder.user_pic, options);
        } else {
            holder.user_pic.setBackgroundResource(R.drawable.default_user);
        }

        // 对方昵称
        holder.name.setText(talk_to.getName());
        // 信息创建时间
        holder.time.setText(TimeFormat.getWeek(context, message.getCreated_at()));
        // 消息内容
        holder.content.setText(message.getMessage());
        // 未読数
        int unread = Integer.parseInt(message.getUnread());
        // The unread badge shows only when the count is positive and the notify_open setting is on
        // (it defaults to true). Integer.parseInt throws NumberFormatException for a null or
        // non-numeric unread value.
        if (unread > 0 && SEApplication.getValues("notify_open", true)) { // 开启推送通知
            holder.unread.setText(unread + "");
            holder.unread.setVisibility(View.VISIBLE);
            // The highlight background is set only in this branch; otherwise the row keeps the
            // background it was inflated with.
            holder.father.setBackgroundColor(Color.parseColor("#fef5e6"));
        } else {
            // GONE rather than INVISIBLE, so the hidden badge takes no space in the layout.
            holder.unread.setVisibility(View.GONE);
        }
    }

    /**
     * 调整元素大小
     * @param holder
     */
    private void resize(Holder holder) {
        // Sizes are fractions of the screen width. For example, at 640 px: side padding 20, top
        // padding 15, picture 125×125, and name and content bands each 62 high, from 125/2 in
        // integer division.
        int width = dm.widthPixels;
        int height = dm.heightPixels;
        int padding_left = (int) (0.03125 * width);
        int padding_top = (int) (0.0234375 * width);
        int img_h = (int) (0.1953125 * width);
        int ly_h = img_h / 2;
        holder.father.setPadding(padding_left, padding_top, padding_left, padding_top);
        holder.user_pic.getLayoutParams().width = img_h;
        holder.user_pic.getLayoutParams().height = img_h;
        // The two bands together match the picture height, so the name and the content line up
        // beside it.
        holder.name_ly.getLayoutParams().height = ly_h;
        holder.content_ly.getLayoutParams().height = ly_h;
        holder.name_ly.setPadding(padding_left, 0, 0, 0);
        holder.content_ly.setPadding(padding_left, 0, 0, 0);
    }

    /**
     * Holds the widget references found in one inflated row. Only the fields assigned in getView
     * are set; the rest stay null.
     */
    class Holder {
        RelativeLayout father;
        RelativeLayout name_ly;
        ImageView user_pic;
        TextView name;
        TextView time;
        RelativeLayout content_ly;
        TextView content;
        TextView unread;
        ImageView comment_pic;
        RelativeLayout title_ly;
        TextView title;
        LinearLayout diary_ly;
        RelativeLayout classfy_ly;
        TextView classfy;
        RelativeLayout comment_ly;
        TextView comment_count;
        RelativeLayout shout_ly;
        ImageView shout_pic;
        TextView shout_count;
    }
}
