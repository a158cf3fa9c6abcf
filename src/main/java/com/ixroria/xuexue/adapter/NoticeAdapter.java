/*
 * Builds the rows of a notification list from PraiseNotification items. getView inflates a row the
 * first time a position is requested and fills it through setPraiseValues when notify_type equals
 * SHOUT, or through setCommentValues otherwise. It then sizes the row from the screen metrics in
 * resize and caches the finished view in map under its position. Both fill routines join the
 * sender name, the bracketed diary title and localized linking strings, then lay alternating bold
 * and connect TextAppearanceSpans over offsets that are running sums of the piece lengths.
 */
package com.ixroria.xuexue.adapter;

import android.app.Activity;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.data.PraiseNotification;
import com.ixroria.xuexue.data.User;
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

public class NoticeAdapter extends BaseAdapter {

	/**
	 * Used as the inflater source, resource lookup and span context, and checked with instanceof
	 * MainActivity before opening a profile.
	 */
	Activity context;

	List<PraiseNotification> list = new ArrayList<PraiseNotification>();
	/**
	 * Finished rows keyed by list position; convertView is ignored in favour of this cache. A
	 * position keeps the row built for it while its entry stays here, so later changes to the item
	 * at that position are not redrawn until the entry is removed.
	 */
	public Map<Integer, View> map = new HashMap<Integer, View>();
	DisplayMetrics dm;
	NoticeFragment fragment;
	TrackerUtils tracker;
	private ImageLoader imageLoader;
	private DisplayImageOptions options;
	/**
	 * Compared with notice.getType() in setPraiseValues; a type matching neither this nor
	 * COMMENT_PRAISE leaves the title empty.
	 */
	private static final String DIARY_PRAISE = "2";
	private static final String COMMENT_PRAISE = "3";
	LayoutInflater inflater;
	/**
	 * notify_type value that routes a row to setPraiseValues; every other value goes to
	 * setCommentValues.
	 */
	private static final int SHOUT = 1;
	/**
	 * Compared against the "local_lan" setting; any other value, including a missing one, takes
	 * the non-Chinese wording.
	 */
	private static final String CHINESE = "zh";

