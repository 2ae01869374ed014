/*
 * Backs a list view with two lists of history entries: ongoing transfers shown first, stored
 * entries after them. getView sends a position below the ongoing list's size to that list, and any
 * other position to the stored list, shifted down by the ongoing count. It resets each recycled
 * row before styling it by load type, progress, seen flag and content availability. The delete
 * methods remove rows through HistoryProvider's content URI as well as from the stored list, and
 * show or hide the activity's empty-list view.
 */
package com.dravitra.android.ui.controller;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dravitra.android.R;
import com.dravitra.android.logic.history.HistoryProvider;
import com.dravitra.android.util.StringHelper;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.Vector;

public class HistoryListAdapter extends BaseAdapter {
	
	private final String LOG_TAG = "HistoryListAdapter";

	private final Activity mContext;
	private final int mRowResID;
	/**
	 * Keys read are "bookmark", "market", "audio", "contact", "text", "image" and "other"; a
	 * missing key yields a null drawable.
	 */
	private final HashMap<String, Drawable> mIconList;
	/**
	 * Held by reference, not copied, so clear and add here also change the Vector the caller
	 * passed in.
	 */
	private Vector<HistoryObject> mStoredHocs;
	private Vector<HistoryObject> mOngoingHistoryObjects;
	private final LayoutInflater mLayoutInflater;

	public HistoryListAdapter(Activity pContext, int pRowResID, Vector<HistoryObject> pList, HashMap<String, Drawable> pIconList) {
		mContext = pContext;
		mRowResID = pRowResID;
		mStoredHocs = pList;
		mOngoingHistoryObjects = new Vector<HistoryObject>();
		mIconList = pIconList;
		mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	public void clearOngoingHocs() {
		mOngoingHistoryObjects.clear();
	}
	
	public void clearStoredHocs() {
		mStoredHocs.clear();
	}
	
	public void setStoredHocs(Vector<HistoryObject> pList) {
		mStoredHocs = pList;
	}
	
	/**
	 * Swaps in the caller's Vector by reference; later adds and removes act on it directly.
	 */
	public void replaceActiveList(Vector<HistoryObject> pList) {
		mOngoingHistoryObjects = pList;
	}
	
	public void addFinishedObject(HistoryObject object) {
		mStoredHocs.add(object);
	}

	public void addActiveObjectAtFirstPosition(HistoryObject pObject) {
		mOngoingHistoryObjects.add(0, pObject);
	}
	
	public void addActiveObjectAtLastPosition(HistoryObject pObject) {
		mOngoingHistoryObjects.add(pObject);
	}
	
	/**
	 * HistoryObject does not override equals, so only the very same instance is removed.
	 */
	public void removeAvticeObject(HistoryObject pObject) {
		mOngoingHistoryObjects.remove(pObject);
	}
	
	/**
	 * Removes every match, not just the first, through the iterator so the Vector is not modified
	 * behind it. An ongoing object with a null UUID throws a NullPointerException here.
	 */
	public void removeActiveObjectByUUID(UUID key) {
		for(Iterator<HistoryObject> i = mOngoingHistoryObjects.iterator(); i.hasNext(); ) {
			HistoryObject o = i.next();
			if(o.getUUID().toString().equals(key.toString()))
				i.remove();
		}
	}
	
	public Vector<HistoryObject> getOngoingHistoryObjects() {
		return mOngoingHistoryObjects;
	}
	
	public Vector<HistoryObject> getFinishedObjects() {
		return mStoredHocs;
	}
	
	/**
	 * Searches only the stored list and returns the first entry whose UUID equals the key, or
	 * null.
	 */
	public HistoryObject getFinishedObjectByUUID(UUID key) {
		for(Iterator<HistoryObject> iterator = mStoredHocs.iterator(); iterator.hasNext(); ) {
			HistoryObject object = iterator.next();
			if(object.getUUID().equals(key))
				return object;	
		}
		return null;
	}

	@Override
	public int getCount() {
		// Counts both lists, but getItem indexes only the stored list. With 2 ongoing and 3
		// stored, the count is 5, and position 3 maps to getItem(1), as getView computes.
		return mStoredHocs.size() + mOngoingHistoryObjects.size();
	}

	@Override
	public Object getItem(int position) {
		return mStoredHocs.get(position);
	}
	
	public Object getActiveItem(int position) {
		return mOngoingHistoryObjects.get(position);
	}

	@Override
	public long getItemId(int position) {
		// Every row reports id 0.
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Refreshed on each row bind, so the empty view tracks the current count.
		mContext.findViewById(R.id.dh_list_empty).setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		HistoryViewHolder holder;
		HistoryObject item;
		// A recycled view without a tag is inflated again, so the holder cast below always gets a
		// holder.
		if (convertView == null || convertView.getTag() == null) {
			convertView = mLayoutInflater.inflate(mRowResID, null);
			holder = new HistoryViewHolder();
			
			// the main linear layout
			holder.objectLinearLayout = (LinearLayout) convertView.findViewById(R.id.dhistory_row);
			holder.objectIcon = (ImageView) convertView.findViewById(R.id.dh_item_image);
			holder.objectName = (TextView) convertView.findViewById(R.id.dh_item_name);
			holder.objectDate = (TextView) convertView.findViewById(R.id.dh_item_date); 
			holder.absolutProgress = (ProgressBar) convertView.findViewById(R.id.dh_item_progressbar);
			holder.relativeProgress = (ProgressBar) convertView.findViewById(R.id.dh_item_progressbar_relative);
			holder.objectLoadIcon = (ImageView) convertView.findViewById(R.id.dh_item_loadstate);
			convertView.setTag(holder);

		} else {
			holder = (HistoryViewHolder) convertView.getTag();
		}
	
		// reset row
		holder.objectIcon.setVisibility(View.VISIBLE);
		holder.objectName.setVisibility(View.VISIBLE);
		// Every field is reset because a recycled row may keep hidden views or colours from
		// another entry, and the branches below only hide or recolour.
		holder.objectName.setTextColor(Color.parseColor("#878787"));
		holder.objectName.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.NORMAL));
		holder.objectDate.setVisibility(View.VISIBLE);
		holder.objectDate.setTextColor(Color.parseColor("#878787"));
		holder.absolutProgress.setVisibility(View.VISIBLE);
		holder.relativeProgress.setVisibility(View.VISIBLE);
		holder.objectLoadIcon.setVisibility(View.VISIBLE);

