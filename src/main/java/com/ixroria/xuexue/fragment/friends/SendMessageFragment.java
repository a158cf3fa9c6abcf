/*
 * Runs a chat screen with one other user. Background threads load the conversation from a server,
 * send text or one image per request as a multipart post, and delete messages. Each thread reports
 * to the main-thread handler by code: GET_MESSAGE, SEND_SUCCESS, DELETE_SUCCESS, or 100 for
 * errors. The handler merges results into the shared messages list and redraws the adapter.
 * Pull-to-refresh sets since_id to the oldest shown id, so older messages are fetched and put in
 * front. The message long-press menu first calls setMessageValue, which stores the text, view and
 * position that copy, translate and delete later act on.
 */
package com.ixroria.xuexue.fragment.friends;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.Fragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixroria.xuexue.MainActivity;
import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.adapter.ImageAdapter;
import com.ixroria.xuexue.adapter.MessageDetailAdapter;
import com.ixroria.xuexue.data.User;
import com.ixroria.xuexue.fragment.message.MessageFragment;
import com.ixroria.xuexue.utils.DiaryUserDefinedMenu;
import com.ixroria.xuexue.utils.HttpUtils;
import com.ixroria.xuexue.utils.MultiPartFormOutputStream;
import com.ixroria.xuexue.view.MyDialog;
import com.ixroria.xuexue.view.PicsSelector;
import com.ixroria.xuexue.view.RefreshableView;
import com.ixroria.xuexue.view.TranslationDialog;
import com.ixroria.xuexue.view.UserDialog;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the two dialog callback interfaces and the click listener, so the message adapter
 * (handed this) and every button route their events back into this class.
 */
@SuppressLint("NewApi")
public class SendMessageFragment extends Fragment implements UserDialog.IDialogOnclickInterface,MyDialog.MyDialogOnclickInterface,View.OnClickListener {
	private RelativeLayout top_container;
	private TextView title;
	private ImageView back;
	private ListView list;
	private RefreshableView refreshable_view;
	private RelativeLayout menu_container;
	private ImageView translate, send_pic, send,close;
	private EditText content;
	static final int CAMERA = 200;
	private RelativeLayout open_rl;
	private MessageDetailAdapter adapter;
	/**
	 * Backing list of the message adapter, oldest first; the handler inserts loaded pages and
	 * appends sent messages on the main thread.
	 */
	private List<com.ixroria.xuexue.data.Message> messages = new ArrayList<com.ixroria.xuexue.data.Message>();
	/**
	 * Filled by the loading thread and merged into messages by the GET_MESSAGE case; it is cleared
	 * before each load starts.
	 */
	private List<com.ixroria.xuexue.data.Message> temp_messages = new ArrayList<com.ixroria.xuexue.data.Message>();
	private User user;
	private ImageAdapter img_adapter;
	private DisplayMetrics dm;
	private InputMethodManager imm;
	/**
	 * Paths shown by the image picker; img_adapter.chkmaps holds indexes into this list for the
	 * images the user ticked.
	 */
	private ArrayList<String> pics_list = new ArrayList<String>();
	private ImageView cancel_select;
	private Button confirm_select;
	private View layout;
	/**
	 * since_id holds the id of the oldest shown message once a pull-to-refresh has happened; while
	 * it is empty, loaded messages are appended at the end. getParams reads last_id but this class
	 * never assigns it.
	 */
	private String last_id = "", since_id = "";
	String my_user_id = SEApplication.getValues("user_id");
	/**
	 * Stays true until the first page arrives; until then pulls do not load, and the first page
	 * triggers a scroll to the bottom.
	 */
	private boolean isFirst = true;
	/**
	 * Set to true by the loading thread when the page holds at least one message.
	 */
	private boolean hasData = false;
	Fragment fragment;
	/**
	 * Keeps the since_id value from before the most recent pull.
	 */
	protected String last_since_id = "";
	
	/**
	 * When the system re-creates the page, it uses this constructor, so user is later read from
	 * the arguments and fragment stays null.
	 */
	public SendMessageFragment()
	{
	}
	
