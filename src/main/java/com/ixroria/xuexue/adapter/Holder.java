/*
 * Image and check box of one picker cell, kept as ImageAdapter's row tag.
 */
package com.ixroria.xuexue.adapter;

import android.widget.CheckBox;
import android.widget.ImageView;

class Holder{
	ImageView image;
	CheckBox chk;
}
