/*
 * Lets the user edit a profile: avatar, nickname, introduction, target language, level, gender,
 * birthday, residence and interest topics. onResume fills the form from values stored in
 * SEApplication. Tapping a row either toggles a value in place, opens a ProfileEditFragment in the
 * frame, or shows the two-column interest picker. Submit builds a preview card with setAllValues.
 * Confirm saves the values locally, then posts them as a multipart form on a background thread,
 * whose result comes back through the handler to show an error toast or to close the preview.
 */
package com.ixroria.xuexue.fragment.settings;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.InterestAdapter;
import com.ixroria.xuexue.utils.Constants;
import com.ixroria.xuexue.utils.ErrorMessageUtil;
import com.ixroria.xuexue.utils.GetAddress;
import com.ixroria.xuexue.utils.MultiPartFormOutputStream;
import com.ixroria.xuexue.utils.ResizeViewUtil;
import com.ixroria.xuexue.utils.SaveListUtil;
import com.ixroria.xuexue.utils.TrackerUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * The fields are shared by the click handler, the background upload and the handler callback.
 * error_code is written on the worker thread just before a message is sent, and read only inside
 * handleMessage.
 */
public class ProfileFragment extends Fragment implements View.OnClickListener {
	/**
	 * Each caller of setTabSelection first sets this to null, so every tap adds a fresh edit
	 * fragment instead of reusing an old one.
	 */
	ProfileEditFragment editFragment;
	FragmentTransaction transaction;
	FragmentManager fragmentManager;
	FrameLayout frame;
	
	LinearLayout message;
	RelativeLayout top,icon_ly,language_ly,language_level_ly,gender_ly,born_ly,live_ly,interest_ly,tip_ly;
	ImageView back,pic,camera,lan_deatil,level_detail,gender_detail,born_detail,live_detail,interest_detail,tip_pic;
	RelativeLayout toast;
	LinearLayout out_ly;
	TextView content;
	Button close;
	
	TextView language, level, gender, born, live, interest, nickname,introduction;
	String name,s_lan,birth,live_p,description;
	
	Button submit;
	/**
	 * These codes double as the "type" argument handed to ProfileEditFragment. 4 (nickname) and 5
	 * (introduction) are passed as literals.
	 */
	static final int LEVEL = 1;
	static final int LIVE_PLACE = 2;
	static final int BIRTHDAY = 3;

	RelativeLayout container;
	RelativeLayout layout;
	LinearLayout list_ly;
	ListView left_list,right_list;
	
	/**
	 * Interest names from the string arrays, indexed by list position. getValues turns checked
	 * positions into display text through these.
	 */
	List<String> left_interest=new ArrayList<String>();
	List<String> right_interest=new ArrayList<String>();
	
	/**
	 * Positions confirmed in the interest picker. This list object is handed to the adapter, and
	 * getValues clears and refills it in place.
	 */
	List<Integer> selected_left = new ArrayList<Integer>(); 
	List<Integer> selected_right = new ArrayList<Integer>(); 
	
	/**
	 * Live checkbox state keyed by list position: the item click listeners toggle it, and
	 * getValues copies the true entries into the selected lists. A missing key counts as
	 * unchecked.
	 */
	Map <Integer,Boolean> map_left=new HashMap<Integer, Boolean>();
	Map <Integer,Boolean> map_right=new HashMap<Integer, Boolean>();		
	
	Button OK;
	InterestAdapter adapter_left;
	InterestAdapter adapter_right;
	
	int error_code;
	DisplayMetrics dm;
	ScrollView scroll;
	
	/**
	 * true means target language "1" (the Chinese label) in editSubmit, false means "2" (the
	 * Japanese label). onResume resets it from the stored value.
	 */
	boolean lan_type=false;
	/**
	 * true means "male" and false means "female" in the upload. onResume sets it from the stored
	 * gender.
	 */
	boolean gender_type=false;
	boolean isChanged=false;
	/**
	 * Set once a gallery image has been compressed. After a successful upload it forces the app's
	 * own user info to refresh.
	 */
	private boolean isChangePic=false;
	RelativeLayout profile_container,user_msg_ly,profile_button_ly;
	LinearLayout others_info_ly,name_age_ly;
	ImageView user_pic;
	TextView user_name,gender_age,address,s_language,s_language_level,topics,user_description;
	Button profile_confirm,profile_cancel;
    /**
     * Nickname captured when the fragment object is created. Comparing it with the saved nickname
     * after upload tells whether the name changed.
     */
    String my_name=SEApplication.getValues("nickname");
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View contactsLayout = inflater.inflate(
				R.layout.profile_fragment, container, false);
		// The fragment manager, display metrics, keyboard manager and tracker are all set before
		// initView, because resize and the click handler read them.
		fragmentManager = getFragmentManager();
		dm = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm=(InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		tracker=new TrackerUtils(getActivity());
		
		initView(contactsLayout);
		return contactsLayout;
	}

