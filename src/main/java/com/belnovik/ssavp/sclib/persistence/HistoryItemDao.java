/*
 * Stores a list of history items in one app-private file using Java serialization, and reads it
 * back. The file holds an int count followed by that many serialized objects, so the writer and
 * the reader must keep this layout in step. Failures are logged and never thrown.
 */
package com.belnovik.ssavp.sclib.persistence;

import android.content.Context;

import com.belnovik.ssavp.sclib.data.AbstractHistoryItem;
import com.belnovik.ssavp.sclib.log.LogUtils;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.LinkedList;
import java.util.List;

/**
 * Persists HistoryItems to local storage.
 */
public class HistoryItemDao {

	public static final String TAG = HistoryItemDao.class.getSimpleName();

	private Context context;
	private String fileName;

	public HistoryItemDao(Context context, String fileName) {
		this.context = context;
		this.fileName = fileName;
	}

	/**
	 * Returns an empty list when the file does not exist yet. On an error partway through, it
	 * returns the items read so far, and objects of another type are skipped.
	 */
	public LinkedList<AbstractHistoryItem> readHistoryProducts() {
		LinkedList<AbstractHistoryItem> items = new LinkedList<>();

		FileInputStream fis = null;
		try {
			fis = context.openFileInput(fileName);
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "history file can't be opened");
			return items;
		}

		ObjectInputStream ois = null;
		try {
			ois = new ObjectInputStream(fis);
			int size = ois.readInt();
			for (int i = 0; i < size; i++) {
				Object desirializedItem = ois.readObject();
				if (desirializedItem instanceof AbstractHistoryItem)
				items.add((AbstractHistoryItem) desirializedItem);
			}
		} catch (Exception e) {
			LogUtils.e(TAG, "history entry can't be read from file");
		} finally {
			// Closing the object stream also closes the file stream beneath it, so the file stream
			// is closed directly only when the object stream could not be built.
			if (ois != null) {
				try {
					ois.close();
				} catch (IOException e) {
					/* noop */}
			} else {
				try {
					fis.close();
				} catch (IOException e) {
					/* noop */}
			}
			LogUtils.d(TAG, items.size() + " history entries read from file");
		}
		return items;
	}

	public void writeHistoryProducts(List<AbstractHistoryItem> items) {
		FileOutputStream fos = null;
		try {
			// MODE_PRIVATE replaces any earlier contents, so each call rewrites the whole list
			// rather than appending to it.
			fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
		} catch (FileNotFoundException e) {
			LogUtils.e(TAG, "history file can't be opened");
			return;
		}

		ObjectOutputStream oos = null;
		try {
			oos = new ObjectOutputStream(fos);
			oos.writeInt(items.size());
			for (AbstractHistoryItem item : items) {
				oos.writeObject(item);
			}
		} catch (IOException e) {
			LogUtils.e(TAG, "history entry can't be write on file");
		} finally {
			if (oos != null) {
				try {
					oos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			} else {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			// This message is logged even when writing failed partway.
			LogUtils.d(TAG, items.size() + " history entries written on file");
		}
	}

}
