/*
 * Shows a spinner row with icon, title and package name for each position, taking them from three
 * parallel lists given to the constructor. The drop-down uses the same row layout.
 */
package com.raltania.bootcontrol;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.util.List;

public class CustomAdapter extends ArrayAdapter {

    /**
     * Parallel lists: index i of each list belongs to the same app, so all three need at least as
     * many entries as spinnerTitles.
     */
    public List<String> spinnerTitles;
    public List<Drawable> spinnerImages;
    public List<String> spinnerPackageName;
    Context mContext;

    public CustomAdapter(Context context , List<String> spinnerTitles, List<Drawable> spinnerImages, List<String> spinnerPackageName) {
        // No items are passed to the base class; getCount and getView read the lists instead.
        super(context, R.layout.custom_spinner_row);
        this.spinnerTitles = spinnerTitles;
        this.spinnerImages = spinnerImages;
        this.spinnerPackageName = spinnerPackageName;
        this.mContext = context;
    }

    @Override
    public int getCount() {
        return spinnerTitles.size();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

        // A new holder is used only for freshly inflated rows. Recycled rows carry theirs in the
        // view tag, so findViewById runs once per row view.
        ViewHolder holder = new ViewHolder();

        if (convertView == null) {
            LayoutInflater mInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = mInflater.inflate(R.layout.custom_spinner_row, parent, false);
            holder.mFlag = convertView.findViewById(R.id.ivFlag);
            holder.mName = convertView.findViewById(R.id.tvName);
            holder.mPackageName = convertView.findViewById(R.id.tvPackageName);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.mFlag.setImageDrawable(spinnerImages.get(position));
        holder.mName.setText(spinnerTitles.get(position));

        holder.mPackageName.setText(spinnerPackageName.get(position));

        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, @NonNull ViewGroup parent) {
        return getView(position, convertView, parent);
    }

    private static class ViewHolder {
        TextView mName;
        ImageView mFlag;
        TextView mPackageName;
    }
}
