/*
 * Shows a two-option dialog for a SendMessageFragment and forwards each tap to that fragment: the
 * translate view calls leftOnclick and the copy view calls rightOnclick. The views are found and
 * wired in onCreate, so taps only arrive once the dialog has been created.
 */
package com.ixroria.xuexue.view;

import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.ixroria.xuexue.R;
import com.ixroria.xuexue.fragment.friends.SendMessageFragment;

public class UserDialog extends Dialog implements View.OnClickListener {

	private TextView translate, copy;
	/**
	 * Host fragment whose activity supplies the dialog's context; because it is assigned to the
	 * interface field, it must implement IDialogOnclickInterface.
	 */
	private SendMessageFragment context;
	private IDialogOnclickInterface dialogOnclickInterface;

	public UserDialog(SendMessageFragment context, int theme) {
		super(context.getActivity(), theme);
		this.context = context;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.layout_dialog);

		translate = (TextView) findViewById(R.id.translate);
		copy = (TextView) findViewById(R.id.copy);

		translate.setOnClickListener(this);
		copy.setOnClickListener(this);
	}

	// 接口回调类
	public interface IDialogOnclickInterface {
		void leftOnclick();

		void rightOnclick();
	}

	@Override
	public void onClick(View v) {

		// The callback is taken from the fragment on each click; taps on any other view reach
		// default and do nothing.
		dialogOnclickInterface = context;

		switch (v.getId()) {
		case R.id.translate:
			dialogOnclickInterface.leftOnclick();
			break;
		case R.id.copy:
			dialogOnclickInterface.rightOnclick();

			break;
		default:
			break;
		}

	}

}
