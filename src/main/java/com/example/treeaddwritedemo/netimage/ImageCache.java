/*
 * Clears what the shared image loader has cached, then sweeps the app cache directory for leftover
 * files while keeping its folder tree.
 */
package com.example.treeaddwritedemo.netimage;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.utils.StorageUtils;

import java.io.File;

/**
 * The pictures the app has cached: Universal Image Loader's memory and disk caches, which live in
 * the app's cache directory.
 */
public class ImageCache {

	private final Context mContext;

	public ImageCache(Context context) {
		// The application context is kept, so an ImageCache made by a screen does not hold on to
		// that screen.
		mContext = context.getApplicationContext();
	}

	/** Empties the loader's memory and disk caches and deletes the files left in the cache directory. */
	public void clear() {
		ImageLoader.getInstance().clearMemoryCache();
		ImageLoader.getInstance().clearDiskCache();
		deleteFiles(StorageUtils.getCacheDirectory(mContext));
	}

	/** Deletes the files under dir; the directories stay, for the loader writes into them. */
	private void deleteFiles(File dir) {
		File[] files = dir.listFiles();
		// Null for a missing or unreadable folder.
		if (files == null) {
			return;
		}
		for (File file : files) {
			if (file.isDirectory()) {
				deleteFiles(file);
			} else {
				file.delete();
			}
		}
	}
}
