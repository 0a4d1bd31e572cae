/*
 * Handles one load request at a time on the IntentService worker thread, and answers with a local
 * broadcast that repeats the request's FILENAME and MERGE_AND_DELETE extras, so the receiver can
 * tell which file finished and whether it asked for a merge.
 */
package com.pridetia.germanyradio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONException;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME from app storage and hands the map over through
 * AudioCacheService.putCache before it broadcasts LOADED; a missing file gives FILE_NOT_FOUND.
 */
public class AudioCacheLoader extends IntentService {
	private static final String EXTRA = "com.pridetia.germanyradio.extra.";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String filename = intent.getStringExtra(EXTRA + "FILENAME");
		String result = "LOADED";
		try {
			AudioCacheService.putCache(filename, AudioCacheMap.read(this, filename));
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException | JSONException | IllegalArgumentException e) {
			result = "ERROR";
		}
		Intent reply = new Intent("com.pridetia.germanyradio.AudioCacheLoader.broadcast." + result);
		reply.addCategory(Intent.CATEGORY_DEFAULT);
		reply.putExtra(EXTRA + "FILENAME", filename);
		reply.putExtra(EXTRA + "MERGE_AND_DELETE", intent.getBooleanExtra(EXTRA + "MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
	}
}
