/*
 * Binds a list of ApplicationObject entries to rows of a given layout, showing each app's icon,
 * name and package name. A view holder stored in each row's tag lets recycled rows skip the
 * findViewById lookups, which run only when a row is first inflated.
 */
package com.dravitra.android.ui.controller;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dravitra.android.R;

import java.util.List;

public class ApplicationAdapter extends BaseAdapter {

    private int mLayoutResID;
    private List<ApplicationObject> mApps;
    private Context mContext;
    private LayoutInflater mLayoutInflater;

    public ApplicationAdapter(Context context, int layoutResourceID, List<ApplicationObject> data) {
        mContext = context;
        mLayoutResID = layoutResourceID;
        mApps = data;
        mLayoutInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        return mApps.size();
    }

    @Override
    public Object getItem(int position) {
        return mApps.get(position);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View row = convertView;
        ApplicationViewHolder holder = null;
        // A recycled row without a holder tag is inflated anew. The layout passed to the
        // constructor must contain views with these three ids, or the lookups return null and
        // binding fails.
        if(row == null || row.getTag() == null) {
            row = mLayoutInflater.inflate(mLayoutResID, null);
            holder = new ApplicationViewHolder();
            holder.objectIcon = (ImageView)row.findViewById(R.id.bookmark_icon);
            holder.objectName = (TextView)row.findViewById(R.id.bookmark_title);
            holder.objectPackageName = (TextView)row.findViewById(R.id.bookmark_url);
            row.setTag(holder);
        } else {
            holder = (ApplicationViewHolder) row.getTag();
        }
        holder.objectName.setText(mApps.get(position).getName());
        holder.objectPackageName.setText(mApps.get(position).getPackageName());
        holder.objectIcon.setImageDrawable(mApps.get(position).getIcon());

        return row;
    }

    /**
     * Keeps the three row views so a recycled row can be rebound without searching its hierarchy.
     */
    static class ApplicationViewHolder {
        ImageView objectIcon;
        TextView objectName;
        TextView objectPackageName;
    }
}