	public SendMessageFragment(User user,Fragment fragment)
	{
		this.user = user;
		this.fragment = fragment;
		// kept for the system, which re-creates the page through the constructor without arguments
		Bundle args = new Bundle();
		args.putSerializable("user", user);
		setArguments(args);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View contactsLayout = inflater.inflate(R.layout.send_message_fragment, container, false);
		dm = new DisplayMetrics(); 
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(dm);
		imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// The user field is null only after re-creation; it is then restored from the Bundle
		// written by the two-argument constructor.
		if(user == null)
			user = (User)getArguments().getSerializable("user");
		intViews(contactsLayout);
		return contactsLayout;
	}

	/**
	 * Binds every view, creates both adapters and starts the first load. On the first load last_id
	 * and since_id are still empty, so only user_id and talk_to are sent.
	 */
	private void intViews(View layout)
	{
		this.layout = layout;
		top_container = (RelativeLayout)layout.findViewById(R.id.top_container);
		title = (TextView)layout.findViewById(R.id.title);
		back = (ImageView)layout.findViewById(R.id.back);
		list = (ListView)layout.findViewById(R.id.list);
		refreshable_view = (RefreshableView)layout.findViewById(R.id.refreshable_view);
		menu_container = (RelativeLayout)layout.findViewById(R.id.send_message_menu_container);
		translate = (ImageView)layout.findViewById(R.id.translate);
		send_pic = (ImageView)layout.findViewById(R.id.send_pic);
		content = (EditText)layout.findViewById(R.id.content);
		close = (ImageView)layout.findViewById(R.id.input_close);
		send = (ImageView)layout.findViewById(R.id.message_send);
		open_rl = (RelativeLayout)layout.findViewById(R.id.open_rl);
		img_adapter = new ImageAdapter(getActivity(), pics_list, dm);
		// When the stored local_lan is "zh", the send button uses the zh_send image instead of the
		// layout's default.
		if("zh".equals(SEApplication.getValues("local_lan")))
		{
			send.setBackgroundResource(R.drawable.zh_send);
		}
		title.setText(user.getName());
		back.setVisibility(View.VISIBLE);
		// The adapter receives this fragment so its message menu can call setMessageValue and the
		// dialog callbacks below.
		adapter = new MessageDetailAdapter(getActivity(), messages, dm,this);
		list.setAdapter(adapter);
		
		getMessages(user.getUser_id());
		addListener();
		resize();
	}
	
