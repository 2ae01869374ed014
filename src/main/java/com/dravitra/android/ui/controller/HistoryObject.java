/*
 * Holds one history entry: the MIME type, name and URI of what was moved, its date, direction and
 * UUID, and whether the user has seen it. It also holds transfer state that is kept only in
 * memory: a downloading flag and a progress value. toContentValue maps the persisted fields to
 * provider columns. setAsSeen updates the flag in memory and in the provider row matched by UUID.
 * isContentAvailable checks whether the referenced content still exists.
 */
package com.dravitra.android.ui.controller;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.dravitra.android.logic.history.HistoryHelper;
import com.dravitra.android.logic.history.HistoryProvider;

import java.io.File;
import java.util.UUID;

public class HistoryObject {
	
	private static final String LOG_TAG = "HistoryObject";
	
	/**
	 * Written to the itemLoadType column and compared by the adapter to choose icons and progress
	 * bars.
	 */
	public static final int UPLOAD_TYPE = 1;
	public static final int DOWNLOAD_TYPE = 2;
	
	/**
	 * Set only by the row constructor or setID; the adapter uses it to build a row URI for
	 * deletion.
	 */
	private int mPrimaryKey;
	private String mMimeType;
	private String mName;
	private String mDate;
	private String mURI;
	private int mLoadType;
	private UUID mUUID;
	private boolean mHasSeen;
	
	/**
	 * The flags and progress are not written by toContentValue, so they exist only in memory.
	 */
	private boolean mIsDownloading;
	private boolean mIsUploading;
	private double mProgress;

	/**
	 * Leaves name, date, URI and UUID null; toContentValue would then throw on mUUID.toString().
	 */
	public HistoryObject() {
		mMimeType = "";
		mHasSeen = true;
	}

	public HistoryObject(int pLoadType, UUID pUUID) {
		mMimeType = "";
		mName = "";
		mDate = HistoryHelper.getActualDate();
		mURI = "";
		mLoadType = pLoadType;
		mUUID = pUUID;
		mHasSeen = true;
		mIsDownloading = false;
		mIsUploading = false;
		mProgress = 0.0;
	}
	
	public HistoryObject(int pLoadType, String pMimeType, String pName, String pURI, UUID uuid) {
		mMimeType = pMimeType;
		mName = pName;
		mDate = HistoryHelper.getActualDate();
		mURI = pURI;
		mLoadType = pLoadType;
		mUUID = uuid;
		mIsDownloading = false;
		mIsUploading = false;
		mProgress = 0.0;
		mHasSeen = true;
	}

	/**
	 * No load type is set here, so mLoadType stays 0, which is neither UPLOAD_TYPE nor
	 * DOWNLOAD_TYPE; a random UUID is generated.
	 */
	public HistoryObject(String pMimeType, String pName, String pUri) {
		mMimeType = pMimeType;
		mName = pName;
		mDate = HistoryHelper.getActualDate();
		mURI = pUri;
		mUUID = UUID.randomUUID();
		mIsDownloading = false;
		mIsUploading = false;
		mProgress = 0.0;
		mHasSeen = true;
	}

	/**
	 * Rebuilds an entry from a stored row, keeping its primary key, stored date and seen flag.
	 */
	public HistoryObject(int pID, String pMimeType, String pName, String pDate, String pURI, int pLoadType, UUID uuid, boolean seen) {
		mPrimaryKey = pID;
		mMimeType = pMimeType;
		mName = pName;
		mDate = pDate;
		mURI = pURI;
		mLoadType = pLoadType;
		mHasSeen = seen;
		mUUID = uuid;
		mIsDownloading = false;
		mIsUploading = false;
		mProgress = 0.0;
	}

	/**
	 * The primary key is not included, and the seen flag is stored as 1 or 0.
	 */
	public ContentValues toContentValue() {
		ContentValues value = new ContentValues();
		value.put("itemMimeType", mMimeType);
		value.put("itemTitle", mName);
		value.put("itemDate", mDate);
		value.put("itemURI", mURI);
		value.put("itemLoadType", mLoadType);
		value.put("itemUUID", mUUID.toString());
		if (!mHasSeen)
			value.put("itemHasSeen", 0);
		else
			value.put("itemHasSeen", 1);
		return value;
	}
	
	public boolean isContentAvailable(Context pContext) {
		boolean result = false;
		
		if (getMimeType().equals("text/bookmark")) 
			result = true;		
		else if (getMimeType().equals("text/uri-list"))
			result = true;		
		else if (getMimeType().equals("text/plain"))
			result = true;
		else if (!getUri().startsWith("content://")) {
			File file = new File(Uri.parse(getUri()).getPath());
			result = file.exists();
		} 
		else {
			Cursor cursor = pContext.getContentResolver().query(Uri.parse(getUri()), null,
					null, null, null);
			if (cursor == null)
				result = false;
			else {
				if (cursor.moveToFirst()) {
					result = true;
				} else {
					result = false;
				}
				cursor.close();
			}
		}
		return result;
	}
	
	public void setAsSeen(Context pContext) {
		mHasSeen = true;
		// The UUID is concatenated in double quotes into the selection, and no selection arguments
		// are passed.
		String select = "itemUUID =  \"" + getUUID() + "\"";
		ContentValues value = new ContentValues();
		value.put("itemHasSeen", 1);
		pContext.getContentResolver().update(HistoryProvider.CONTENT_URI, value, select, null);
	}
	
	public boolean isDownloading() {
		return mIsDownloading;
	}
	
	public boolean hasSeen() {
		return mHasSeen;
	}
	
	public void setIsDownloading(boolean pValue) {
		mIsDownloading = pValue;
	}

	public void setID(int pID) {
		mPrimaryKey = pID;
	}

	public int getID() {
		return mPrimaryKey;
	}

	public void setMimeType(String pMimeType) {
		mMimeType = pMimeType;
	}

	public String getMimeType() {
		return mMimeType;
	}

	public void setName(String pName) {
		mName = pName;
	}

	public String getName() {
		return mName;
	}

	public void setDate(String pDate) {
		mDate = pDate;
	}

	public String getDate() {
		return mDate;
	}

	public String getUri() {
		return mURI;
	}

	public void setUri(String pUri) {
		mURI = pUri;
	}
	
	public double getProgress() {
		return mProgress;
	}

	public void setProgress(double pProgress) {
		mProgress = pProgress;
	}
	
	public void setUUID(UUID pUUID) {
		mUUID = pUUID;
	}
	
	public UUID getUUID() {
		return mUUID;
	}

	public void setLoad(int pLoadType) {
		mLoadType = pLoadType;
	}

	public int getLoadType() {
		return mLoadType;
	}
}
