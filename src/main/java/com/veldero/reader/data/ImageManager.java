package com.veldero.reader.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import com.veldero.ah2.R;
import com.veldero.reader.model.NamedValue;
import com.veldero.reader.net.ReaderHelper;

import java.io.File;
import java.util.HashMap;

/**
 * Loads book covers from the download dir, where the shelf adapter stores them as
 * &lt;name&gt;.png, and keeps the decoded bitmaps in memory by name.
 */
public final class ImageManager {
	private static ImageManager instance;
	private Context context;
	private HashMap<String, Bitmap> cache = new HashMap<String, Bitmap>();

	public ImageManager(Context context) {
		this.context = context;
		instance = this;
	}

	public static ImageManager getInstance(Context context) {
		if (instance == null) {
			new ImageManager(context);
		}
		return instance;
	}

	/**
	 * Shows the cover file named by name.value; while it is not on disk the default cover shows
	 * and nothing is cached, so a cover downloaded later appears on the next call.
	 */
	public final void loadImage(ImageView view, NamedValue name) {
		Bitmap bmp = cache.get(name.value);
		if (bmp == null) {
			try {
				File file = new File(ReaderHelper.getDownloadDir(), name.value);
				if (file.exists()) {
					bmp = BitmapFactory.decodeFile(file.getPath());
				}
			} catch (Exception e) {
				e.getMessage();
			}
			if (bmp != null) {
				cache.put(name.value, bmp);
			} else {
				bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.book_corver);
			}
		}
		view.setImageBitmap(bmp);
	}
}
