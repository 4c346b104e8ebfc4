/*
 * A layout that finds every Digit among its descendants, at any depth, and configures each one.
 * DTMF is switched on once after inflation. setAddressWidget repeats the search on every call, so
 * it reaches whatever keys the layout holds at that moment.
 */
package com.talradex.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * The dial-pad: hands the address field to every key in it and has its keys send DTMF while a
 * call runs.
 */
public class Numpad extends LinearLayout implements AddressAware {

	public Numpad(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		for (Digit digit : findDigits(this, new ArrayList<>())) {
			digit.setPlayDtmf(true);
		}
	}

	@Override
	public void setAddressWidget(AddressText addressText) {
		for (Digit digit : findDigits(this, new ArrayList<>())) {
			digit.setAddressWidget(addressText);
		}
	}

	/**
	 * A depth-first walk that appends to the list passed in and returns that same list, so keys
	 * nested inside rows are found; a Digit's own children are not searched.
	 */
	private static List<Digit> findDigits(ViewGroup group, List<Digit> digits) {
		for (int i = 0; i < group.getChildCount(); i++) {
			View child = group.getChildAt(i);
			if (child instanceof Digit) digits.add((Digit) child);
			else if (child instanceof ViewGroup) findDigits((ViewGroup) child, digits);
		}
		return digits;
	}
}
