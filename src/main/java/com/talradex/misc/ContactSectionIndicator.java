/*
 * Section indicator for the contacts fast scroller that shows each section's key string as its
 * title.
 */
package com.talradex.misc;

import android.content.Context;
import android.util.AttributeSet;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.title.SectionTitleIndicator;

public class ContactSectionIndicator extends SectionTitleIndicator<String> {

    public ContactSectionIndicator(Context context) {
        super(context);
    }

    public ContactSectionIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ContactSectionIndicator(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setSection(String item) {
        // The section string is shown unchanged; it is not trimmed or shortened.
        setTitleText(item);
    }
}
