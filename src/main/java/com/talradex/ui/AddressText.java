/*
 * A multi-line text view that shows a dialed number, shrinks its font to fit, and keeps optional
 * linked views for contact name, connection status and call cost in step with each edit. An edit
 * first runs onTextChanged, which clears the name and picture, refits the font, removes "+0" and
 * looks up the tariff. Then afterTextChanged looks up the contact name, shows or hides views,
 * applies an immediate status, and may start a background status query. Only the latest background
 * query can recolour the views through setStatus. The linked views and dialer fragment are
 * attached by setters and are null-checked before each use.
 */
package com.talradex.ui;

import android.content.Context;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

import com.talradex.GanymedeManager;
import com.talradex.Tariff;
import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.helpers.ContactLookup;
import com.talradex.worldphone.R;

import account.DialerFragment;

import java.util.Calendar;

public class AddressText extends AppCompatTextView implements TextWatcher
{
	/**
	 * Set by setContactAddress or setDisplayedName, and reset to "" on every text change.
	 */
	private String displayedName;
	private Uri pictureUri;
	private DialerFragment dialer;
	private TextView mContactNameDisplay, mWorldPhoneStatusDisplay, mCallDestinationDisplay;
	/**
	 * Tariff for the current text, recomputed in onTextChanged; null leaves the cost line blank.
	 */
	private Tariff destination = null;
	
	public AddressText(Context context, AttributeSet attrs)
	{
		super(context, attrs); // Must be first line
		// Field initializers run before this body, so mTestPaint already exists here.
		mTestPaint.set(getPaint());
		setSingleLine(false);
		setHorizontallyScrolling(false);
		// The view watches its own text, so every edit drives the two callbacks below.
		addTextChangedListener(this);
	}

	/**
	 * Scratch paint for measuring, so trial sizes never touch the paint that draws the text.
	 */
	private Paint mTestPaint = new Paint();
	 
	/**
	 * Returns the view's own hint when set, otherwise the addressHint string resource.
	 */
	private String getHintText() 
	{
		final String hint = getContext().getString(R.string.addressHint);
		if (getHint()!=null) 
		{
			return getHint().toString();
		}
		else
			return hint;	
	}
	 
	/**
	 * Returns a pixel size that fits on one line within the padded width and height. For example,
	 * with availableHeight 100 the search starts between 2 and 45, tries 23.5, and keeps halving
	 * until the gap is 0.5 or less. It returns 2 if nothing larger fits, or if 45% of the height
	 * is 2.5 or less, because then the loop never runs.
	 */
	private float getOptimizedTextSize(final String displayText, 
						  final int textViewWidth, 
						  final int textViewHeight) 
	{
		int availableWidth = textViewWidth - this.getPaddingLeft() - this.getPaddingRight();
		int availableHeight = textViewHeight - this.getPaddingTop() - this.getPaddingBottom();
		float trySize = (float) ((double) availableHeight * 0.45); // Start by testing using 45% of the height
		float previousGoodSize = 2; // The standard threshold from which we will start from
		float incrementalGap = 0.5f;
		mTestPaint.set(this.getPaint());
		// Binary search for the largest size that fits both width and height
		while ((trySize - previousGoodSize) > incrementalGap) 
		{
			final float currentSize = (trySize + previousGoodSize) / 2;
			mTestPaint.setTextSize(currentSize);
			final boolean widthLimitReached = (mTestPaint.measureText(displayText) >= availableWidth);
			// The height test compares the text size with the height, so only a single line is
			// assumed.
			final boolean heightLimitReached = currentSize >= availableHeight;
			if (widthLimitReached || heightLimitReached) 
			{
				trySize = currentSize;
			} 
			else 
			{
				previousGoodSize = currentSize;
			}
		}
		return previousGoodSize;
	}
	 
