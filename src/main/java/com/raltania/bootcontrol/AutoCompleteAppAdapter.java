/*
 * Supplies AppItem suggestions to an autocomplete field, with each row showing title, package name
 * and icon. Its filter matches typed text case-insensitively against the titles in a copy of the
 * starting list, then replaces the adapter's contents with the matches. Picking a match puts its
 * title in the field.
 */
package com.raltania.bootcontrol;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class AutoCompleteAppAdapter extends ArrayAdapter<AppItem> {
    /**
     * Unchanging copy of the starting items. Each filter pass searches this copy, because the
     * adapter's own list is cleared and refilled with every result.
     */
    List<AppItem> appListFull;
    private Filter appFilter = new Filter() {
        @Override
        protected FilterResults performFiltering(CharSequence charSequence) {
            FilterResults results = new FilterResults();
            List<AppItem> listFiltered = new ArrayList<>();

            // Null or empty input restores every item. Otherwise the input is lowercased and
            // trimmed, so typing "Ma " matches a title like "Maps".
            if (charSequence == null || charSequence.length() == 0) {
                listFiltered.addAll(appListFull);
            } else {
                String filterPattern = charSequence.toString().toLowerCase().trim();

                for (AppItem item : appListFull) {
                    if (item.getTitle().toLowerCase().contains(filterPattern)) {
                        listFiltered.add(item);
                    }
                }
            }

            results.values = listFiltered;
            results.count = listFiltered.size();
            return results;
        }

        @Override
        protected void publishResults(CharSequence charSequence, FilterResults filterResults) {
            clear();
            addAll((List) filterResults.values);
            notifyDataSetChanged();
        }

        // Makes a chosen suggestion fill the text field with its title rather than the object's
        // toString.
        @Override
        public CharSequence convertResultToString(Object resultValue) {
            return ((AppItem) resultValue).getTitle();
        }
    };

    public AutoCompleteAppAdapter(Context mContext, List<AppItem> appList) {
        // Layout id 0 is passed because getView inflates the row layout itself.
        super(mContext, 0, appList);
        appListFull = new ArrayList<>(appList);
    }

    @Override
    public Filter getFilter() {
        return appFilter;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused, and only a null row is inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(
                    R.layout.custom_spinner_row, parent, false
            );
        }

        TextView tvName = convertView.findViewById(R.id.tvName);
        TextView tvPackageName = convertView.findViewById(R.id.tvPackageName);
        ImageView ivFlag = convertView.findViewById(R.id.ivFlag);

        AppItem item = getItem(position);

        if (item != null) {
            tvName.setText(item.getTitle());
            tvPackageName.setText(item.getPackageName());
            ivFlag.setImageDrawable(item.getImage());
        }

        return convertView;
    }
}