	/**
	 * Binds every view, restores the saved interest selections, builds both interest adapters,
	 * then sizes the views and wires the listeners. Selections must be restored before the
	 * adapters are created, since the adapters receive the selected lists.
	 */
	private void initView(View layout) {
		frame=(FrameLayout)layout.findViewById(R.id.frame);
		message=(LinearLayout)layout.findViewById(R.id.message_ly);
		top=(RelativeLayout)layout.findViewById(R.id.top);
		icon_ly=(RelativeLayout)layout.findViewById(R.id.icon_ly);
		language_ly=(RelativeLayout)layout.findViewById(R.id.language_ly);
		language_level_ly=(RelativeLayout)layout.findViewById(R.id.language_level_ly);
		gender_ly=(RelativeLayout)layout.findViewById(R.id.gender_ly);
		born_ly=(RelativeLayout)layout.findViewById(R.id.born_ly);
		live_ly=(RelativeLayout)layout.findViewById(R.id.live_ly);
		interest_ly=(RelativeLayout)layout.findViewById(R.id.interest_ly);
		tip_ly=(RelativeLayout)layout.findViewById(R.id.tip_ly);
		
		back=(ImageView)layout.findViewById(R.id.back);
		pic=(ImageView)layout.findViewById(R.id.pic);
		camera=(ImageView)layout.findViewById(R.id.camera);
		lan_deatil=(ImageView)layout.findViewById(R.id.lan_detail);
		level_detail=(ImageView)layout.findViewById(R.id.level_detail);
		gender_detail=(ImageView)layout.findViewById(R.id.gender_detail);
		born_detail=(ImageView)layout.findViewById(R.id.born_detail);
		live_detail=(ImageView)layout.findViewById(R.id.live_detail);
		interest_detail=(ImageView)layout.findViewById(R.id.interest_detail);
		tip_pic=(ImageView)layout.findViewById(R.id.tip_pic);
		
		toast=(RelativeLayout)layout.findViewById(R.id.toast);
		out_ly=(LinearLayout)layout.findViewById(R.id.out_ly);
		content=(TextView)layout.findViewById(R.id.content);
		close=(Button)layout.findViewById(R.id.confirm);
		
		language=(TextView)layout.findViewById(R.id.language);
		level=(TextView)layout.findViewById(R.id.level);
		gender=(TextView)layout.findViewById(R.id.gender);
		born=(TextView)layout.findViewById(R.id.born);
		live=(TextView)layout.findViewById(R.id.live);
		interest=(TextView)layout.findViewById(R.id.interest);		
		nickname=(TextView)layout.findViewById(R.id.nickname);	
		introduction=(TextView)layout.findViewById(R.id.intruduction);
		submit=(Button)layout.findViewById(R.id.submit);
		
		container=(RelativeLayout)layout.findViewById(R.id.container);
		this.layout=(RelativeLayout)layout.findViewById(R.id.layout);
		list_ly=(LinearLayout)layout.findViewById(R.id.list_ly);
		left_list=(ListView)layout.findViewById(R.id.left_list);
		right_list=(ListView)layout.findViewById(R.id.right_list);
		OK=(Button)layout.findViewById(R.id.OK);
		
		user_msg_ly=(RelativeLayout)layout.findViewById(R.id.user_msg_lys);
		others_info_ly=(LinearLayout)layout.findViewById(R.id.others_info_ly);
		profile_button_ly=(RelativeLayout)layout.findViewById(R.id.profile_button_lys);
		profile_father=(RelativeLayout)layout.findViewById(R.id.profile_father);
		profile_container=(RelativeLayout)layout.findViewById(R.id.profile_container);
		profile_top =  layout.findViewById(R.id.profile_top);
		user_pic=(ImageView)layout.findViewById(R.id.user_pic);	
		name_age_ly=(LinearLayout)layout.findViewById(R.id.name_age_ly);
		user_name=(TextView)layout.findViewById(R.id.user_name);
		gender_age=(TextView)layout.findViewById(R.id.gender_age);
		address=(TextView)layout.findViewById(R.id.address);
		s_language=(TextView)layout.findViewById(R.id.s_language);
		s_language_level=(TextView)layout.findViewById(R.id.s_language_level);
		topics=(TextView)layout.findViewById(R.id.topics);	
		user_description=(TextView)layout.findViewById(R.id.user_description);			
		profile_confirm=(Button)layout.findViewById(R.id.profile_confirm);
		profile_cancel=(Button)layout.findViewById(R.id.profile_cancel);
        scroll = (ScrollView)layout.findViewById(R.id.scrolls);  
        
		String l_values=SEApplication.getValues("left_interest");
		String r_values=SEApplication.getValues("right_interest");
		
		//各選択項目を復元
		if(!TextUtils.isEmpty(l_values)){
			try {
				selected_left=SaveListUtil.String2SceneList(l_values);
				for(int i=0;i<selected_left.size();i++)
			    map_left.put(selected_left.get(i), true);
			} catch (ClassNotFoundException | IOException e3) {
				e3.printStackTrace();
			}
		}
		if(!TextUtils.isEmpty(r_values)){
			try {
				selected_right=SaveListUtil.String2SceneList(r_values);
				for(int i=0;i<selected_right.size();i++)
			    map_right.put(selected_right.get(i), true);
			} catch (ClassNotFoundException | IOException e3) {
				e3.printStackTrace();
				}
			}
		
		left_interest=Arrays.asList(getResources().getStringArray (R.array.interest1));
		adapter_left=new InterestAdapter(getActivity(), left_interest,dm,selected_left);
		right_interest=Arrays.asList(getResources().getStringArray (R.array.interest2));
		adapter_right=new InterestAdapter(getActivity(), right_interest,dm,selected_right);
		
		left_list.setAdapter(adapter_left);
		right_list.setAdapter(adapter_right);
		
		// Both list heights are fixed to fit all rows, presumably so the two lists sit side by
		// side inside one scrolling area.
		ResizeViewUtil.setListViewHeightBasedOnChildren(left_list);
		ResizeViewUtil.setListViewHeightBasedOnChildren(right_list);
		
		resize();
		addListener();
	}