		// set the actual item - active items always come first
		if (mOngoingHistoryObjects.size() > position) {
			// set item
			item = (HistoryObject) getActiveItem(position);
			// as for now we dont need the date while an item is active
			holder.objectDate.setVisibility(View.GONE);
			// The first else pairs with isDownloading and the second with the load-type check. A
			// download in progress hides the relative bar and fills the absolute one with the
			// progress truncated to int. A download not in progress hides that bar and the icon.
			// Uploads hide the date and the relative bar.
			if (item.getLoadType() == HistoryObject.DOWNLOAD_TYPE)
				if (item.isDownloading()) {
					holder.relativeProgress.setVisibility(View.GONE);
					holder.absolutProgress.setProgress((int) item.getProgress());
				}
				else {
					holder.absolutProgress.setVisibility(View.GONE);
					holder.objectIcon.setVisibility(View.INVISIBLE);
				}
					
			else {
				// uploads show no relative progress bar
				holder.objectDate.setVisibility(View.GONE);
				holder.relativeProgress.setVisibility(View.GONE);
			}
		}
		else {
			// Stored entries are indexed after the ongoing ones, e.g. position 4 with 2 ongoing
			// reads stored index 2.
			item = (HistoryObject) getItem(position - mOngoingHistoryObjects.size());
			if (!item.hasSeen())
				holder.objectName.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
			// handle the case, we have only the "empty list"-hocs stored
			if (mStoredHocs.size() == 1 && item.getMimeType().compareTo("") == 0) {
				holder.objectDate.setVisibility(View.GONE);
				holder.objectIcon.setVisibility(View.GONE);
			}
			holder.absolutProgress.setVisibility(View.GONE);
			holder.relativeProgress.setVisibility(View.GONE);
			// Entries whose content is gone are drawn in the lighter grey instead of the default
			// one.
			if (!item.isContentAvailable(mContext)) {
				holder.objectName.setTextColor(Color.parseColor("#A6A6A6"));
				holder.objectDate.setTextColor(Color.parseColor("#A6A6A6"));
			}
		}
		// set load symbol
		if (item.getLoadType() == HistoryObject.DOWNLOAD_TYPE)
			holder.objectLoadIcon.setImageResource(R.drawable.history_icon_download);
		else
			holder.objectLoadIcon.setImageResource(R.drawable.history_icon_upload);
		// set icon by helper
		holder.objectIcon.setImageDrawable(chooseDrawableByItem(item));
		// set the object name accordingly
		if (item.getName() == null)
			holder.objectName.setText("unknown");
		else
			holder.objectName.setText(StringHelper.trimWithDots(item.getName(), 21));
		// set the date string
		holder.objectDate.setText(item.getDate() + "  ");

