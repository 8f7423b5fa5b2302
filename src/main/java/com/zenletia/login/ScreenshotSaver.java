/*
 * Writes a Bitmap as a PNG named account_ plus the current millis under the app-specific Pictures
 * directory. Returns the file, or null on any failure.
 */
package com.zenletia.login;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import com.zenletia.internal.sdk.base.SdkCore;
import com.zenletia.sdk.base.util.Logger;
import com.zenletia.sdk.base.util.StreamUtils;

import java.io.File;
import java.io.FileOutputStream;

/**
 * Saves a picture of the new account's credentials in the app's pictures folder, so the user keeps
 * them.
 */
public class ScreenshotSaver {
	public Logger logger = new Logger("ScreenshotSaver");
	public final Bitmap bitmap;

	public ScreenshotSaver(Bitmap bitmap) {
		this.bitmap = bitmap;
	}

	public File save() {
		// Needs SdkCore.start for the context. If getExternalFilesDir returns null, the file has
		// no parent, so getParentFile().mkdirs() throws inside the try and save returns null.
		Context context = SdkCore.getInstance().getContext();
		File file = new File(context.getExternalFilesDir(Environment.DIRECTORY_PICTURES),
				"account_" + System.currentTimeMillis() + ".png");
		FileOutputStream out = null;
		try {
			file.getParentFile().mkdirs();
			out = new FileOutputStream(file);
			// PNG is lossless, so the quality value 100 has no effect.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (Exception e) {
			logger.error("save screenshot failed.", e);
			return null;
		} finally {
			StreamUtils.close(out);
			// Recycled in every case, success or failure, so a saver is good for one save and the
			// bitmap can't be drawn afterwards.
			bitmap.recycle();
		}
	}
}
