package com.obrorio.android.store;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * One JSON document in the app's files, read at start and written on flush.
 */
public final class FileStore {
	private final File file;
	private final JSONObject data;
	private boolean closed;

	public FileStore(Activity activity) {
		file = new File(activity.getFilesDir(), "obrorio_store.json");
		JSONObject read = new JSONObject();
		try {
			// A missing or unreadable document starts empty, and the next flush replaces it.
			read = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
		} catch (IOException | JSONException e) {
			// no document yet, or a broken one: start empty
		}
		data = read;
	}

	public JSONObject getData() {
		return data;
	}

	public synchronized void flush() {
		if (closed) {
			// After close a flush writes nothing.
			return;
		}
		try {
			// Code that changes getData() has to lock it too, so it isn't written mid-change.
			synchronized (data) {
				// The whole file is replaced with the current document.
				Files.write(file.toPath(), data.toString().getBytes(StandardCharsets.UTF_8));
			}
		} catch (IOException e) {
			throw new IllegalStateException("cannot write " + file, e);
		}
	}

	public synchronized void close() {
		closed = true;
	}
}
