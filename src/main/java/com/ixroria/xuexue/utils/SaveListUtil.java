/*
 * Stores a list of integers as Base64 text of its Java serialized form, and reads it back.
 */
package com.ixroria.xuexue.utils;

import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Turns a list of interest positions into a string that the preferences can hold, and back.
 */
public class SaveListUtil {

	public static String SceneList2String(List<Integer> list) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		// Copying into an ArrayList gives a Serializable object, whatever List type the caller
		// passed.
		out.writeObject(new ArrayList<Integer>(list));
		out.close();
		return Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT);
	}

	@SuppressWarnings("unchecked")
	public static List<Integer> String2SceneList(String s) throws IOException, ClassNotFoundException {
		// Text that isn't Base64 of a serialized object makes this throw.
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(Base64.decode(s, Base64.DEFAULT)));
		List<Integer> list = (List<Integer>) in.readObject();
		in.close();
		return list;
	}
}
