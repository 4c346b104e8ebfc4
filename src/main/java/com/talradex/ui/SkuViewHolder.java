/*
 * RecyclerView holder showing a Sku's title and passing the bound Sku to a SkuClickHandler on row
 * click. The click listener is set once in the constructor and reads _sku at click time, so after
 * rebinding it reports the new item.
 */
package com.talradex.ui;

import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.talradex.worldphone.R;

import org.solovyev.android.checkout.Sku;

public class SkuViewHolder extends RecyclerView.ViewHolder {
    private Sku _sku;
    private TextView _label;
    private TextView _subtitleLabel;

    public SkuViewHolder(View view, final SkuClickHandler handler) {
        super(view);
        _label = view.findViewById(R.id.textView);
        _subtitleLabel = view.findViewById(R.id.subtitleView);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Clicks before the first bind or with no handler do nothing.
                if (_sku != null && handler != null) {
                    handler.onSkuClick(_sku);
                }
            }
        });
    }

    public void bind(Sku sku) {
        _sku = sku;

        String title = sku.title;
        _label.setText(title);
    }

    public interface SkuClickHandler {
        void onSkuClick(Sku sku);
    }
}
