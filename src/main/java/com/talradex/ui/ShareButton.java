/*
 * Image view that sets itself as its own click listener when created from layout attributes.
 */
package com.talradex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class ShareButton extends AppCompatImageView implements View.OnClickListener {
    public ShareButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {

    }
}