	private void refitText(final int textViewWidth, final int textViewHeight) 
	{
		// A width of zero or less means the view has not been laid out yet, so the font size is
		// left alone.
		if (textViewWidth <= 0) 
		{
			return;
		}
		
		final float optimalHintSize = getOptimizedTextSize(getHintText(), textViewWidth, textViewHeight);
		final float optimalTextSize = getOptimizedTextSize(getText().toString(), textViewWidth, textViewHeight);
		// Uses the smaller of the two fits, so the font never grows past what the hint allows. For
		// example, if the text fits at 30 and the hint at 24, the size is 24.
		final float optimalSize = (optimalTextSize < optimalHintSize) ? optimalTextSize : optimalHintSize;
		setTextSize(TypedValue.COMPLEX_UNIT_PX, optimalSize);
	}
	 
	@Override
	protected void onSizeChanged(final int w, final int h, final int oldw, final int oldh) {
		// Only a width change causes a refit; a change in height alone keeps the current size.
		if (w != oldw) 
		{
			refitText(getWidth(), getHeight());
		}
	}
	 
	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) 
	{
		// Must run first so that getMeasuredHeight below returns this pass's height.
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		final int parentWidth = MeasureSpec.getSize(widthMeasureSpec);
		final int parentHeight = this.getMeasuredHeight();
		refitText(parentWidth, parentHeight);
		// Takes the width offered by the parent whatever the spec mode, with the height the
		// superclass measured.
		setMeasuredDimension(parentWidth, parentHeight);
	}
	 
	public void beforeTextChanged(CharSequence s, int start, int count, int after)
	{
	}

	/**
	 * Runs after onTextChanged, so destination already matches this text.
	 */
	public void afterTextChanged(Editable s)
	{
		final String address = s.toString();
		final boolean addressEmpty = address==null || address.length()==0;
		if (mContactNameDisplay!=null)
		{
			if (!addressEmpty)
			{
				mContactNameDisplay.setText(ContactLookup.lookupContactName(this.getContext(), s.toString()));
			}
			
			// An empty address hides the name view and, below, this view itself; the old name text
			// stays but is not shown.
			mContactNameDisplay.setVisibility(
					(addressEmpty)?
							View.INVISIBLE:
							View.VISIBLE);
		}
		
		this.setVisibility(
				(addressEmpty)?
						View.INVISIBLE:
						View.VISIBLE);

		if (mCallDestinationDisplay!=null)
		{
			mCallDestinationDisplay.setText(
					(destination!=null)?
							destination.getCostDisplay():
								"");
			// Shown here, but the setStatus call below hides it again when the status is Online.
			mCallDestinationDisplay.setVisibility(View.VISIBLE);
		}
		
		
		// Gives immediate feedback before any background check finishes.
		setStatus(WorldPhone.getInstance().getStatusManager().queryStatus(address, false));
		
		// Flags and cancels the previous edit's query, so its late result cannot overwrite the
		// status for this text.
		if (_worldStatusUpdater!=null)
		{
			_worldStatusUpdater.preventUpdate();
			_worldStatusUpdater.cancel(true);
			_worldStatusUpdater = null;
		}
		
		// Needs at least 8 characters after trimming; "+4412" is too short, so no background query
		// starts.
		if (!(address.trim().isEmpty()) && address.trim().length()>=8)
		{
			String lastNum = WorldPhone.getInstance().getStatusManager().normalizeNumber(address.trim());
			// The normalized number is only checked for possibility here; the task itself receives
			// the raw address.
			if (GanymedeManager.getInstance().phoneUtil.isPossibleNumber(lastNum, WorldPhone.getInstance().getStatusManager().getCountryCode()))
			{
				_worldStatusUpdater = new AsyncWorldPhoneStatusUpdater();
				// From Honeycomb on, the thread pool lets queries run in parallel instead of one
				// after another.
				if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) 
				{
					_worldStatusUpdater.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, address);
				}
				else
				{
					_worldStatusUpdater.execute(address);
				}
			}
		}
	}
	

	/**
	 * Colours this view, the name and the status label by status. It hides the cost line when
	 * Online and shows it otherwise.
	 */
	private void setStatus(Consts.ConnectionStatus status) 
	{
		if (mWorldPhoneStatusDisplay!=null)
		{
			mWorldPhoneStatusDisplay.setText(WorldPhone.getInstance().getStatusManager().getStatusLabel(status));
			mWorldPhoneStatusDisplay.setTextColor(WorldPhone.getInstance().getStatusManager().getStatusColor(status));
		}
		
		this.setTextColor(WorldPhone.getInstance().getStatusManager().getStatusColor(status));
		
		if (mContactNameDisplay!=null)
		{
			mContactNameDisplay.setTextColor(WorldPhone.getInstance().getStatusManager().getStatusColor(status));
		}
		
		if (mCallDestinationDisplay!=null)
			mCallDestinationDisplay.setVisibility(
					(status==Consts.ConnectionStatus.Online)?
							View.GONE:
								View.VISIBLE);
	}
	

	String mLastCheckedNumber = "";
	Calendar mLastSpamTime = null;

	/**
	 * Runs the status query with true as the second argument off the UI thread. Any exception is
	 * logged and reported as Unchecked.
	 */
	private class AsyncWorldPhoneStatusUpdater extends AsyncTask<String, Void, Consts.ConnectionStatus>
	{
		boolean _updateUi = true;
		
        @Override
        protected Consts.ConnectionStatus doInBackground(String... params)
        {
        	try
        	{ 
        		return WorldPhone.getInstance().getStatusManager().queryStatus(params[0], true);
        	}
        	catch (Exception ex) 
        	{
        		WorldPhone.getInstance().getDiagnostics().logError("", ex);
        	}
        	return Consts.ConnectionStatus.Unchecked; 
        }

        @Override
        protected void onPostExecute(Consts.ConnectionStatus result) 
        {
        	// False once preventUpdate has been called by a newer edit.
        	if (_updateUi)
        		setStatus(result);
        }
        
        public void preventUpdate()
        {
        	_updateUi = false;
        }
	}

	/**
	 * Holds the only pending query; it is replaced or cleared on each edit.
	 */
	AsyncWorldPhoneStatusUpdater _worldStatusUpdater;
	
	
	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter)
	{
		// The name and picture belonged to the previous number, so they are dropped on every edit.
		clearDisplayedName();
		pictureUri = null;
		this.refitText(this.getWidth(), this.getHeight());
		if (dialer!=null)
			dialer.updateAddContactState();

		// Remove accidentally typed 0s from starting +0
		if (text.toString().contains("+0"))
			this.setText(text.toString().replace("+0", "+"));
		
		// afterTextChanged reads destination for the cost line, so it must be set here first.
		// getText, not text: after the +0 fix above it holds the corrected number.
		destination = WorldPhone.getInstance().getAccountModel().lookupTariff(getText().toString());
		
		// Passes the original callback arguments, even after the text was corrected above.
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
	}
	
	
 	/**
 	 * setText fires onTextChanged, which clears displayedName, so the name must be assigned after
 	 * it.
 	 */
 	public void setContactAddress(final String number, final String name) 
 	{
 		this.setText(number);
 		displayedName = name;
 	}
	
	public void clearContactName() {
		displayedName = "";
	}

	public void clearDisplayedName() {
		displayedName = "";
	}
	
	/**
	 * Returns "" after any edit, or null if nothing has set it yet.
	 */
	public String getDisplayedName() {
		return displayedName;
	}
	public Uri getPictureUri()
	{
		return pictureUri;
	}
	public void setDisplayedName(String displayedName) {
		this.displayedName = displayedName;
	}

	/**
	 * updateAddContactState is called on this fragment on every text change.
	 */
	public void setDialerFragment(DialerFragment dialer) {
		this.dialer = dialer;
	}
	
	public void setPictureUri(Uri uri) {
		pictureUri = uri;
	}

	/**
	 * @param contactName the contactName to set
	 */
	public void setContactNameDisplay(TextView contactName) 
	{
		this.mContactNameDisplay = contactName;
	}

	public void setWorldPhoneStatusDisplay(TextView hopperStatus) {
		this.mWorldPhoneStatusDisplay = hopperStatus;
		
	}

	public void setCallDestinationDisplay(TextView callDestinationDisplay) 
	{
		mCallDestinationDisplay = callDestinationDisplay;
		
	}
}
