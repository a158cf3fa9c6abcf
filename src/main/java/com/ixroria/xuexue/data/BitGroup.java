package com.ixroria.xuexue.data;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * A decoded thumbnail and the view it goes into, handed from the decoding thread to the UI.
 */
public class BitGroup {
	private Bitmap bitmap;
	private ImageView image;

	/**
	 * Both references are kept as given; the bitmap is neither copied nor recycled here.
	 */
	public BitGroup(Bitmap bitmap, ImageView image) {
		this.bitmap = bitmap;
		this.image = image;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public ImageView getImage() {
		return image;
	}
}
