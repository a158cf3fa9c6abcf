package com.ixroria.xuexue.view;

import android.content.Context;
import android.widget.ImageView;

/**
 * A page of the full-screen picture viewer: the whole picture, fitted to the screen.
 */
public class MyImageView extends ImageView {

	public MyImageView(Context context) {
		super(context);
		// Keeps the picture's proportions, whole and centred, leaving bands where the shapes
		// differ.
		setScaleType(ScaleType.FIT_CENTER);
	}
}
