/*
 * Shows a dialog that lets the user pick a translation engine (Baidu or Bing) and source and
 * target languages, translates a fixed text on a worker thread, and then swaps the picker for a
 * result panel. onCreate loads the localized language names and calls initView, which finds the
 * views, installs list adapters, wires listeners through setData and sizes everything through
 * resize. The field position holds the chosen engine index. It decides which language code table a
 * list click writes into and which translate method runs. Worker threads store their output in
 * result and send message 1 to handler, which updates the views on the thread that created the
 * dialog.
 */
package com.ixroria.xuexue.view;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.translation.BaiduTranslationHandler;
import com.memetix.mst.language.Language;
import com.memetix.mst.translate.Translate;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;

import org.apache.http.client.ClientProtocolException;

public class TranslationDialog extends Dialog {

	LinearLayout father;
	RelativeLayout title_rl, engine_rl, source_rl, target_rl, bottom, choose;
	View space, line, pace;
	TextView engine, source, target, engine_name, source_name, target_name,
			target_content, source_content, target_title, source_title;
	ImageView engine_select, target_select, source_select;
	Button confirm, cancel, Ok;
	ListView engine_list_view, source_list_view, target_list_view;
	LinearLayout translate_complete;
	/**
	 * Text to translate, passed in by the constructor; confirm does nothing while it is null or
	 * empty.
	 */
	String source_info = "";
	/**
	 * Engine names in the same order as the engine list rows, so row 0 is Baidu and row 1 is Bing;
	 * position relies on this order.
	 */
	private String[] en_array = { "Baidu", "Bing" };
	/**
	 * Display names loaded from resources in onCreate; each entry is read by the same index as the
	 * matching code table below, so row i of a list maps to code i.
	 */
	private String[] language_array_baidu, language_array_bing;
	/**
	 * Baidu language codes indexed by list row; a list click stores the code at the clicked row,
	 * and an engine switch looks a stored code up here to find its display name.
	 */
	private String[] language_en_array_baidu = { "auto", "zh", "jp", "en",
			"kor", "de", "fra", "ru", "th", "it", "spa", "pt", "ara", "nl",
			"el" };
	/**
	 * Bing languages indexed by list row, used the same way as the Baidu codes.
	 */
	private Language[] language_en_array_bing = { Language.AUTO_DETECT,
			Language.CHINESE_SIMPLIFIED, Language.JAPANESE, Language.ARABIC,
			Language.BULGARIAN, Language.CATALAN, Language.CZECH,
			Language.DANISH, Language.DUTCH, Language.ENGLISH,
			Language.ESTONIAN, Language.FINNISH, Language.FRENCH,
			Language.GERMAN, Language.GREEK, Language.HEBREW, Language.HINDI,
			Language.HUNGARIAN, Language.INDONESIAN, Language.ITALIAN,
			Language.KOREAN, Language.LATVIAN, Language.LITHUANIAN,
			Language.MALAY, Language.NORWEGIAN, Language.PERSIAN,
			Language.POLISH, Language.PORTUGUESE, Language.ROMANIAN,
			Language.RUSSIAN, Language.SLOVAK, Language.SLOVENIAN,
			Language.SPANISH, Language.SWEDISH, Language.THAI, Language.TURKISH,
			Language.UKRAINIAN, Language.URDU, Language.VIETNAMESE,
			Language.HMONG_DAW, Language.HAITIAN_CREOLE };
	/**
	 * Baidu codes currently chosen; both start as auto.
	 */
	String source_lan = "auto", target_lan = "auto";
	/**
	 * Bing languages currently chosen, kept apart from the Baidu choices so switching engines does
	 * not lose either set.
	 */
	Language bing_source_lan = Language.AUTO_DETECT,
			bing_target_lan = Language.ENGLISH;
	View.OnTouchListener engine_listener, source_listener, target_listener;
	Context context;
	/**
	 * Output of the last translation, written on a worker thread and read by handler.
	 */
	private String result;
	/**
	 * When true, the next finished translation just clears the flag and closes the dialog instead
	 * of showing the result.
	 */
	boolean isSend = false;
	/**
	 * Index of the chosen engine row: 0 picks the Baidu tables, anything else the Bing tables;
	 * confirm only translates for 0 or 1.
	 */
	private int position = 0;
	

