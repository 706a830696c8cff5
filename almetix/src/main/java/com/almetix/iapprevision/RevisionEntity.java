package com.almetix.iapprevision;

import android.graphics.Bitmap;

/**
 * One signer of a field and the image that the signer left there.
 */
public class RevisionEntity {
	private final String userName;
	private final Bitmap bitmap;

	public RevisionEntity(String userName, Bitmap bitmap) {
		this.userName = userName;
		this.bitmap = bitmap;
	}

	public String getUserName() {
		return userName;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
