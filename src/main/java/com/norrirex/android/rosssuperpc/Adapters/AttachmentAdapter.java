/*
 * Adapts a list of Uri attachments for a list widget, showing each entry's file name beside a
 * remove button. The button deletes the entry from the same list the caller passed in, then
 * refreshes the view.
 */
package com.norrirex.android.rosssuperpc.Adapters;

import android.content.Context;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrirex.android.rosssuperpc.R;

import java.util.ArrayList;

public class AttachmentAdapter extends BaseAdapter {
    Context context;
    LayoutInflater inflater;
    ArrayList<Uri> names;

    public AttachmentAdapter(Context applicationContext, ArrayList<Uri> names) {
        this.context = applicationContext;
        this.names = names;
        this.inflater = (LayoutInflater) applicationContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public int getCount() {
        return this.names.size();
    }

    public Object getItem(int i) {
        return null;
    }

    public long getItemId(int i) {
        return 0;
    }

    public View getView(final int position, View view, ViewGroup parent) {
        // A fresh row is inflated on every call; the recycled view argument is not reused.
        View row = this.inflater.inflate(R.layout.attachment_cell, null);
        TextView tvName = (TextView) row.findViewById(R.id.attachment_name);
        ImageView remove = (ImageView) row.findViewById(R.id.attachment_cross);
        String fileName = this.names.get(position).getPath();
        // Keeps only the text after the last slash, so a path ending /docs/report.pdf shows
        // report.pdf.
        tvName.setText(fileName.substring(fileName.lastIndexOf("/") + 1).trim());

        remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes by index from the caller's own list, so the caller sees the removal. The
                // refresh then rebinds the rows, so each captured position matches the shifted
                // list again.
                names.remove(position);
                AttachmentAdapter.this.notifyDataSetChanged();
            }
        });
        return row;
    }
}