	public NoticeAdapter(Activity context, List<PraiseNotification> list,
			DisplayMetrics dm, NoticeFragment fragment) {
		this.context = context;
		this.list = list;
		this.dm = dm;
		this.fragment = fragment;
		tracker = new TrackerUtils(context);
		imageLoader = ImageLoader.getInstance();
		// Falls back to the default_user drawable when an avatar URL fails to load.
		options = new DisplayImageOptions.Builder().showImageOnFail(
				R.drawable.default_user).build();
		inflater = LayoutInflater.from(context);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		View view;
		final Holder holder;
		// Builds, fills and resizes a row only when the position has no cached view, so that work
		// runs once per position.
		if (map.get(position) == null) {
			holder = new Holder();
			view = inflater.inflate(R.layout.notice_item, parent, false);
			holder.father = (RelativeLayout) view.findViewById(R.id.father);
			holder.ly = (RelativeLayout) view.findViewById(R.id.ly);
			holder.user_pic = (ImageView) view.findViewById(R.id.user_pic);
			holder.time = (TextView) view.findViewById(R.id.time);
			holder.title = (TextView) view.findViewById(R.id.title);
			PraiseNotification notice = list.get(position);
			int type = notice.getNotify_type();
			if (type == SHOUT) {
				setPraiseValues(holder, notice);
			} else {
				setCommentValues(holder, notice);
			}
			// Sizing happens only on first build; cached rows keep the layout params set here.
			resize(holder);
			view.setTag(holder);
			map.put(position, view);
		} else {
			view = map.get(position);
			holder = (Holder) view.getTag();
		}
		final int index = position;
		// The listener is attached on every call, replacing the earlier one, and reads the item
		// through the captured index at touch time.
		holder.user_pic
				.setOnTouchListener(new android.view.View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						// Acts only on ACTION_UP. Returning true for every event claims the whole
						// gesture, so the release reaches this view.
						if (event.getAction() == MotionEvent.ACTION_UP) {
							if (context instanceof MainActivity) {
								tracker.send("お知らせ(いいね) - ユーザーアイコン ");
								User user = list.get(index).getFrom_user();
								String my_id = SEApplication
										.getValues("user_id");
								/* 如果还是自己的，就不点击进去 */
								if (!my_id.equals(user.getUser_id())) {
									((MainActivity) context)
											.showUserInfo(user);
								}
							}
						}
						return true;
					}
				});
		// Runs on every call, not only on first build, so a changed "font_size" setting also
		// reaches cached rows.
		holder.title.setTextSize(FontSizeGet.detailInfoSize(SEApplication
				.getValues("font_size", 1)));
		return view;
	}

	/**
	 * Example (non-Chinese, type "2"): name "Ann" (3 chars), a connect word of 2 chars, praise
	 * "「Day」" (5) and an ending of 4 give index1 = 5 and index2 = 10. Spans then cover [0,3) bold,
	 * [3,5) connect, [5,10) bold and [10,14) connect, matching the concatenation order.
	 */
	private void setPraiseValues(Holder holder, PraiseNotification notice) {
		User user = notice.getFrom_user();
		if (!TextUtils.isEmpty(user.getUser_pic())) {
			imageLoader.displayImage(user.getUser_pic(), holder.user_pic,
					options);
		} else {
			holder.user_pic.setBackgroundResource(R.drawable.default_user);
		}
		// Stays empty when the type is neither DIARY_PRAISE nor COMMENT_PRAISE, which leaves the
		// title blank.
		SpannableString spanText = new SpannableString("");
		String name = user.getName();
		// String concatenation turns a null title into the text "null" between the brackets.
		String praise = "「" + notice.getDiary_title() + "」";
		String value = "";
		if (!CHINESE.equals(SEApplication.getValues("local_lan"))) {

			if (DIARY_PRAISE.equals(notice.getType())) {
				String connect_word = context.getResources().getString(
						R.string.sir);
				String diary_praise_end = context.getResources().getString(
						R.string.diary_shout_end);
				value = name + connect_word + praise + diary_praise_end;
				int index1 = name.length();
				int index2 = praise.length();
				index1 += connect_word.length();
				index2 += index1;
				spanText = new SpannableString(value);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), 0, name.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), name.length(),
						name.length() + connect_word.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), index1, praise.length()
						+ index1, spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), index2,
						diary_praise_end.length() + index2,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (COMMENT_PRAISE.equals(notice.getType())) {
				String connect_word = context.getResources().getString(
						R.string.comment_praise);
				String comment_end = context.getResources().getString(
						R.string.comment_end);
				// This wording puts the diary title first, so offsets start from praise and the
				// name span runs from index2 to index3.
				value = praise + connect_word + name + comment_end;
				int index1 = praise.length();
				int index2 = connect_word.length();
				index2 += index1;
				int index3 = name.length();
				index3 += index2;
				spanText = new SpannableString(value);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), 0, praise.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), index1, index2,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), index2, index3,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), index3, comment_end
						.length() + index3, spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		} else {
			// The Chinese wording shares one linking string for both types and orders the pieces
			// name, link, title.
			String connect_word = context.getResources().getString(
					R.string.shout_is);
			if (DIARY_PRAISE.equals(notice.getType())) {
				value = name + connect_word + praise;
				int index1 = name.length();
				int index2 = connect_word.length();
				index2 += index1;
				spanText = new SpannableString(value);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), 0, name.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), name.length(), index2,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), index2, praise.length()
						+ index2, spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else if (COMMENT_PRAISE.equals(notice.getType())) {
				String end_word = context.getResources().getString(
						R.string.end_tip);
				// Same order as the diary case, with end_word appended after the title and styled
				// as connect text starting at index3.
				value = name + connect_word + praise + end_word;
				int index1 = name.length();
				int index2 = connect_word.length();
				index2 += index1;
				int index3 = praise.length();
				index3 += index2;
				spanText = new SpannableString(value);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), 0, name.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), name.length(), index2,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), index2, praise.length()
						+ index2, spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), index3,
						end_word.length() + index3,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		}
		// The tint is applied only when the unread value is "0"; with no else branch, other rows
		// keep the layout's background.
		if ("0".equals(notice.getUnread())) {
			/* 设置背景色 */
			holder.father.setBackgroundColor(Color.parseColor("#fef5e6"));
		}
		holder.title.setText(spanText, TextView.BufferType.SPANNABLE);
		// Both routines format the creation time through TimeFormat.getWeek.
		holder.time.setText(TimeFormat.getWeek(context, notice.getCreated_at()));
	}

	/**
	 * Mirrors setPraiseValues with comment wording. Type "1" selects the name-first sentence, and
	 * any other type selects the title-first sentence.
	 */
	private void setCommentValues(Holder holder, PraiseNotification notice) {
		User user = notice.getFrom_user();
		SEApplication.getValues("user_id");
		if (!TextUtils.isEmpty(user.getUser_pic())) {
			imageLoader.displayImage(user.getUser_pic(), holder.user_pic,
					options);
		} else {
			holder.user_pic.setBackgroundResource(R.drawable.default_user);
		}
		SpannableString spanText = new SpannableString("");
		String name = user.getName();
		String praise = "「" + notice.getDiary_title() + "」";
		String value = "";
		if (!CHINESE.equals(SEApplication.getValues("local_lan"))) {

			// Every type other than "1", including null, falls to the else branch.
			if ("1".equals(notice.getType())) {
				String connect_word = context.getResources().getString(
						R.string.sir);
				String diary_praise_end = context.getResources().getString(
						R.string.my_diary_comment);
				value = name + connect_word + praise + diary_praise_end;
				int index1 = name.length();
				int index2 = praise.length();
				index1 += connect_word.length();
				index2 += index1;
				spanText = new SpannableString(value);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), 0, name.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), name.length(),
						name.length() + connect_word.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), index1, praise.length()
						+ index1, spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), index2,
						diary_praise_end.length() + index2,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			} else {
				String connect_word = context.getResources().getString(
						R.string.others_diary_comment);
				String comment_end = context.getResources().getString(
						R.string.others_diary_comment_end);
				// The title leads here, so its span is [0, praise.length()), followed by connect
				// [index1,index2), name [index2,index3) and the ending from index3.
				value = praise + connect_word + name + comment_end;
				int index1 = praise.length();
				int index2 = connect_word.length();
				index2 += index1;
				int index3 = name.length();
				index3 += index2;
				spanText = new SpannableString(value);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), 0, praise.length(),
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), index1, index2,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_bold_info), index2, index3,
						spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
				spanText.setSpan(new TextAppearanceSpan(context,
						R.style.praise_connect_info), index3, comment_end
						.length() + index3, spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			}

		} else {
			// The Chinese wording ignores the type and always builds name, link, title.
			String connect_word = context.getResources().getString(
					R.string.comment_is);
			value = name + connect_word + praise;
			spanText = new SpannableString(value);
			int index1 = name.length();
			int index2 = connect_word.length();
			index2 += index1;
			spanText.setSpan(new TextAppearanceSpan(context,
					R.style.praise_bold_info), 0, name.length(),
					spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanText.setSpan(new TextAppearanceSpan(context,
					R.style.praise_connect_info), name.length(), index2,
					spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
			spanText.setSpan(new TextAppearanceSpan(context,
					R.style.praise_bold_info), index2, praise.length()
					+ index2, spanText.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		if ("0".equals(notice.getUnread())) {
			/* 设置背景色 */
			holder.father.setBackgroundColor(Color.parseColor("#fef5e6"));
		}
		holder.title.setText(spanText, TextView.BufferType.SPANNABLE);
		holder.time.setText(TimeFormat.getWeek(context, notice.getCreated_at()));
	}

	/**
	 * Every size is a fixed fraction of the screen width. For width 640 this gives left/right
	 * padding 20, top/bottom padding 15, a square avatar of 125, a title height of 95 and an inner
	 * left padding of 10.
	 */
	private void resize(Holder holder) {
		int width = dm.widthPixels;
		int height = dm.heightPixels;
		int padding_left = (int) (width * 0.03125);
		int padding_top = (int) (width * 0.0234375);
		int img_h = (int) (width * 0.1953125);
		int h = img_h / 2;

		holder.father.setPadding(padding_left, padding_top, padding_left,
				padding_top);
		// Mutates the existing layout params in place; the inflated layout must supply params for
		// these views, or the calls fail with a null reference.
		holder.user_pic.getLayoutParams().width = img_h;
		holder.user_pic.getLayoutParams().height = img_h;

		holder.title.getLayoutParams().height = (int) (0.1484375 * width);

		holder.ly.setPadding(padding_left / 2, 0, 0, 0);
	}

	/**
	 * Holds the views found once per row. It is stored as the view's tag so a cached row can
	 * recover its views without another findViewById.
	 */
	class Holder {
		RelativeLayout father;
		RelativeLayout ly;
		ImageView user_pic;
		TextView time;
		TextView title;
	}
}