		return convertView;
	}
	
	private Drawable chooseDrawableByItem(HistoryObject item) {
		Drawable result = null;
		String mime = item.getMimeType();
		
		if (mime.matches("text/bookmark")) {
			result = mIconList.get("bookmark");
			return result;
		}
		
		if (mime.matches("text/uri-list")) {
			if (item.getName().startsWith("market://")) {
				result = mIconList.get("market");
				return result;
			}
			result = mIconList.get("bookmark");
			return result;
		}		
		
		if (mime.matches("audio/mpeg") || mime.matches("application/ogg"))
			result = mIconList.get("audio");
		else if (mime.matches("text/x-vcard"))
			result = mIconList.get("contact");
		else if (mime.matches("text/plain"))
			result = mIconList.get("text");
		else if (mime.matches("image/.*"))
			result = mIconList.get("image");
		else 
			result = mIconList.get("other");

		return result;
	}
	
	/**
	 * Passing a null selection deletes every row under the provider URI, not just the rows shown.
	 */
	public void deleteList() {
		// delete all stored history entries
		mContext.getContentResolver().delete(HistoryProvider.CONTENT_URI, null, null);
		mStoredHocs.clear();
		mContext.findViewById(R.id.dh_list_empty).setVisibility(getCount() == 0 ? View.VISIBLE : View.GONE);
		
		notifyDataSetChanged();
	}

	public void deleteGoneItems() {
		
		int count = getCount();
		String contentURI = HistoryProvider.CONTENT_URI.toString();
		Uri uri;
		
		// Starts at the stored list's last index (count minus ongoing size minus 1; 5 − 2 − 1 = 2
		// for 3 stored). Going backwards keeps the indices not yet visited valid after remove.
		// Each row is deleted from the provider by "<content URI>/<primary key>".
		for (int i = count - mOngoingHistoryObjects.size() - 1; i >= 0; i-- ) {
			if(!mStoredHocs.get(i).isContentAvailable(mContext)) {
				uri = Uri.parse(contentURI + "/" + Integer.toString(mStoredHocs.get(i).getID()));
				mContext.getContentResolver().delete(uri, null, null);
				mStoredHocs.remove(i);
			}
		}
		
		// When nothing remains, deleteList also clears the provider table and notifies; otherwise
		// only a refresh is needed.
		if (mStoredHocs.size() == 0)
			deleteList();
		else
			notifyDataSetChanged();
	}
	
	/**
	 * Caches a row's child views in the row's tag so getView avoids repeated findViewById calls.
	 */
	static class HistoryViewHolder {
		LinearLayout objectLinearLayout;
		ImageView objectIcon;
		TextView objectName;
		TextView objectDate;
		ProgressBar absolutProgress;
		ProgressBar relativeProgress;
		ImageView objectLoadIcon;
	}
}
