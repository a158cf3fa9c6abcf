/*
 * Checks the email and password in this order: both filled, email format, and a password length of
 * 6 to 12; the first check that fails shows a toast. When all checks pass, both values are saved
 * under register_ keys and RegisterInfoActivity opens, leaving this screen on the stack beneath
 * it.
 */
package com.ixroria.xuexue.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.SEApplication;
import com.ixroria.xuexue.utils.MatcherUtil;
import com.ixroria.xuexue.utils.TrackerUtils;

/**
 * Registration step 1/2: email and password, then RegisterInfoActivity.
 */
public class RegisterActivity extends Activity implements View.OnClickListener {

	/**
	 * Set to the latest instance in onCreate.
	 */
	public static RegisterActivity instance;

	EditText email;
	EditText pwd;
	TrackerUtils tracker;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register);
		instance = this;
		tracker = new TrackerUtils(this);
		email = (EditText) findViewById(R.id.user_name);
		pwd = (EditText) findViewById(R.id.pwd);
		((ImageView) findViewById(R.id.back)).setOnClickListener(this);
		((Button) findViewById(R.id.submit)).setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.submit:
			// Every tap on submit is reported to the tracker, whatever the validation result.
			tracker.send("新規ユーザー登録1/2 - 次へ");
			String mail = email.getText().toString();
			String password = pwd.getText().toString();
			if (TextUtils.isEmpty(mail) || TextUtils.isEmpty(password)) {
				Toast.makeText(this, R.string.err_ep, Toast.LENGTH_SHORT).show();
			} else if (!MatcherUtil.isEmail(mail)) {
				Toast.makeText(this, R.string.err_email, Toast.LENGTH_SHORT).show();
			} else if (password.length() < 6) {
				Toast.makeText(this, R.string.err_pwd_s, Toast.LENGTH_SHORT).show();
			} else if (password.length() > 12) {
				Toast.makeText(this, R.string.err_pwd_l, Toast.LENGTH_SHORT).show();
			} else {
				SEApplication.saveValues("register_email", mail);
				SEApplication.saveValues("register_password", password);
				startActivity(new Intent(this, RegisterInfoActivity.class));
			}
			break;
		}
	}
}
