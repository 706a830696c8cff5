package com.almetix.iapprevision_iwebrevision;

import android.graphics.Bitmap;

import com.almetix.iapprevision.RevisionEntity;
import com.almetix.iapprevision.iAppRevisionUtil;

import java.util.List;
import java.util.Properties;

/**
 * A signed field of a record: its signers ("A,B,"), each signer's image, whether the current user
 * is not among them yet, and the revision's properties that a later signer is merged into.
 */
public class FieldEntity {
	private final String userList;
	private final boolean isNewUser;
	private final List<RevisionEntity> revisionList;
	private final Properties properties;

	public FieldEntity(String fieldName, String userList, boolean isNewUser,
			List<RevisionEntity> revisionList, Properties properties) {
		this.userList = userList;
		this.isNewUser = isNewUser;
		this.revisionList = revisionList;
		this.properties = properties;
	}

	public String getUserList() {
		return userList;
	}

	public boolean isNewUser() {
		return isNewUser;
	}

	public List<RevisionEntity> getRevisionList() {
		return revisionList;
	}

	public Properties getProperties() {
		return properties;
	}

	/** The field's current image: its signers' images spliced in order, or null. */
	public Bitmap getFieldBitmap() {
		Bitmap fieldBitmap = null;
		if (revisionList != null) {
			for (RevisionEntity revision : revisionList) {
				if (revision.getBitmap() != null) {
					fieldBitmap = fieldBitmap == null ? revision.getBitmap()
							: iAppRevisionUtil.spliceBitmap(fieldBitmap, revision.getBitmap(), true);
				}
			}
		}
		return fieldBitmap;
	}

	/** Whether some signer left an image, without splicing them. */
	public boolean hasFieldBitmap() {
		if (revisionList != null) {
			for (RevisionEntity revision : revisionList) {
				if (revision.getBitmap() != null) {
					return true;
				}
			}
		}
		return false;
	}
}
