/*
 * A content provider that answers media-store image queries from a static list of file paths.
 * addPicture writes a real 40 by 30 PNG and puts its path at the front of the list, and query
 * returns paths in a single DATA column. Because paths is static, onCreate clears it when the
 * provider is set up, so the provider must be registered before pictures are added.
 */
package com.ixroria.xuexue;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The device's media store as a test fills it: picture files and their rows. */
public class MediaRows extends ContentProvider {

	/**
	 * Newest picture first: the path at index i has the row id size - i.
	 */
	static final List<String> paths = new ArrayList<String>();

	/** Writes a small picture file and adds its row; gives the row's uri. */
	static Uri addPicture(File dir) throws Exception {
		// The file is named from the count before adding, so the first call writes pic0.png.
		File file = new File(dir, "pic" + paths.size() + ".png");
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
		paths.add(0, file.getPath());
		// The row id is the count after adding: with two pictures, pic1.png sits at index 0 with
		// id 2 and pic0.png at index 1 with id 1.
		return Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, String.valueOf(paths.size()));
	}

	@Override
	public boolean onCreate() {
		paths.clear();
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		MatrixCursor cursor = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
		String last = uri.getLastPathSegment();
		for (int i = 0; i < paths.size(); i++) {
			// A numeric last segment selects the one row whose id equals size - i; any other uri,
			// such as the whole collection, gives every path, newest first. Projection, selection
			// and sort order are not applied.
			if (!last.matches("\\d+") || Integer.parseInt(last) == paths.size() - i) {
				cursor.addRow(new Object[] { paths.get(i) });
			}
		}
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		// Every uri is reported as a PNG image.
		return "image/png";
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Writes change nothing: insert gives null, and delete and update report zero rows.
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return 0;
	}
}