	/**
	 * Every tappable view shares this fragment's onClick, which dispatches on the view id.
	 */
	private void addListener() {
		back.setOnClickListener(this);
		pic.setOnClickListener(this);
		nickname.setOnClickListener(this);
		introduction.setOnClickListener(this);
		language.setOnClickListener(this);
		level.setOnClickListener(this);
		gender.setOnClickListener(this);
		born.setOnClickListener(this);
		live.setOnClickListener(this);
		interest.setOnClickListener(this);
		submit.setOnClickListener(this);
		close.setOnClickListener(this);
		OK.setOnClickListener(this);
		profile_confirm.setOnClickListener(this);
		profile_cancel.setOnClickListener(this);
		
		// Toggles the tapped row in map_left and swaps its check icon at once. Nothing reaches
		// selected_left until OK runs getValues. Example: tapping row 2 twice gives true, then
		// false.
		left_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				ImageView img=(ImageView)arg1.findViewById(R.id.item);
				if(map_left.get(index)!=null&&map_left.get(index)){
				map_left.put(index, false);
				img.setImageResource(R.drawable.unchecked);}
				else{
				map_left.put(index, true);
				img.setImageResource(R.drawable.checked);}
			}
		});
		
		// Same toggle as the left list, against map_right.
		right_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1,
					int index, long arg3) {
				ImageView img=(ImageView)arg1.findViewById(R.id.item);
				if(map_right.get(index)!=null&&map_right.get(index)){
					map_right.put(index, false);
					img.setImageResource(R.drawable.unchecked);}
					else{
					map_right.put(index, true);
					img.setImageResource(R.drawable.checked);}
			}
		});
	}

	/**
	 * Sizes views as fractions of the screen. Example with a 720x1280 screen: row height
	 * h=(int)(1280*0.0833...)=106, detail icons (int)(720*0.040625)=29 high and
	 * (int)(720*0.0265625)=19 wide.
	 */
	private void resize(){	
				int width=dm.widthPixels;
				int height=dm.heightPixels;
				int h=(int)(height*0.08333333333333333);
				
				top.getLayoutParams().height = (int)(height*0.09166666666666666);
				icon_ly.getLayoutParams().height = (int)(height*0.09895833333333333);
				language_ly.getLayoutParams().height = h;
				language_level_ly.getLayoutParams().height = h;
				gender_ly.getLayoutParams().height = h;
		        born_ly.getLayoutParams().height = h;
		        live_ly.getLayoutParams().height = h;
		        interest_ly.getLayoutParams().height = h;
		        nickname.getLayoutParams().height = h;
				tip_ly.getLayoutParams().width=(int)(width*0.8125);
		        
		        int detail_h=(int)(width*0.040625); 
		        int detail_w=(int)(width*0.0265625);
		        
		        back.getLayoutParams().height = (int)(width*0.1375); 
				pic.getLayoutParams().height =(int)(width*0.140625); 
				camera.getLayoutParams().height =(int)(width*0.0390625); 
		        lan_deatil.getLayoutParams().height=detail_h;   
		        level_detail.getLayoutParams().height=detail_h;
		        gender_detail.getLayoutParams().height=detail_h;
		        born_detail.getLayoutParams().height=detail_h;
		        live_detail.getLayoutParams().height=detail_h;
		        interest_detail.getLayoutParams().height=detail_h;
		        
		        back.getLayoutParams().width = (int)(width*0.1375); 
				pic.getLayoutParams().width =(int)(width*0.140625); 
				camera.getLayoutParams().width =(int)(width*0.0375); 
		        lan_deatil.getLayoutParams().width=detail_w;   
		        level_detail.getLayoutParams().width=detail_w;
		        gender_detail.getLayoutParams().width=detail_w;
		        born_detail.getLayoutParams().width=detail_w;
		        live_detail.getLayoutParams().width=detail_w;
		        interest_detail.getLayoutParams().width=detail_w;
		        
		        tip_pic.getLayoutParams().width=(int)(width*0.2109375);
		        tip_pic.getLayoutParams().height=(int)(width*0.140625);
		        submit.getLayoutParams().width=(int)(width*0.8125);
		        submit.getLayoutParams().height=(int)(width*0.1640625);
		        
		        // left is the common horizontal inset (16 px at width 720). The toast and picker
		        // paddings below are built from multiples of it.
		        int  left=(int)(width*0.0234375);
		        int  in_padding=(int)(height*0.03125);
		        introduction.setPadding(left, left, 0, in_padding);
		        icon_ly.setPadding(left, 0, left, 0);
		        language_ly.setPadding(left, 0, left, 0);
		        language_level_ly.setPadding(left, 0, left, 0);
		        gender_ly.setPadding(left, 0, left, 0);
		        born_ly.setPadding(left, 0, left, 0);
		        live_ly.setPadding(left, 0, left, 0);
		        interest_ly.setPadding(left, 0, left, 0);
		        nickname.setPadding(left, 0, left, 0);
		        
		        int  right=(int)(width*0.015625);
		        int  v_w=(int)(width*0.40625);
		        language.getLayoutParams().width=v_w;
		        level.getLayoutParams().width=v_w;
		        gender.getLayoutParams().width=v_w;
		        born.getLayoutParams().width=v_w;
		        live.getLayoutParams().width=v_w;
		        interest.getLayoutParams().width=v_w;
		        
		        language.setPadding(0, 0, right, 0);
		        level.setPadding(0, 0, right, 0);
		        gender.setPadding(0, 0, right, 0);
		        born.setPadding(0, 0, right, 0);
		        live.setPadding(0, 0, right, 0);
		        interest.setPadding(0, 0, right, 0);
		        
		        //toast
		        tip_ly.setPadding(0, right*2, 0, right*2);
		        toast.setPadding(left, 0, left, 0);
			    close.getLayoutParams().height =(int)(width*0.1640625);
		        close.getLayoutParams().width=(int)(width*0.4453125);
		        out_ly.setPadding(left*2, left*2, left*2, left*2);
		        
		        //listView toast
		        layout.getLayoutParams().height =(int)(height*0.85);
		        container.setPadding(left, left, left, left);
		        layout.setPadding(left, left, 0, left);
		        OK.getLayoutParams().width=(int)(width*0.78125);
		        OK.getLayoutParams().height=(int)(width*0.1640625);
		        list_ly.setPadding(0,left,0,left);
		        left_list.getLayoutParams().width=(int)(width*0.515625);
		        right_list.getLayoutParams().width=(int)(width*0.375);
		      
		        // The remaining sizes are for the preview card shown by setAllValues.
		        profile_top.getLayoutParams().height=(int)(height*0.036458333333333336);
                profile_container.getLayoutParams().width=(int)(width*0.9375);
		        profile_top.getLayoutParams().width=(int)(width*0.9375);
		        profile_container.setPadding(0, 0, 0, left);
		        user_pic.getLayoutParams().width=(int)(width*0.1875);
		        user_pic.getLayoutParams().height=(int)(width*0.1875);
		        int  t_height=(int)(width*0.0625);
		        int  t_top=(int)(height*0.041666666666666664);
		        
		        user_name.getLayoutParams().height=t_height;
		        gender_age.getLayoutParams().height=t_height;
		        address.getLayoutParams().height=t_height;
		        profile_confirm.getLayoutParams().height=(int)(width*0.1640625); 
		        profile_confirm.getLayoutParams().width=(int)(width*0.421875);
			    profile_cancel.getLayoutParams().height=(int)(width*0.1640625); 
			    profile_cancel.getLayoutParams().width=(int)(width*0.421875);
	

			    name_age_ly.setPadding(left, 0, 0, 0);
			    user_msg_ly.setPadding(left, left,left,0);
			    profile_button_ly.setPadding(left,left,left,0);
			    others_info_ly.setPadding(left, 0, left,left);
			    topics.setPadding(right*3,0,0,0);
			    user_description.setPadding(right*3,0,0,0);
			    profile_father.setPadding(0, t_top, 0, t_top);
	}
		
	private RelativeLayout profile_father;

    TrackerUtils tracker;
	@SuppressLint("NewApi")
	@Override
	public void onClick(View v) {
		
		// Any open soft keyboard is dismissed before handling a tap, so a keyboard left over from
		// an edit fragment does not cover the overlays.
		if(imm.isActive()) {
            imm.hideSoftInputFromInputMethod(nickname.getWindowToken(), 0);
        }
		switch (v.getId()) {
		// Closing the error toast brings the preview card back, so the user can retry confirm.
		case R.id.confirm:
		        toast.setVisibility(View.GONE);
		        profile_father.setVisibility(View.VISIBLE);
			break;
		// OK commits the picker state through getValues, which also rewrites the interest row
		// text. The joined strings are then reset and the picker hidden.
		case R.id.OK:
			try {
				getValues();
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			left_values="";
			right_values="";
			container.setVisibility(View.GONE);
			break;
		// Opens the gallery. The chosen image arrives in onActivityResult under RESULT_LOAD_IMAGE.
		case R.id.pic:
			tracker.send("その他(プロフィール編集) - ユーザーアイコン");
			Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
			startActivityForResult(i, RESULT_LOAD_IMAGE);
			break;
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		// Each tap flips between the two languages. lan_type tracks the choice for the upload.
		case R.id.language:
			tracker.send("その他(プロフィール編集) - 学びたい言語");
			if(!lan_type){
				language.setText(R.string.chinese);
				lan_type=true;
			}else{
				language.setText(R.string.japanese);
				lan_type=false;
			}
			language.getText().toString();
			break;
		case R.id.level:
			tracker.send(" その他(プロフィール編集) - 言語レベル");
			editFragment=null;
			setTabSelection(LEVEL);
			break;
		case R.id.gender:
			tracker.send("その他(プロフィール編集) - 性別");
			if(!gender_type){
				gender.setText(R.string.male);
				gender_type=true;
			}else{
				gender.setText(R.string.female);
				gender_type=false;
			}
			break;
		case R.id.born:
			tracker.send("その他(プロフィール編集) - 生年月日");
			editFragment=null;
			setTabSelection(BIRTHDAY);
			break;
		case R.id.live:
			tracker.send("その他(プロフィール編集) - 居住地");
			editFragment=null;
			setTabSelection(LIVE_PLACE);
			break;
		case R.id.interest:
			tracker.send("その他(プロフィール編集) - 趣味・話題");
			container.setVisibility(View.VISIBLE);
			break;
		case R.id.nickname:
			tracker.send("その他(プロフィール編集) - ニックネーム");
			editFragment=null;
			setTabSelection(4);
			break;
		case R.id.intruduction:
			tracker.send("その他(プロフィール編集) - 自己紹介");
			editFragment=null;
			setTabSelection(5);
			break;
		// Covers the main activity, renders the preview from the current form values, and shows
		// it. Nothing is saved until profile_confirm.
		case R.id.submit:
			tracker.send("その他(プロフィール編集) - OK");
			((MainActivity)getActivity()).showCover(true);
			setAllValues();
			
			profile_father.setVisibility(View.VISIBLE);
			break;
		// Values are saved locally on the UI thread first, because editSubmit reads several of
		// them back from SEApplication. The network post then runs on a new thread. If saving
		// throws, no upload starts.
		case R.id.profile_confirm:
			try {
				saveAllValues();
				new Thread(new Runnable() {
					@Override
					public void run() {
						editSubmit();
					}
				}).start();
			} catch (IOException e) {
				e.printStackTrace();
			}
			break;
		// Cancelling only hides the preview and removes the cover. The form keeps its edits.
		case R.id.profile_cancel:
			profile_father.setVisibility(View.GONE);
			((MainActivity)getActivity()).showCover(false);
			break;
		default:
			break;
		}
	}
	
	/**
	 * Stores the form in SEApplication. Optional values from the edit fragments are written only
	 * when non-empty, so an untouched field keeps its earlier stored value.
	 */
	private void saveAllValues() throws IOException {
		SEApplication.saveValues("nickname", nickname.getText().toString());
		SEApplication.saveValues("description", introduction.getText().toString());
		if(!TextUtils.isEmpty(s_lan))
	        SEApplication.saveValues("level_language", s_lan);
		if(!TextUtils.isEmpty(live_p))
			SEApplication.saveValues("address", live_p); 
		if(!TextUtils.isEmpty(birth))
			SEApplication.saveValues("birthday",birth);
		if(!TextUtils.isEmpty(path))
			SEApplication.saveValues("avatar",path);
		
		// Interest ids sent to the server: left position i becomes i+1 and right position j
		// becomes j+19. Example: left [0,2] and right [1] give [1, 3, 20], saved as "{1, 3, 20}".
		List<Integer> list=new ArrayList<Integer>();
		
		for(int i=0;i<selected_left.size();i++)
			list.add(selected_left.get(i)+1);
		
		for(int i=0;i<selected_right.size();i++)
			list.add(selected_right.get(i)+19);

		SEApplication.saveValues("interest", list.toString().replace("[", "{").replace("]", "}"));
		if(!(TextUtils.isEmpty(left_values)&&TextUtils.isEmpty(right_values)))
		    SEApplication.saveValues("local_interest", left_values+right_values.substring(0, right_values.length()));
		
		// The raw positions are also kept serialized, so initView can restore the checkboxes on
		// the next visit.
		SEApplication.saveValues("left_interest", SaveListUtil.SceneList2String(selected_left));        
		SEApplication.saveValues("right_interest", SaveListUtil.SceneList2String(selected_right));        
	}
	
	/**
	 * Fills the preview card from the form. Age is the year difference, lowered by one when this
	 * year's birthday is still ahead. Example: stored month index 7, current month index 4 gives
	 * age one below the year difference.
	 */
	private void setAllValues() {
		int age = Calendar.getInstance().get(Calendar.YEAR) - SEApplication.getValues("year", 0);
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.YEAR, SEApplication.getValues("year", 0));
		calendar.set(Calendar.MONTH, SEApplication.getValues("month", 0));
		calendar.set(Calendar.DAY_OF_MONTH, SEApplication.getValues("day", 0));
		if (Calendar.getInstance().get(Calendar.MONTH) < calendar.get(Calendar.MONTH)) {
			age--;
		} else if (Calendar.getInstance().get(Calendar.MONTH) == calendar.get(Calendar.MONTH)) {
			if (Calendar.getInstance().get(Calendar.DAY_OF_MONTH) < calendar.get(Calendar.DAY_OF_MONTH))
				age--;
		}
		
		user_name.setText(nickname.getText().toString());
		// A stored year of 0 means no birthday was set, so no age is shown.
		if(SEApplication.getValues("year", 0)==0)age=0;
		String age_info="";
		if(age>0)
		age_info="/"+age+(getActivity().getResources().getString(R.string.age));
		String g_sex=gender.getText().toString();
		// A gender text longer than one character is treated as unset: it is blanked, and the
		// leading "/" is dropped from the age part. A one-character gender with age 25 gives that
		// character followed by "/25" and the age suffix.
		if(g_sex.length()>1){g_sex="";
		if(age>0)
		age_info=age_info.substring(1, age_info.length());}
		gender_age.setText(g_sex+age_info);
		address.setText(getActivity().getString(R.string.profile_live_title)+live.getText().toString());
		s_language.setText(language.getText().toString());
		s_language_level.setText(level.getText().toString());
		// The slash-joined interests become hashtags. Example: "C/A/X" becomes "#C #A #X".
		topics.setText("#"+interest.getText().toString().replace("/", " #"));
		user_description.setText(introduction.getText().toString());
		
		// Heights are known only after layout, so the check waits for one global layout pass and
		// then removes its own listener. A description taller than a fifth of the screen pins the
		// buttons to the bottom and squeezes the scroll view between the header and the buttons.
		// Otherwise the buttons sit right under the scroll view.
		ViewTreeObserver vto=user_description.getViewTreeObserver();
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
			@Override
			public void onGlobalLayout() {  
			ViewTreeObserver obs = user_description.getViewTreeObserver();  
			obs.removeGlobalOnLayoutListener(this);  
			if(user_description.getMeasuredHeight()>(dm.heightPixels/5)){
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
      			lp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);  
      			profile_button_ly.setLayoutParams(lp);  
				RelativeLayout.LayoutParams lps = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
		        lps.addRule(RelativeLayout.ABOVE, R.id.profile_button_lys);  
		        lps.addRule(RelativeLayout.BELOW, R.id.user_msg_lys);
		        scroll.setLayoutParams(lps);
			}
			else{
				RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);  
      			lp.addRule(RelativeLayout.BELOW, R.id.scrolls);  
      			profile_button_ly.setLayoutParams(lp);  
			}
		    }  
		});
	}

	/**
	 * Runs off the UI thread. It posts the profile as multipart fields plus an optional avatar
	 * file, then reports through the handler: message 2 on success, message 1 with error_code
	 * otherwise. error_code is the HTTP status, the server's error_code, or 0 when an exception is
	 * thrown.
	 */
	private void editSubmit() {
		HttpURLConnection con=null;
		try {
			URL url=new URL("http://203.0.113.10/SE/user/edit");
			con=MultiPartFormOutputStream.createConnection(url,"POST");
			con.setConnectTimeout(60000);
			con.setRequestProperty("Connection", "Keep-Alive");
			con.setRequestProperty("Cache-Control", "no-cache");
			con.setRequestProperty("Content-Type", MultiPartFormOutputStream.getContentType());
            
			MultiPartFormOutputStream mfo=new MultiPartFormOutputStream(con.getOutputStream());
			
		   mfo.writeField("user_id", SEApplication.getValues("user_id"));
		   // name comes from setName. It is sent only when an edit fragment supplied a non-empty
		   // one.
		   if(!TextUtils.isEmpty(name))
		   mfo.writeField("nickname", name);
		   mfo.writeField("target_language", lan_type?"1":"2");
		   mfo.writeField("level_language", SEApplication.getValues("level_language"));
		   mfo.writeField("gender", gender_type?"male":"female");
		   mfo.writeField("birthday", SEApplication.getValues("birthday"));
		   mfo.writeField("address", SEApplication.getValues("address"));
		   String interest=SEApplication.getValues("interest");
		   mfo.writeField("interest", interest);
		   mfo.writeField("description", introduction.getText().toString());
		   
           // Only a local path is uploaded as a file. An avatar that already starts with "http" is
           // a server URL and is left out of the request.
           String pic=SEApplication.getValues("avatar");
		   if(!TextUtils.isEmpty(pic)&&!pic.startsWith("http")){
		   File file=new File(SEApplication.getValues("avatar"));
		   mfo.writeFile("avatar", "*/*", file);}
		   
		   mfo.close();
		   int code=con.getResponseCode();
		   if(code==HttpURLConnection.HTTP_OK){
			InputStream is=con.getInputStream();
			InputStreamReader ir=new InputStreamReader(is);
			BufferedReader re=new BufferedReader(ir);
			String result="";
			 String line="";
			 while((line=re.readLine())!=null)
				 result=result+line+"\n";
	           re.close();
	           con.disconnect(); 
			   JSONObject object=new JSONObject(result);
			   // A 200 response can still carry a server error, which is signalled by the presence
			   // of the error_code key.
			   if(object.has("error_code")){
				   error_code=object.getInt("error_code");
				   handler.sendEmptyMessage(1);
			   }
			 else{
			   // On success the server's avatar value replaces the local path. Gender is saved as
			   // an empty string unless the gender text is a single character.
			   JSONObject obj=new JSONObject(result).getJSONObject("user");
			   SEApplication.saveValues("avatar", obj.getString("avatar"));
			   SEApplication.saveValues("target_language", lan_type?"1":"2");
			   String sex="";
			   if(gender.getText().toString().length()==1){
			   if(!gender_type)
				   sex="female";
			   else sex="male";}
			   SEApplication.saveValues("gender",sex );
			   handler.sendEmptyMessage(2);}
		   } else {
			   con.disconnect();
			   error_code=code;
			   handler.sendEmptyMessage(1);
		   }
		} catch (Exception e) {
			e.printStackTrace();
			error_code=0;
			handler.sendEmptyMessage(1);
		}
	}
	
	/**
	 * Runs on the Looper of the thread that created the fragment, so the view changes below happen
	 * there and not on the upload thread. Submit is made clickable again on either outcome.
	 */
	Handler handler=new Handler(new Handler.Callback() {
		@Override
		public boolean handleMessage(Message message) {
			submit.setClickable(true);
			switch (message.what) {
			// Failure hides the preview and shows the toast with the message that ErrorMessageUtil
			// maps from error_code.
			case 1:
				int error_msg=ErrorMessageUtil.getErrorMessage(error_code);
				toast.setVisibility(View.VISIBLE);
				profile_father.setVisibility(View.GONE);
				content.setText(error_msg);
				break;

			case 2:
				// The main activity is told to refresh the user's info only when the picture or
				// the nickname changed, and the isChanged flag is persisted for later readers.
				if(isChangePic||!my_name.equals(SEApplication.getValues("nickname"))){
					SEApplication.saveValues(Constants.isChanged, true);
					((MainActivity)getActivity()).updateMyInfo();
				}
				profile_father.setVisibility(View.GONE);
				((MainActivity)getActivity()).showCover(false);
			break;
			}
			return false;
		}
	});

	String left_values = "";
	String right_values= "";
	String path="";
	/**
	 * Rebuilds the selections from the checkbox maps and joins the names with "/". Each name is
	 * prepended, so the order is reversed. Example: selected left [0,2] with names A,B,C gives
	 * "C/A/". The final slash is cut before display, and an empty result leaves the interest text
	 * unchanged.
	 */
	private void getValues() throws IOException {
		
		left_values="";
		right_values="";
		selected_left.clear();
		selected_right.clear();
		
		for(Map.Entry<Integer, Boolean> entry:map_left.entrySet()){
			if(entry.getValue())
				selected_left.add(entry.getKey());
		}
		for(Map.Entry<Integer, Boolean> entry:map_right.entrySet()){
				if(entry.getValue())
					selected_right.add(entry.getKey());
			}		
				
		for(int i=0;i<selected_left.size();i++)
			left_values=left_interest.get(selected_left.get(i))+"/"+left_values;
				
		for(int i=0;i<selected_right.size();i++)
			right_values=right_interest.get(selected_right.get(i))+"/"+right_values;
				
		
		String value=left_values+right_values;
		if(!TextUtils.isEmpty(value)){
			interest.setText(value.substring(0, value.lastIndexOf("/")));
		}
	}

	/**
	 * Accepts a nickname of 1 to 16 bytes in GBK encoding (8 CJK characters at 2 bytes each), and
	 * requires stored level, address and interest. On failure it shows the matching toast message
	 * and returns false.
	 */
	private boolean checkValue() throws UnsupportedEncodingException {
		boolean flag=false;
		String name=nickname.getText().toString();
		if(TextUtils.isEmpty(name)||name.getBytes("GBK").length>16){
			toast.setVisibility(View.VISIBLE);
			content.setText(R.string.nickname_err);
		}
		else if(TextUtils.isEmpty(SEApplication.getValues("level_language"))||TextUtils.isEmpty(SEApplication.getValues("address"))
				||TextUtils.isEmpty(SEApplication.getValues("interest"))){
			toast.setVisibility(View.VISIBLE);
			content.setText(R.string.input_err);
		}else
			flag=true;
		return flag;
	}

	OthersFragment fragment;
	
	public ProfileFragment() {
	}
	
	/**
	 * The fragment given here is notified through updateRecord when this one is destroyed.
	 */
	public ProfileFragment(OthersFragment fragment){
			this.fragment=fragment;
	}
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == RESULT_LOAD_IMAGE && getActivity().RESULT_OK == resultCode
				&& null != data) {
			Uri selectedImage = data.getData();
			String[] filePathColumn = { MediaStore.Images.Media.DATA };
			Cursor cursor = getActivity().getContentResolver().query(selectedImage,
					filePathColumn, null, null, null);
			if (cursor == null)
				return;
			cursor.moveToFirst();
			int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
			String picturePath = columnIndex < 0 ? null : cursor.getString(columnIndex);
			cursor.close();

			String picture = compressImageFromFile(picturePath);
			if (picture == null)
				return;
			path=picture;
			ImageLoader.getInstance().displayImage("file://"+path, pic);
			ImageLoader.getInstance().displayImage("file://"+path, user_pic);
			isChangePic=true;
		}
	}									

	static final int RESULT_LOAD_IMAGE=200;
	boolean filled;
	
	@Override
	public void onResume() {
		super.onResume();
		// back from the gallery, the form keeps what the user entered
		if(filled)return;
		filled=true;
		String pic_path = SEApplication.getValues("avatar");
		if(!TextUtils.isEmpty(pic_path)){
			if(pic_path.startsWith("http")){
				ImageLoader.getInstance().displayImage(pic_path, pic);
				ImageLoader.getInstance().displayImage(pic_path, user_pic);
			}
				else{
					File file = new File(pic_path.replace("file://", ""));
					if(file.exists()){
						ImageLoader.getInstance().displayImage(pic_path, pic);
						ImageLoader.getInstance().displayImage(pic_path, user_pic);
					}
				}
		}
		nickname.setText(SEApplication.getValues("nickname"));
		introduction.setText(SEApplication.getValues("description"));
		
		if(!TextUtils.isEmpty(SEApplication.getValues("level_language"))){
			// level_language is stored 1-based, so "3" selects index 2 of the level array.
			int position=Integer.parseInt(SEApplication.getValues("level_language"))-1;
			level.setText(getResources().getStringArray (R.array.language_level)[position]);
		}
		if(!TextUtils.isEmpty(SEApplication.getValues("address"))){
			int position=Integer.parseInt(SEApplication.getValues("address"));
			String live_place = GetAddress.getAddress(getActivity(), position);
			live.setText(live_place);
		}
		// The birthday text "yyyy/MM/dd" is split into year, 0-based month and day. setAllValues
		// reads these for the age. With no birthday all three are stored as 0, which setAllValues
		// treats as no age.
		if(!TextUtils.isEmpty(SEApplication.getValues("birthday"))){
			born.setText(SEApplication.getValues("birthday"));
			String birth = SEApplication.getValues("birthday");
			SimpleDateFormat format = new SimpleDateFormat("yyyy/MM/dd");
			Calendar date = Calendar.getInstance();
			try {
				date.setTime(format.parse(birth));
			} catch (ParseException e) {
				e.printStackTrace();
			}
			SEApplication.saveValues("year", date.get(Calendar.YEAR));
			SEApplication.saveValues("month", date.get(Calendar.MONTH));
			SEApplication.saveValues("day", date.get(Calendar.DAY_OF_MONTH));
		}else{
				SEApplication.saveValues("year", 0);
				SEApplication.saveValues("month",0);
				SEApplication.saveValues("day", 0);}
		gender_type=false;
		if(!TextUtils.isEmpty(SEApplication.getValues("gender"))){
		if(SEApplication.getValues("gender").equals("female"))
		gender.setText("女");
		else {gender.setText("男");
		gender_type=true;}
		}else 
		gender.setText(R.string.choose_title);

		lan_type=false;
		// Anything other than "2", including a missing value, selects the Chinese label with
		// lan_type true.
		if("2".equals(SEApplication.getValues("target_language"))){
			language.setText(R.string.japanese);
		}else{
			language.setText(R.string.chinese);
			lan_type=true;
		}
		
		// Runs the interest join once, so the interest row shows the restored selections.
		try {
			getValues();
		} catch (IOException e) {
			e.printStackTrace();
		}
	   }

	View profile_top;

	InputMethodManager imm;
	
	/**
	 * Adds an edit fragment into the frame, with the field type in its "type" argument and the
	 * TextView it edits. The nickname and introduction cases also pass the current text. The
	 * transaction is put on the back stack, so back or popBackStack removes it.
	 */
	private void setTabSelection(int index) {
		transaction = fragmentManager.beginTransaction();
		frame.setVisibility(View.VISIBLE);
		transaction.setCustomAnimations(R.anim.fragment_animation_left_in, R.anim.fragment_animation_left_out,
				R.anim.fragment_animation_right_in, R.anim.fragment_animation_right_out);
		Bundle bundle = new Bundle();
		bundle.putInt("type", index);
			
		switch (index) {
		case LEVEL:
			if (editFragment == null) {
				editFragment = new ProfileEditFragment(this, level);
				editFragment.setArguments(bundle);
				transaction.add(R.id.frame, editFragment);
			}
			break;
		case LIVE_PLACE:
			if (editFragment == null) {
				editFragment = new ProfileEditFragment(this, live);
				editFragment.setArguments(bundle);
				transaction.add(R.id.frame, editFragment);
			}
			break;
		case BIRTHDAY:
			if (editFragment == null) {
				editFragment = new ProfileEditFragment(this, born);
				editFragment.setArguments(bundle);
				transaction.add(R.id.frame, editFragment);	
			}
			break;
		case 4:
			if (editFragment == null) {
				editFragment = new ProfileEditFragment(this, nickname);
				bundle.putString("nickname", nickname.getText().toString());
				editFragment.setArguments(bundle);
				transaction.add(R.id.frame, editFragment);	
			}
			break;
		case 5:
			if (editFragment == null) {
				editFragment = new ProfileEditFragment(this, introduction);
				bundle.putString("description", introduction.getText().toString());
				editFragment.setArguments(bundle);
				transaction.add(R.id.frame, editFragment);	
			}
			break;
		default:
			break;
		}
		transaction.addToBackStack(null);
		transaction.commit();
	}
	
	/**
	 * Stores a value for editSubmit, which sends it as nickname only when non-empty.
	 */
	public void setName(String name){
		this.name=name;
	}
	
	/**
	 * Saved as level_language by saveAllValues when non-empty.
	 */
	public void setS_lan(String s_lan) {
		this.s_lan = s_lan;
	}

	public void setBirth(String birth) {
		this.birth = birth;
	}

	public void setLive_p(String live_p) {
		this.live_p = live_p;
	}
	
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * Decodes bounds first, then picks an integer sample size that scales the longer side toward
	 * 480 wide or 800 tall. Example: 3000x2000 gives (int)(3000/480)=6, and 1080x1920 gives
	 * (int)(1920/800)=2. A square image keeps 1. The bitmap is written at quality 80 to a
	 * timestamped file on external storage, and that path is returned. The return is null only
	 * when decoding fails.
	 */
	private String compressImageFromFile(String srcPath) {
		BitmapFactory.Options newOpts = new BitmapFactory.Options();
		newOpts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(srcPath, newOpts);

		newOpts.inJustDecodeBounds = false;
		int w = newOpts.outWidth;
		int h = newOpts.outHeight;

		float hh = 800f;
		float ww = 480f;

		int be = 1;
		if (w > h && w > ww) {
			be = (int) (newOpts.outWidth / ww);
		} else if (w < h && h > hh) {
			be = (int) (newOpts.outHeight / hh);
		}
		if (be <= 0)
			be = 1;
		newOpts.inSampleSize = be;
		newOpts.inPreferredConfig = Bitmap.Config.ARGB_8888;
		newOpts.inPurgeable = true;
		newOpts.inInputShareable = true;

		Bitmap bitmap = BitmapFactory.decodeFile(srcPath, newOpts);
		if (bitmap == null)
			return null;
		String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
		         + System.currentTimeMillis() + "_avatar.png";
		File file = new File(path);
		try {
			FileOutputStream out = new FileOutputStream(file);
			if (bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out)) {
			out.flush();
			out.close();
		       }
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}finally{
			// The bitmap is recycled on every path once written, since only the file is used
			// afterwards.
			if (bitmap != null) {
				bitmap.recycle();
			}
		}
		return path;
	}
	
	@Override
	public void onDestroy() {
		// Lets the fragment that opened this screen refresh its data before this one goes away.
		if(fragment!=null)fragment.updateRecord();;
		super.onDestroy();
	}
}
