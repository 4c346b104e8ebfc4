/*
 * RecyclerView holder for a section row; bind puts the given string into the row's textView,
 * looked up once at construction.
 */
package com.talradex.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.worldphone.R;

public class SectionViewHolder extends RecyclerView.ViewHolder {
    private TextView _label;

    public SectionViewHolder(View view) {
        super(view);
        _label = view.findViewById(R.id.textView);
    }

    public void bind(String label) {
        _label.setText(label);
    }
}
