package com.zalverex.run.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import com.zalverex.run.R;
import com.zalverex.run.utils.ImageUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The user's avatar. The picked image is kept as filesDir/UserAvater.png, the file the running,
 * detail and chart screens read.
 */
public class UserBadge extends ImageView {
	private static final String TAG = "UserBadge";
	private static final String AVATAR_FILE_NAME = "UserAvater.png";
	private static final int AVATAR_SIZE = 256;

	public UserBadge(Context context) {
		this(context, null);
	}

	public UserBadge(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public UserBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		refresh();
	}

	private File getAvatarFile() {
		return new File(getContext().getFilesDir(), AVATAR_FILE_NAME);
	}

	/**
	 * Saves the image behind the uri as the avatar and shows it. An image that can't be read
	 * leaves the stored avatar as it was.
	 */
	public void setUserAvatar(Uri uri) {
		Bitmap bitmap = ImageUtils.getBitmap(getContext(), uri, AVATAR_SIZE, AVATAR_SIZE);
		if (bitmap == null) {
			Log.w(TAG, "Can not read avatar " + uri);
			return;
		}
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(getAvatarFile());
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (IOException e) {
			Log.e(TAG, "Can not save avatar", e);
		} finally {
			if (out != null) {
				try {
					out.close();
				} catch (IOException e) {
				}
			}
		}
		refresh();
	}

	public boolean isAvatarSet() {
		return getAvatarFile().exists();
	}

	/** Shows the stored avatar, or the placeholder when none is set. */
	public void refresh() {
		Bitmap avatar = isAvatarSet() ? BitmapFactory.decodeFile(getAvatarFile().getPath()) : null;
		if (avatar != null) {
			setImageBitmap(avatar);
		} else {
			setImageResource(R.drawable.user_badge_default);
		}
	}
}