	/**
	 * info becomes the text translated on confirm; theme is passed on to Dialog.
	 */
	public TranslationDialog(Context context, String info, int theme) {
		super(context, theme);
		this.context = context;
		source_info = info;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The no-title feature must be requested before setContentView, or the window rejects it.
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.dialog_translate);
		// The language names must be loaded before initView, since it builds the first language
		// adapter from the Baidu names.
		language_array_baidu = context.getResources().getStringArray(
				R.array.translate_baidu);
		language_array_bing = context.getResources().getStringArray(
				R.array.translate_bing);
		initView();
	}

	private void initView() {
		father = (LinearLayout) findViewById(R.id.father);
		title_rl = (RelativeLayout) findViewById(R.id.title_rl);
		engine_rl = (RelativeLayout) findViewById(R.id.engine_rl);
		source_rl = (RelativeLayout) findViewById(R.id.source_rl);
		target_rl = (RelativeLayout) findViewById(R.id.target_rl);
		bottom = (RelativeLayout) findViewById(R.id.bottom);
		choose = (RelativeLayout) findViewById(R.id.choose);
		space = findViewById(R.id.space);
		engine = (TextView) findViewById(R.id.engine);
		engine_name = (TextView) findViewById(R.id.engine_name);
		engine_select = (ImageView) findViewById(R.id.engine_select);
		source = (TextView) findViewById(R.id.source);
		source_name = (TextView) findViewById(R.id.source_name);
		source_select = (ImageView) findViewById(R.id.source_select);
		target = (TextView) findViewById(R.id.target);
		target_name = (TextView) findViewById(R.id.target_name);
		target_select = (ImageView) findViewById(R.id.target_select);

		engine_list_view = (ListView) findViewById(R.id.engine_list);
		source_list_view = (ListView) findViewById(R.id.source_list);
		target_list_view = (ListView) findViewById(R.id.target_list);

		translate_complete = (LinearLayout) findViewById(R.id.translate_complete);
		target_content = (TextView) findViewById(R.id.target_content);
		source_content = (TextView) findViewById(R.id.source_content);
		
		
		Ok = (Button) findViewById(R.id.OK);
		
		pace = findViewById(R.id.pace);
		
		// Engine list adapter; each row gets 18sp grey text and a height of one eighteenth of the
		// screen height, e.g. 106 px on a 1920 px tall screen.
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_singlechoice, en_array) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView tv = (CheckedTextView) super.getView(position,
						convertView, parent);
				tv.setTextSize(18f);
				tv.setTextColor(Color.parseColor("#646464"));
				tv.getLayoutParams().height = context.getResources()
						.getDisplayMetrics().heightPixels / 18;
				return tv;
			}
		};
		engine_list_view.setAdapter(adapter);

		// Both language lists start with the Baidu names because position starts at 0.
		ArrayAdapter<String> l_adapter = getAdapter(language_array_baidu);
		source_list_view.setAdapter(l_adapter);
		target_list_view.setAdapter(l_adapter);
		engine_list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		source_list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		target_list_view.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		confirm = (Button) findViewById(R.id.confirm);
		cancel = (Button) findViewById(R.id.cancel);
		target_title = (TextView) findViewById(R.id.target_title);
		source_title = (TextView) findViewById(R.id.source_title);
		line = findViewById(R.id.line);
		// setData needs the buttons and title views found above, and resize needs all of the
		// views.
		setData();
		resize();
	}

	/**
	 * Builds a single-choice adapter styled like the engine list; a fresh one is made on each
	 * engine switch so both lists show the new engine's names. Only row 0 is marked selected, on
	 * every getView call.
	 */
	private ArrayAdapter<String> getAdapter(String[] lan_array) {
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(context,
				android.R.layout.select_dialog_singlechoice, lan_array) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				CheckedTextView tv = (CheckedTextView) super.getView(position,
						convertView, parent);
				tv.setSelected(position == 0);
				tv.setTextSize(18f);
				tv.setTextColor(Color.parseColor("#646464"));
				tv.getLayoutParams().height = context.getResources()
						.getDisplayMetrics().heightPixels / 18;
				return tv;
			}
		};
		return adapter;
	}

	private void setData() {
		engine_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckedTextView ctv = (CheckedTextView) view;
				engine_name.setText(ctv.getText());
				engine_list_view.setVisibility(View.GONE);
				// Each engine keeps its own language choices; the names shown become those of the
				// chosen engine's languages.
				TranslationDialog.this.position = position;
				// Rebuilds both lists and shows the names of the stored choices; e.g. if
				// source_lan is "en", indexOf gives 3 and the label shows the fourth Baidu name.
				if (position == 0) {
					source_list_view.setAdapter(getAdapter(language_array_baidu));
					target_list_view.setAdapter(getAdapter(language_array_baidu));
					source_name.setText(language_array_baidu[
							Arrays.asList(language_en_array_baidu).indexOf(source_lan)]);
					target_name.setText(language_array_baidu[
							Arrays.asList(language_en_array_baidu).indexOf(target_lan)]);
				} else {
					source_list_view.setAdapter(getAdapter(language_array_bing));
					target_list_view.setAdapter(getAdapter(language_array_bing));
					source_name.setText(language_array_bing[
							Arrays.asList(language_en_array_bing).indexOf(bing_source_lan)]);
					target_name.setText(language_array_bing[
							Arrays.asList(language_en_array_bing).indexOf(bing_target_lan)]);
				}
			}
		});

		source_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckedTextView ctv = (CheckedTextView) view;
				source_name.setText(ctv.getText());
				
				// The field is reached through TranslationDialog.this because the parameter
				// position shadows it; the clicked row picks the code from the current engine's
				// table.
				if(TranslationDialog.this.position == 0){
					source_lan = language_en_array_baidu[position];
				}else{
					bing_source_lan = language_en_array_bing[position];
				}
				
				source_list_view.setVisibility(View.GONE);
			}
		});

		target_list_view.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				CheckedTextView ctv = (CheckedTextView) view;
				target_name.setText(ctv.getText());
				
				// Same lookup as the source list, writing the target choice.
				if(TranslationDialog.this.position == 0){
					target_lan = language_en_array_baidu[position];
				}else{
					bing_target_lan = language_en_array_bing[position];
				}
				
				target_list_view.setVisibility(View.GONE);
			}
		});

		// Opening one list hides the other two, so at most one is shown at a time. Returning false
		// leaves the touch unconsumed so other handling still gets it. The lists change on every
		// touch event, not only a full tap.
		engine_listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				engine_list_view.setVisibility(View.VISIBLE);
				target_list_view.setVisibility(View.GONE);
				source_list_view.setVisibility(View.GONE);
				return false;
			}
		};

		engine_name.setOnTouchListener(engine_listener);
		engine_select.setOnTouchListener(engine_listener);

		source_listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				engine_list_view.setVisibility(View.GONE);
				target_list_view.setVisibility(View.GONE);
				source_list_view.setVisibility(View.VISIBLE);
				return false;
			}
		};

		source_name.setOnTouchListener(source_listener);
		source_select.setOnTouchListener(source_listener);

		target_listener = new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				engine_list_view.setVisibility(View.GONE);
				target_list_view.setVisibility(View.VISIBLE);
				source_list_view.setVisibility(View.GONE);
				return false;
			}
		};

		target_name.setOnTouchListener(target_listener);
		target_select.setOnTouchListener(target_listener);

		confirm.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Network work runs on a new thread; inside run, position is the field, read when
				// the thread runs.
				if (!TextUtils.isEmpty(source_info)) {
					new Thread(new Runnable() {

						@Override
						public void run() {
							if (position == 0) {
								baidu_translate(source_info);
							} else if (position == 1) {
								bing_translate(source_info);
							}
						}
					}).start();
				}
			}
		});

		// Cancel and OK both just close the dialog.
		View.OnClickListener hide_listener = new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dismiss();
			}
		};

		cancel.setOnClickListener(hide_listener);
		Ok.setOnClickListener(hide_listener);
	}

	/**
	 * Runs on the worker thread. Message 1 is sent even when a listed exception is caught; result
	 * then keeps its earlier value, null on the first try, and the handler shows the error text if
	 * it is empty.
	 */
	private void baidu_translate(String value) {
		try {
			result = BaiduTranslationHandler.translate(value, source_lan,
					target_lan);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		}
		handler.sendEmptyMessage(1);
	}

	/**
	 * Sets the Bing credentials before each call. The trailing newline makes result non-empty
	 * whenever execute returns. On any exception no message is sent, so the dialog keeps showing
	 * the picker.
	 */
	private void bing_translate(String value) {
		Translate.setClientId("YOUR_BING_CLIENT_ID");
		Translate
				.setClientSecret("YOUR_BING_CLIENT_SECRET");
		try {
			result = Translate.execute(value, bing_source_lan,
					bing_target_lan) + "\n";
			handler.sendEmptyMessage(1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Message 1: a translation attempt has finished on the worker thread
	Handler handler = new Handler(new Handler.Callback() {

		// The Handler was made without a Looper argument, so this runs on the looper of the thread
		// that built the dialog and may change views; returning false lets the Handler's own
		// handleMessage run too.
		@Override
		public boolean handleMessage(Message mesg) {

			switch (mesg.what) {
			case 1:
				if (isSend) {
					isSend = false;
					dismiss();
				} else {
					// Success shows both texts in the result panel; otherwise the titles and
					// divider are hidden and only the error string is shown, at 18sp.
					if (!TextUtils.isEmpty(result)) {
						choose.setVisibility(View.GONE);
						translate_complete.setVisibility(View.VISIBLE);
						source_content.setText(source_info);
						target_content.setText(result);
					} else {
						choose.setVisibility(View.GONE);
						translate_complete.setVisibility(View.VISIBLE);
						target_title.setVisibility(View.GONE);
						source_title.setVisibility(View.GONE);
						line.setVisibility(View.GONE);
						target_content.setTextSize(18f);
						target_content.setText(R.string.translate_err);
					}
				}
				break;

			}
			return false;
		}
	});

	/**
	 * Sizes views as fractions of screen width and height; e.g. on a 1080 x 1920 screen each
	 * option row is (int)(1920 * 0.0729...) = 140 px high and each label is 312 px wide.
	 */
	private void resize() {
		int width = context.getResources().getDisplayMetrics().widthPixels;
		int height = context.getResources().getDisplayMetrics().heightPixels;

		title_rl.getLayoutParams().height = (int) (0.015625 * height);
		engine_rl.getLayoutParams().height = (int) (height * 0.07291666666666667);
		source_rl.getLayoutParams().height = (int) (height * 0.07291666666666667);
		target_rl.getLayoutParams().height = (int) (height * 0.07291666666666667);
		source.getLayoutParams().width = (int) (width * 0.2890625);
		target.getLayoutParams().width = (int) (width * 0.2890625);
		engine.getLayoutParams().width = (int) (width * 0.2890625);
		source_name.getLayoutParams().height = (int) (width * 0.084375);
		target_name.getLayoutParams().height = (int) (width * 0.084375);
		engine_name.getLayoutParams().height = (int) (width * 0.084375);
		source_select.getLayoutParams().height = (int) (width * 0.0859375);
		source_select.getLayoutParams().width = (int) (width * 0.0890625);
		target_select.getLayoutParams().height = (int) (width * 0.0859375);
		target_select.getLayoutParams().width = (int) (width * 0.0890625);
		engine_select.getLayoutParams().height = (int) (width * 0.0859375);
		engine_select.getLayoutParams().width = (int) (width * 0.0890625);
		bottom.getLayoutParams().height = (int) (height * 0.09375);
		confirm.getLayoutParams().height = (int) (height * 0.0625);
		confirm.getLayoutParams().width = (int) (width * 0.3125);
		Ok.getLayoutParams().height = (int) (height * 0.0625);
		Ok.getLayoutParams().width = (int) (width * 0.3125);
		cancel.getLayoutParams().height = (int) (height * 0.0625);
		cancel.getLayoutParams().width = (int) (width * 0.3125);

		// One padding unit reused below; 1080 px wide gives 25 px, halved to 12 for the rows' top
		// and bottom.
		int padding = (int) (width * 0.0234375);

		engine_rl.setPadding(padding, padding / 2, padding, padding / 2);
		source_rl.setPadding(padding, padding / 2, padding, padding / 2);
		target_rl.setPadding(padding, padding / 2, padding, padding / 2);

		source_name.setPadding(padding, 0, 0, 0);
		engine_name.setPadding(padding, 0, 0, 0);
		target_name.setPadding(padding, 0, 0, 0);

		bottom.setPadding(padding, 0, padding, 0);
		int list_width = (int) (width * 0.5625);
		// height / 18 is integer division done before the multiply, so on a 1920 px screen the
		// engine list is 106 * 2.04 = 216 px, about two rows of the adapter's row height. The left
		// margin, width * 0.3125, equals the label width plus one padding unit.
		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
				list_width, (int) (height / 18 * 2.04));
		params.setMargins((int) (width * 0.3125),
				(int) (height * 0.057291666666666664), (int) (width * 0.1109375),
				0);
		engine_list_view.setLayoutParams(params);

		// The source list is about three rows (106 * 3.05 = 323 px on a 1920 px screen) and sits
		// lower through a larger top margin; the target list below is exactly three rows, 318 px.
		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(
				list_width, (int) (height / 18 * 3.05));
		params1.setMargins((int) (width * 0.3125),
				(int) (height * 0.13020833333333334),
				(int) (width * 0.1109375), 0);
		source_list_view.setLayoutParams(params1);

		RelativeLayout.LayoutParams params2 = new RelativeLayout.LayoutParams(
				list_width, height / 18 * 3);
		params2.setMargins((int) (width * 0.3125), (int) (height * 0.203125),
				(int) (width * 0.1109375), 0);
		target_list_view.setLayoutParams(params2);

		translate_complete.getLayoutParams().width = (int) (width * 0.9);
		translate_complete.setPadding(padding, 0, padding, padding);
		pace.getLayoutParams().height = padding;
		
	}
}
