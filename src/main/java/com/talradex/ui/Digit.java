/*
 * Dial-pad key that turns presses into digits in a linked address field and, when enabled, into
 * DTMF tones for the current call. Its key character is the first character of the digitText
 * layout attribute, and one listener object handles touch, click and long press. Touch starts a
 * tone on press and stops it on release, then returns false so the click still runs; the click
 * feeds the key to the shared as-you-type formatter, whose formatted result replaces the field
 * text.
 */
package com.talradex.ui;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatImageButton;

import com.talradex.GanymedeManager;
import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.InCallActivity;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import org.linphone.core.LinphoneCore;
import org.linphone.mediastream.Log;

public class Digit extends AppCompatImageButton implements AddressAware {
	private boolean mPlayDtmf;
	private AddressText mAddress;

	private String mText = "";
	private class DialKeyListener implements View.OnClickListener, View.OnTouchListener, View.OnLongClickListener {
		/**
		 * Evaluated when the listener is built, which happens only after setupClickListener has
		 * found non-empty text; for "0+" the key code is '0'.
		 */
		final char mKeyCode = getText().subSequence(0, 1).charAt(0);
		/**
		 * Set on press so repeated down events don't restart the tone; cleared wherever the tone
		 * is stopped.
		 */
		boolean mIsDtmfStarted;

		private boolean linphoneServiceReady() {
			if (!LinphoneService.isReady()) {
				Log.w("Service is not ready while pressing digit");
				Toast.makeText(getContext(), getContext().getString(R.string.skipable_error_service_not_ready),
						Toast.LENGTH_SHORT).show();
				return false;
			}
			return true;
		}

		@Override
		public void onClick(View v) {
			if (mPlayDtmf) {
				if (!linphoneServiceReady()) return;
				final LinphoneCore lc = LinphoneManager.getLc();
				lc.stopDtmf();
				mIsDtmfStarted = false;
				if (lc.isIncall()) {
					lc.sendDtmf(mKeyCode);
					lc.playDtmf(mKeyCode, 1);
				}
			}
			if (mAddress != null) {
				// The formatter is one shared instance that keeps every digit entered so far and
				// returns the whole formatted number, so the field is overwritten rather than
				// appended to.
				String number = GanymedeManager.getInstance().getAsYouTypeFormatter().inputDigit(mKeyCode);
				mAddress.getEditableText().replace(0, mAddress.length(), number);
			}
		}

		@Override public boolean onLongClick(View v) {
			if (mPlayDtmf) {
				if (!linphoneServiceReady()) return true;
				LinphoneManager.getLc().stopDtmf();
			}
			if (mAddress != null) {
				mAddress.setText(mAddress.getText().toString().trim());
				String number = "";
				// On a field that is blank after trimming, the long press enters '+'; otherwise it
				// enters '0'.
				if (mAddress.getText().toString().trim().length() == 0) {
					number = GanymedeManager.getInstance().getAsYouTypeFormatter().inputDigit('+');
				} else {
					number = GanymedeManager.getInstance().getAsYouTypeFormatter().inputDigit('0');
				}
				mAddress.getEditableText().replace(0, mAddress.length(), number);
			}
			// Returning true consumes the long press, so no click follows to add another '0'.
			return true;
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// No tones while the ringer is silent, but the click still enters the digit.
			if (mPlayDtmf && !WorldPhone.getInstance().isRingerSilent()) {
				if (!linphoneServiceReady()) return true;
				final LinphoneCore lc = LinphoneManager.getLc();
				if (event.getAction() == MotionEvent.ACTION_DOWN && !mIsDtmfStarted) {
					if (InCallActivity.isShowing()) InCallActivity.getInstance().dismissDialpad();
					LinphoneManager.getInstance().playDtmf(getContext().getContentResolver(),
							mKeyCode);
					mIsDtmfStarted = true;
				} else if (event.getAction() == MotionEvent.ACTION_UP
						|| event.getAction() == MotionEvent.ACTION_MOVE
						|| event.getAction() == MotionEvent.ACTION_CANCEL) {
					lc.stopDtmf();
					mIsDtmfStarted = false;
				}
			}
			// Return false if you want to bubble the touch event so that click listener will get
			// notified
			return false;
		}
	}

	public Digit(Context context) {
		super(context);
		setLongClickable(true);
	}

	public Digit (Context context, AttributeSet attrs) {
		super(context, attrs);
		setupClickListener(context, attrs);
		setLongClickable(true);
	}

	public Digit (Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		setupClickListener(context, attrs);
		setLongClickable(true);
	}

	private void setupClickListener(Context context, AttributeSet attrs) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Digit);
		try {
			mText = a.getString(R.styleable.Digit_digitText);
			if (mText != null) mText = mText.trim();
		} finally {
			a.recycle();
		}
		// Without digit text no listeners are attached and the key does nothing; the one-argument
		// constructor never reads attributes and ends up the same way.
		if (mText == null || mText.length() < 1)
			return;

		DialKeyListener l = new DialKeyListener();
		setOnClickListener(l);
		setOnTouchListener(l);
		// Only the "0+" key reacts to a long press.
		if (mText.equals("0+")) {
			setOnLongClickListener(l);
		}
	}

	protected String getText() {
		return mText;
	}

	@Override
	public void setAddressWidget(AddressText editText) {
		mAddress = editText;
	}

	public void setPlayDtmf(boolean value) {
		mPlayDtmf = value;
	}
}
