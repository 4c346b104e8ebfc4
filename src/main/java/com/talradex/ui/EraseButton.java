package com.talradex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

import com.talradex.GanymedeManager;

public class EraseButton extends AppCompatImageView implements AddressAware, View.OnClickListener, View.OnLongClickListener {

    private AddressText address;

    public EraseButton(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
        setOnClickListener(this);
        setOnLongClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Deletes the last character and reformats. For "+1 650-55" the text becomes "+1 650-5",
        // is stripped to "+16505", and after clear() is fed one character at a time; the last
        // inputDigit() result becomes the field text.
        String editable = address.getText().toString().trim();
        if(editable.length() > 0) {
            String str = editable.substring(0, editable.length()-1);
            // If nothing is left after stripping, s stays empty and the field is cleared.
            String s = "";
            str = str.replace(" ", "").replace("-","");
            GanymedeManager.getInstance().getAsYouTypeFormatter().clear();
            for (char c : str.toCharArray()) {
                s = GanymedeManager.getInstance().getAsYouTypeFormatter().inputDigit(c);
            }
            address.getEditableText().replace(0, address.length(), s);
        } else {
            GanymedeManager.getInstance().getAsYouTypeFormatter().clear();
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Long press empties the field and calls clear() as the empty-field path does.
        address.getEditableText().clear();
        GanymedeManager.getInstance().getAsYouTypeFormatter().clear();
        return true;
    }

    @Override
    public void setAddressWidget(AddressText edit) {
        address = edit;
    }
}