	private void addListener()
	{
		translate.setOnClickListener(this);
		send_pic.setOnClickListener(this);
		send.setOnClickListener(this);
		close.setOnClickListener(this);
		back.setOnClickListener(this);
		refreshable_view.setOnRefreshListener(new RefreshableView.PullToRefreshListener()
		{
			@Override
			public void onRefresh() 
			{
				// Example: if the list holds ids 40 to 59, since_id becomes "40", the request adds
				// &since_id=40, and the reply is placed before message 40.
				if(messages.size() > 0)
				{
					last_since_id = since_id;
					since_id = messages.get(0).getMessage_id();
				}
				// A pull before the first page arrives only moves since_id and starts no request.
				if(!isFirst)
					getMessages(user.getUser_id());
			}
		}, 0);
		content.addTextChangedListener(new TextWatcher() 
		{
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				String info = content.getText().toString();
				if(!TextUtils.isEmpty(info))
				{
					close.setVisibility(View.VISIBLE);
				}
			}
			
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
				
			}
			
			@Override
			public void afterTextChanged(Editable s) {
				
			}
		});
	}
	
	/**
	 * Sizes views as fractions of the screen width; only the top bar uses the height. Example:
	 * width 640 gives menu_height 80, menu_top 10, a back button of 88 by 88 and a send button 110
	 * wide.
	 */
	private void resize()
	{
		 int width = dm.widthPixels;
		 int height = dm.heightPixels;
		 int menu_top = (int)(0.015625 * width);
		 int menu_height = (int)(0.125 * width); 
		 back.getLayoutParams().height = (int)(width * 0.1375);
		 back.getLayoutParams().width = (int)(width * 0.1375);
         top_container.getLayoutParams().height = (int)(height * 0.09166666666666666);
         translate.getLayoutParams().width = (int)(width * 0.128125);
         translate.getLayoutParams().height = menu_height;
         send_pic.getLayoutParams().width = (int)(width * 0.1125);
         send_pic.getLayoutParams().height = menu_height;
         send.getLayoutParams().width = (int)(width * 0.171875);
         close.getLayoutParams().width = (int)(width * 0.13125);
         close.getLayoutParams().height = (int)(width * 0.13125);
         send.getLayoutParams().height = menu_height;
         content.getLayoutParams().height = (int)(width * 0.1015625);
         content.setPadding(menu_top, 0, (int)(width * 0.13125), 0);
         menu_container.setPadding(0, menu_top, 0, menu_top);
	}

	@Override
	public void onClick(View v) 
	{
		// The keyboard is hidden on every click before dispatching, whichever view was pressed.
		if(imm.isActive())
		{
			imm.hideSoftInputFromWindow(content.getWindowToken(), 0);
		}
		switch (v.getId()) 
		{
		case R.id.translate:
			String message = content.getText().toString();
			if(!TextUtils.isEmpty(message))
			{
				TranslationDialog translate_dialog = new TranslationDialog(getActivity(),message,R.style.Theme_dialog);
	    		translate_dialog.show();
			}
			break;
		// cancel_select and confirm_select are only looked up and given listeners once the picker
		// has been opened through send_pic.
		case R.id.cancel_select:
			hide_album_view();
			break;
		case R.id.confirm_select:
			hide_album_view();
			// The picker is hidden first, then the ticked images are sent one per request,
			// starting with the first ticked index.
			ready_to_send();
			break;
		case R.id.back:
			getFragmentManager().popBackStack();
			break;
		case R.id.send_pic:
			// Nothing is opened or sent when SEApplication reports this user as blocked.
			if(!SEApplication.isBlocked(user.getUser_id()))
			{
				// PicsSelector fills open_rl, and the selection buttons are looked up only
				// afterwards; their sizes scale with the screen width like resize does.
				new PicsSelector().show_pics(open_rl, this, img_adapter, pics_list, dm, true);
				show_album_view();
				cancel_select = (ImageView)layout.findViewById(R.id.cancel_select);
				confirm_select = (Button)layout.findViewById(R.id.confirm_select);
				confirm_select.setOnClickListener(this);
				cancel_select.setOnClickListener(this);
				cancel_select.getLayoutParams().width = (int)(dm.widthPixels * 0.1375);
				cancel_select.getLayoutParams().height = (int)(dm.widthPixels * 0.1375);
				confirm_select.getLayoutParams().width = (int)(dm.widthPixels * 0.15625);
				confirm_select.getLayoutParams().height = (int)(dm.widthPixels * 0.109375);
			}
			break;
		case R.id.message_send:
			if(!SEApplication.isBlocked(user.getUser_id()))
			{
				// Empty text is never sent; images go out through confirm_select or the camera
				// result instead.
				if(!TextUtils.isEmpty(content.getText().toString()))
				{
					ready_to_send();	
				}
			} 
			break;
		case R.id.input_close:
			close.setVisibility(View.GONE);
			content.setText("");
			break;
		default:
			break;
		}	
	}
	/**
	 * Path of the image for the request in progress; when it is empty, the request carries the
	 * typed text.
	 */
	String send_image = "";
	/**
	 * Shows the loading view, then picks the path at the first ticked index and posts it on a new
	 * thread. Example: if chkmaps holds [3, 1], pics_list[3] is sent first; on success its entry
	 * is removed, and this runs again for pics_list[1].
	 */
	private void ready_to_send()
	{
		((MainActivity)getActivity()).loading(View.VISIBLE);
		if(img_adapter != null &&img_adapter.chkmaps.size() > 0)
		{
			int index = img_adapter.chkmaps.get(0);
			send_image = pics_list.get(index);
		}
		
		new Thread(new Runnable() 
		{
			@Override
			public void run() {
				sendMessage();
			}
		}).start();
	}
	
	/**
	 * Posts a multipart form with from_user_id, to_user_id, status, last_id and an optional image
	 * file. On HTTP 200 with no error_code, the data array is parsed into messages and handed to
	 * the handler as SEND_SUCCESS. Any other status, an error_code, or any exception sends code
	 * 100.
	 */
	private void sendMessage()
	{
		try
		{
			   URL url = new URL("http://203.0.113.10/SE/message/create");
		       HttpURLConnection con = MultiPartFormOutputStream.createConnection(url, "POST");
		       con.setConnectTimeout(60000);
			   con.setRequestProperty("Connection", "Keep-Alive");
			   con.setRequestProperty("Cache-Control", "no-cache");
			   con.setRequestProperty("Content-Type",MultiPartFormOutputStream.getContentType());
			   MultiPartFormOutputStream mfo = new MultiPartFormOutputStream(con.getOutputStream());
			   mfo.writeField("from_user_id", SEApplication.getValues("user_id"));
			   mfo.writeField("to_user_id", user.getUser_id());
			   // an image message is sent without text
			   String value = "";
			   if(TextUtils.isEmpty(send_image))
				   value = content.getText().toString();
			   mfo.writeField("status", value);
			   String lastest_id = "";
			   // last_id is the id of the newest message in the list, or an empty string when the
			   // conversation is empty.
			   if(messages.size() > 0)
				   lastest_id = messages.get(messages.size() - 1).getMessage_id();
			   mfo.writeField("last_id",lastest_id);
			   File file = new File(send_image);  
			   System.out.println(file.getName());
			   // The file part is written only when send_image names an existing file, so text
			   // messages carry no image part.
			   if(file.exists())
			      mfo.writeFile("images[]","*/*", file);
			   mfo.close();
			   int code = con.getResponseCode();
			   if(code == HttpURLConnection.HTTP_OK)
			   {
					InputStream inputStream = con.getInputStream();
					InputStreamReader inputStreamReader = new InputStreamReader(inputStream);		
					BufferedReader reader = new BufferedReader(inputStreamReader);
					String result = "", inputLine = "";
					// The reply is rebuilt line by line, with a newline after each line, before it
					// is parsed as a single JSON object.
					while((inputLine = reader.readLine()) != null)
						result += inputLine + "\n";
					JSONObject msgObj = new JSONObject(result);
					if(!msgObj.has("error_code"))
					{
						JSONArray array = msgObj.getJSONArray("data");
						List<com.ixroria.xuexue.data.Message> sent = new ArrayList<com.ixroria.xuexue.data.Message>();
						for(int i = 0; i < array.length(); i++)
					    {   
					        JSONObject object = array.getJSONObject(i);
					        User from_user = getUser(object.getJSONObject("from_user"));
					        User to_user = getUser(object.getJSONObject("to_user")); 
					        String image = "";
					        JSONArray image_array = object.getJSONArray("images");
					        if(image_array.length() > 0)
					        	image = image_array.getString(0);
					        // Built from the same fields, with the same image rule, as in
					        // getMessages: only the first entry of images is kept.
					        com.ixroria.xuexue.data.Message message = new com.ixroria.xuexue.data.Message(object.getString("id"),object.getString("status"),object.getString("created_at"),"0",image,from_user,to_user);
					        sent.add(message);
					    }
					    // The parsed list rides in msg.obj, so the handler can add it to messages
					    // on the main thread.
					    handler.obtainMessage(SEND_SUCCESS, sent).sendToTarget();
					}
					else
					{
						handler.sendEmptyMessage(100);
					}
					 
					reader.close();
					con.disconnect();
			   }
			   else
			   {
				   handler.sendEmptyMessage(100);
			   }
		}
		catch (Exception e) 
		{
			e.printStackTrace();
			handler.sendEmptyMessage(100);
		}
	}
	
	private void show_album_view()
	{
		open_rl.setVisibility(View.VISIBLE);
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_in);
		open_rl.startAnimation(animation);
	}
	
	private void hide_album_view()
	{
		Animation animation = AnimationUtils.loadAnimation(getActivity(), R.anim.animation_out);
		open_rl.startAnimation(animation);
		open_rl.setVisibility(View.GONE);
	}
	
	/**
	 * Created along with the fragment on the main thread, so the callbacks below may touch the
	 * list and views. Returning false leaves each message for the Handler's own handleMessage as
	 * well.
	 */
	Handler handler = new Handler(new Handler.Callback() 
	{
		@Override
		public boolean handleMessage(Message msg) 
		{
			// the screen was left while the request ran
			if(getActivity() == null)
				return false;
			((MainActivity)getActivity()).loading(View.GONE);
			// Every code hides the loading view before it is handled: 1 merges a load, 2 appends a
			// send, 3 removes a deleted message, and 100 shows a network error toast.
			switch (msg.what) 
			{
			 case GET_MESSAGE:
				 // the loaded messages join the list here, on the main thread; those loaded by
				 // pull-to-refresh go before the current ones
				 messages.addAll(TextUtils.isEmpty(since_id) ? messages.size() : 0, temp_messages);
				 adapter.map.clear();
				 adapter.notifyDataSetChanged();
				 if(refreshable_view != null)
				  refreshable_view.finishRefreshing();
				 // Only the first page scrolls to the newest message, after a 500 ms delay; later
				 // pulls keep the current position.
				 if(isFirst)
				 {
					 list.postDelayed(new Runnable() 
					 {
						@Override
						public void run() {
							list.setSelection(adapter.getCount() - 1);
						}
					 }, 500);
					 isFirst = false;
				 }
				 break;
			 case SEND_SUCCESS:
				messages.addAll((List<com.ixroria.xuexue.data.Message>) msg.obj);
				// Removes the entry for the image that was just sent, so the next call to
				// ready_to_send picks the following one.
				if(img_adapter != null && img_adapter.chkmaps.size() > 0)
				    img_adapter.chkmaps.remove(0);
				adapter.notifyDataSetChanged();
				list.post(new Runnable() {
					@Override
					public void run() {
						list.setSelection(adapter.getCount() - 1);
					}
				});
				// send the remaining selected images one after another
				if(img_adapter.chkmaps.size() > 0)
				{
				   ready_to_send();
				}
				else
				{
					// No ticked images remain, so send_image is cleared and the next send carries
					// text again.
					send_image = "";
				}
				// The input box is cleared after every successful send, image sends included.
				content.setText("");
				break;

			 case 100:
				 Toast.makeText(getActivity(), R.string.network_error_msg, Toast.LENGTH_SHORT).show();
				 break;
			 case DELETE_SUCCESS:
				 // The position comes from setMessageValue; the row is removed only after the
				 // server answers with code "200".
				 if(messages.size() > 0 && delete_msg_position > -1)
				 {
					messages.remove(delete_msg_position);
					adapter.map.clear();
					adapter.notifyDataSetChanged();
				 }
				 break;
			 default:
			    break;
			}
		   return false;
		}
    });
	
	/**
	 * Clears temp_messages, then fetches one page on a new thread and fills temp_messages for the
	 * GET_MESSAGE case. An empty response sends nothing to the handler, and a JSONException is
	 * only printed.
	 */
	private void getMessages(String user_id)
	{
		temp_messages.clear();
		hasData = false;
		new Thread(new Runnable() 
		{    
			@Override
			public void run() 
			{
				String params = getParams();
				System.out.println("http://203.0.113.10/SE/message/details?" + params);
				HttpUtils utils = new HttpUtils();
				String result = utils.httpGet("http://203.0.113.10/SE/message/details?" + params);
				try
				{
					if(!TextUtils.isEmpty(result))
					{
						JSONObject json = new JSONObject(result);
						if(!json.has("error_code"))
						{
							JSONArray array = json.getJSONArray("data");
							for(int i = 0; i < array.length(); i++)
						    { 
						        hasData = true;
						        JSONObject object = array.getJSONObject(i);
						        User from_user = getUser(object.getJSONObject("from_user"));
						        User to_user = getUser(object.getJSONObject("to_user")); 
						        String image = "";
						        JSONArray image_array = object.getJSONArray("images");
						        if(image_array.length() > 0)
						        	image = image_array.getString(0);
						        com.ixroria.xuexue.data.Message message = new com.ixroria.xuexue.data.Message(object.getString("id"),object.getString("status"),object.getString("created_at"),"0",image,from_user,to_user);
						        temp_messages.add(message);
						    }
							handler.sendEmptyMessage(GET_MESSAGE);
						}
						else
						{
							handler.sendEmptyMessage(100);
						}
					}
				} 
				catch (JSONException e)
				{
					e.printStackTrace();
				}  
			}
		}).start();
	}
	
	/**
	 * Every listed key must be present or getString throws JSONException. In sendMessage that
	 * becomes code 100; in getMessages it is only printed.
	 */
	private User getUser(JSONObject userObj) throws JSONException
	{
		String state = userObj.getString("state");
		User user = new User(userObj.getString("user_id"), userObj.getString("nickname"), userObj.getString("avatar"), userObj.getString("target_language"), 
				userObj.getString("level_language"), userObj.getString("gender"), 
				userObj.getString("birthday"), userObj.getString("address"),userObj.getString("interest"),
				userObj.getString("description"),state,userObj.getString("visible"), userObj.getString("temp"));
		return user;
	}
	
	/**
	 * Example: my_user_id "7", talk_to "9", last_id "" and since_id "40" give
	 * "user_id=7&talk_to=9&since_id=40". When both ids are set, or both are empty, neither one is
	 * added.
	 */
	private String getParams()
	{
		String values = "user_id=" + my_user_id + "&talk_to=" + user.getUser_id();
		if(!TextUtils.isEmpty(last_id) && TextUtils.isEmpty(since_id) )
		{
			values+="&last_id="+last_id;
		}
		else if(TextUtils.isEmpty(last_id) && !TextUtils.isEmpty(since_id))
		{
			values+="&since_id="+since_id;
		}
		return values;
	}
	static final int GET_MESSAGE = 1;
	static final int SEND_SUCCESS = 2;
	static final int DELETE_SUCCESS = 3;
	
	/**
	 * Returns true only when it closed a visible picker, so a caller can tell whether this call
	 * handled the action.
	 */
	public boolean hide()
	{
		boolean isHide = false;
		if(open_rl.getVisibility() == View.VISIBLE)
		{
			hide_album_view();
			isHide = true;
		}
		return isHide;
	}
	File take_pho;
	/**
	 * set_image_info creates the target file and stores it in take_pho before the camera starts;
	 * onActivityResult later sends the image from that path.
	 */
	public void take_pic()
	{
		Intent c_intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);    
		c_intent.putExtra(MediaStore.EXTRA_OUTPUT,Uri.fromFile(set_image_info()));    
		startActivityForResult(c_intent,CAMERA);
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) 
	{
		if(requestCode == CAMERA)
		{
			// Any result other than RESULT_CANCELED sends the photo; the picker is closed at once,
			// without the exit animation.
			if(resultCode != Activity.RESULT_CANCELED)
			{
				if(take_pho != null)
					send_image = take_pho.getAbsolutePath();
				open_rl.setVisibility(View.GONE);
				ready_to_send();
			}
		}
	}
	
	/**
	 * Makes sure SE/images exists under external storage and names the file from the current time
	 * plus ".jpg". The directory is created only when it is missing.
	 */
	private File set_image_info() 
	{
		String saveDir = Environment.getExternalStorageDirectory() + "/SE/images";

		File dir = new File(saveDir);
		if (!dir.exists()) 
		{
			dir.mkdirs(); 
		}
		SimpleDateFormat t = new SimpleDateFormat("yyyyMMddssSSS");
		String filename = t.format(new Date()) + ".jpg";

		File file = new File(saveDir, filename);
		take_pho = file;
		return file;
	}
	
	String copy_message = "";
	Dialog dialog;
	TextView copy_target;
	@Override
	public void leftOnclick() 
	{
		// leftOnclick and translateOnclick both translate copy_message through
		// DiaryUserDefinedMenu, using the dialog stored by setMessageValue.
		DiaryUserDefinedMenu.translate(dialog,getActivity(),copy_message);
	}

	@Override
	public void rightOnclick() 
	{
		copy();
    }
	
	/**
	 * Dismisses the menu dialog, clears the highlight on the pressed message view and puts
	 * copy_message on the clipboard as plain text.
	 */
	private void copy()
    {
    	if(dialog != null)
			dialog.dismiss();
		if(copy_target != null)
		{
			copy_target.setBackgroundColor(Color.TRANSPARENT);
		}
		ClipboardManager clipboard = (ClipboardManager)getActivity().getSystemService(getActivity().CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("label",copy_message);
		clipboard.setPrimaryClip(clip);
    }
	
	/**
	 * Must run before any menu callback. It stores the text used by copy and translate, and the
	 * list position that delete removes.
	 */
	public void setMessageValue(Dialog dialog,String copy_message,TextView copy_target,int position)
	{
		this.copy_message = copy_message;
		this.dialog = dialog;
		this.copy_target = copy_target;
		delete_msg_position = position;
	}

	@Override
	public void editOnclick() 
	{
		
	}
	
	@Override
	public void translateOnclick() {
		DiaryUserDefinedMenu.translate(dialog,getActivity(), copy_message);
	}

	@Override
	public void copyOnclick() {
		copy();
	}

	int delete_msg_position = -1;
	/**
	 * The request starts and the dialog closes at once; the row leaves the list only later, when
	 * DELETE_SUCCESS arrives.
	 */
	@Override
	public void deleteOnclick() 
	{
		delete_message();
		if(dialog != null)
			dialog.dismiss();
		if(copy_target != null)
		{
			copy_target.setBackgroundColor(Color.TRANSPARENT);
		}
	}
	
	private void delete_message()
	{
		// -1 means no message has been chosen through setMessageValue, so no request is made.
		if(delete_msg_position != -1)
		{
		   new Thread(new Runnable() 
		   {
			@Override
			public void run() 
			{
				List<NameValuePair> params = new ArrayList<NameValuePair>();
				// The message is read on the worker thread at the stored position, and its id and
				// both user ids become the POST fields.
				com.ixroria.xuexue.data.Message mesg = messages.get(delete_msg_position);
				params.add(new BasicNameValuePair("message_id", mesg.getMessage_id()));
				params.add(new BasicNameValuePair("from_user_id", mesg.getFrom_user().getUser_id()));
				params.add(new BasicNameValuePair("to_user_id", mesg.getTo_user().getUser_id()));
				HttpUtils utils = new HttpUtils();
				String result = utils.httpPost("http://203.0.113.10/SE/message/destroy", params);
				try 
	     		{
	     			if(!TextUtils.isEmpty(result))
	        	    {
	        	        JSONObject json = new JSONObject(result);
	        	        if(json.has("code"))
	        	        {
	        	    	    String code = json.getString("code");
	        		        if("200".equals(code))
	        		        	handler.sendEmptyMessage(DELETE_SUCCESS);
	        	        }
	        	    }
	     		} catch (JSONException e) 
		  		{
					e.printStackTrace();
				}
			}
		   }).start();
		}
	}
	
	/**
	 * The first loop pairs child view i with messages.get(i) and reloads my_pic from the stored
	 * avatar. The second loop rewrites avatar and nickname in the message data, so later redraws
	 * show them too.
	 */
	public void updateMyPic()
	{
		for(int i = 0; i < list.getChildCount(); i++)
		{
			if(messages.get(i).getFrom_user().getUser_id().equals(my_user_id) || messages.get(i).getTo_user().getUser_id().equals(my_user_id))
			{
				ImageView pic = (ImageView)list.getChildAt(i).findViewById(R.id.my_pic);
				if(pic != null)
					ImageLoader.getInstance().displayImage(SEApplication.getValues("avatar"), pic);
			}
		}
		for(int i = 0; i < messages.size(); i++)
		{
			if(messages.get(i).getFrom_user().getUser_id().equals(my_user_id))
			{
				messages.get(i).getFrom_user().setUser_pic(SEApplication.getValues("avatar"));
				messages.get(i).getFrom_user().setName(SEApplication.getValues("nickname"));
			} else if(messages.get(i).getTo_user().getUser_id().equals(my_user_id))
			{
				messages.get(i).getTo_user().setUser_pic(SEApplication.getValues("avatar"));
				messages.get(i).getTo_user().setName(SEApplication.getValues("nickname"));
			}
		}
		adapter.map.clear();
	}
	
	@Override
	public void onDestroy() 
	{
		// a send still running when the screen closes can no longer hide the loading view; this does
		((MainActivity)getActivity()).loading(View.GONE);
		// The screen that opened this chat is told to refresh its records; after re-creation
		// fragment is null and nothing is updated.
		if(fragment != null && fragment instanceof FriendsFragment)
		{
			((FriendsFragment)fragment).updateRecord();
		} else if(fragment != null && fragment instanceof MessageFragment)
		{
			((MessageFragment)fragment).updateRecord();
		}
		super.onDestroy();
	}
}
