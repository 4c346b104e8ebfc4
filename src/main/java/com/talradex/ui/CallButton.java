/*
 * A floating call button: on release it reads the number from an attached dialer handler, then
 * either runs a dialer code or places a call through the address widget. Touches are handled only
 * by the touch listener. Holding a press for 500 ms asks the handler to start speech recognition,
 * and processResults later turns the recognised phrases into a number while a progress dialog is
 * shown. Codes starting *2001#, *1492# or *1304# change ringtone, diagnostics or codec settings
 * and can rebuild the account or relaunch the app; any other number holding * or # is rejected.
 * The handler must be set before the first release, and the address widget before a number is
 * dialled. The button tint follows the SIP registration state.
 */
package com.talradex.ui;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import app.account.SipAccount;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.talradex.GanymedeManager;
import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.LinphoneActivity;
import com.talradex.activities.LinphoneLauncherActivity;
import com.talradex.helpers.AppPreferences;
import com.talradex.helpers.Consts;
import com.talradex.helpers.NumberHelper;
import com.talradex.helpers.SecurePreferences;
import com.talradex.helpers.UiUtils;
import com.talradex.helpers.VoiceRecognitionListener;
import com.talradex.model.CreditManager;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.linphone.core.CallDirection;
import org.linphone.core.LinphoneCallLog;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;
import org.linphone.core.LinphoneCoreException;

public class CallButton extends FloatingActionButton implements View.OnClickListener, AddressAware {

	/**
	 * Source of the number to dial. doClick dereferences it without a null check, so
	 * setDialerHandler must run before the button is released.
	 */
	private IDialerHandler _dialerHandler =  null;

	/**
	 * Only created, updated and dismissed inside runOnUiThread blocks.
	 */
	private ProgressDialog mProgress;
	/**
	 * Per button instance, so the stderr redirect of code 7 starts at most once for each button.
	 */
	boolean catLogRedirectStarted = false;

	VoiceRecognitionListener mCallHelpper = null;
	
	/**
	 * Supplies the number checked for dialer codes, credit and connection status. The digits
	 * actually dialled are read from the address widget.
	 */
	public interface IDialerHandler
	{
		public String getCallingNumber();
	}

	/**
	 * An optional extra role of the same handler object; a long press starts recognition only when
	 * the handler implements it.
	 */
	public interface RequestSpeechRecognitionListener
	{
		void startVoiceRecognition();
	}

	/**
	 * Target of both dialling and speech results, assigned through setAddressWidget.
	 */
	private AddressText mAddress;

	/**
	 * Returning true from the touch listener consumes every event, so the view's own click
	 * handling never runs and clicks reach doClick through onTouch on ACTION_UP.
	 */
	public CallButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOnClickListener(this);

		try {
			// Any exception while reading the registration state leaves the tint from the layout.
			setDefaultColor(LinphoneService.getInstance().getRegistrationState());
		} catch (Exception x) {
			// ignore
		}

		setOnTouchListener( (v, event) -> {
			onTouch(v, event);
			return true;
		});
	}
	
	/**
	 * The dialog is not cancelable, so only dismissProgress removes it.
	 */
	private void displayProgress(final String infoString, final Context context) {
		LinphoneActivity.getInstance().runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				mProgress = ProgressDialog.show(LinphoneActivity.getInstance(), "", infoString,false,false);
			}
		
		});
	}

	/**
	 * RegistrationOk gives the registered colour; every other state, including null, gives the
	 * plain call colour.
	 */
	private int getCallButtonColor(RegistrationState state) {
		int defaultColor = ContextCompat.getColor (getContext(), R.color.call);
		
		if (state == RegistrationState.RegistrationOk ) {
			defaultColor = ContextCompat.getColor (getContext(), R.color.call_registered);
		} else if (state == RegistrationState.RegistrationProgress || state == RegistrationState.RegistrationFailed) {
			defaultColor = ContextCompat.getColor (getContext(), R.color.call);
		}
		
		return defaultColor;
	}
	
	/**
	 * Returns false only when the credit dialog is shown or no outgoing call log exists to recall;
	 * every other path returns true. Callers in this class always pass false for
	 * offerSystemDialer.
	 */
	private boolean doClick(View v, boolean offerSystemDialer) {
		if(_dialerHandler.getCallingNumber() != null && _dialerHandler.getCallingNumber().startsWith("*2001#"))
		{
			// The ringtone is stored, a flag is saved, and the sound plays once; the player
			// releases itself on completion.
			AppPreferences.getInstance(LinphoneActivity.getInstance()).setRingtone(getResources().getResourceName(R.raw.int2001));

			WorldPhone.getInstance().getPreferences().putBoolean("e2001", true, SecurePreferences.CommitMode.Apply);
			MediaPlayer mp = MediaPlayer.create(LinphoneActivity.getInstance(), R.raw.int2001);
			mp.setOnCompletionListener(MediaPlayer::release);
		    mp.setVolume(1.0f, 1.0f);
		    mp.setLooping(false);
		    mp.start();
		}
		else if (_dialerHandler.getCallingNumber() != null && !_dialerHandler.getCallingNumber().isEmpty() && _dialerHandler.getCallingNumber() != null && _dialerHandler.getCallingNumber().startsWith("*1492#"))
		{
			// Commands 1, 2, 3 and 10 set accountChange, while commands 0, 6 and 8 set
			// resetLinphoneCore. Both are acted on after the switch.
			try
			{

				boolean resetLinphoneCore = false;
				boolean accountChange = false;
				int index = -1;
				// Format: *1492#<command>[#<index>]
				String cmd = _dialerHandler.getCallingNumber().substring("*1492#".length());

				// "3#7" gives cmd "3" and index 7. When the part after '#' is not a number or is empty, cmd
				// keeps the whole "3#x", so parseInt below throws and "INVALID Override" is shown.
				if (cmd.contains("#"))
				{
					// The limit of -1 keeps a trailing empty part, so "3#" yields an empty index,
					// which fails to parse.
					String[] stringArray = cmd.split("#", -1);

					try {
						index = Integer.parseInt(stringArray[1]);
						cmd = stringArray[0];
					} catch(NumberFormatException nfx) {
						index = -1;
					}
				}

				// An unknown integer reaches the default case and only saves diagnostics; a value
				// that is not a number goes to the catch below.
				switch (Integer.parseInt(cmd)) {
					case 0:
						WorldPhone.getInstance().getDiagnostics().setDebugEnabled(!WorldPhone.getInstance().getDiagnostics().isDebugEnabled());
						resetLinphoneCore = true;
						break;

					case 1:
						WorldPhone.getInstance().getDiagnostics().setEnvironment(Consts.ServerEnvironment.Live);
						accountChange = true;
						break;

					case 2:
						WorldPhone.getInstance().getDiagnostics().setEnvironment(Consts.ServerEnvironment.Test);
						accountChange = true;
						break;

					case 3:
						WorldPhone.getInstance().getDiagnostics().setEnvironment(Consts.ServerEnvironment.Staging);
						accountChange = true;
						break;

					case 4:
						// Shows the account token and server address, and copies the token to the
						// clipboard.
						Toast.makeText(WorldPhone.getInstance(), "TMSI: " + WorldPhone.getInstance().getActiveAccount().getToken() + "\n HLR: " + WorldPhone.getInstance().getActiveAccount().getServerIp(), Toast.LENGTH_LONG).show();
						ClipboardManager clipboard =
								(ClipboardManager) WorldPhone.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
							ClipData clip =
								ClipData.newPlainText("", WorldPhone.getInstance().getActiveAccount().getToken());
							clipboard.setPrimaryClip(clip);
						break;

					case 5:
						Toast.makeText(WorldPhone.getInstance(), "IMSI: " + WorldPhone.getInstance().getActiveAccount().getImsi() + "\n HLR: " + WorldPhone.getInstance().getActiveAccount().getServerIp(), Toast.LENGTH_LONG).show();
						ClipboardManager clipboard1 =
								(ClipboardManager) WorldPhone.getInstance().getSystemService(Context.CLIPBOARD_SERVICE);
						ClipData clip1 =
								ClipData.newPlainText("", WorldPhone.getInstance().getActiveAccount().getImsi());
						clipboard1.setPrimaryClip(clip1);
						break;

					case 6:
						// Expiry is set to the opposite of the current tracking state. Code 12
						// toggles tracking directly instead.
						WorldPhone.getInstance().getDiagnostics().setTrackingExpiry(!WorldPhone.getInstance().getDiagnostics().isTrackingActive());
						resetLinphoneCore = true;
						break;

					case 7:
						// A second use on the same button only shows a toast, because the redirect
						// stays on until restart.
						if (!catLogRedirectStarted)
						{
							catLogRedirectStarted = true;
							LinphoneManager.getInstance().redirectStdErr();
						}
						else
							Toast.makeText(WorldPhone.getInstance(), "CatLog redirect already running, reboot to disable.", Toast.LENGTH_LONG).show();
						break;

					case 8:
						// Cycles Live, Beatles, Leonardo, MichealAngelo, then back to Live.
						switch (WorldPhone.getInstance().getDiagnostics().getSipEnvironment())
						{
							case Live:
								WorldPhone.getInstance().getDiagnostics().setSipEnvironment(Consts.ProjectCodename.Beatles);
								break;
							case Beatles:
								WorldPhone.getInstance().getDiagnostics().setSipEnvironment(Consts.ProjectCodename.Leonardo);
								break;
							case Leonardo:
								WorldPhone.getInstance().getDiagnostics().setSipEnvironment(Consts.ProjectCodename.MichealAngelo);
								break;
							case MichealAngelo:
								WorldPhone.getInstance().getDiagnostics().setSipEnvironment(Consts.ProjectCodename.Live);
								break;
						}
						resetLinphoneCore = true;
						break;

					case 9:
						// Toggling test mode reconnects and refetches purchases at once, without
						// rebuilding the account.
						WorldPhone.getInstance().getDiagnostics().setTestModeEnabled(!WorldPhone.getInstance().getDiagnostics().isTestModeEnabled());
						GanymedeManager.getInstance().connectAndReconfigure(false);
						WorldPhone.getInstance().getAccountModel().fetchPurchases(true);
						break;

					case 10:
						WorldPhone.getInstance().getDiagnostics().clearOverrides();
						accountChange = true;
						break;

					case 11:
						WorldPhone.getInstance().getActiveAccount().clearCachedConfig();
						break;

					case 12:
						WorldPhone.getInstance().getDiagnostics().toggleTracking();
						break;

					case 13:
						// The DTMF loop reads LinphoneManager.getLc() for each digit.
						new Thread(() -> {
						String sequence = "3 - 3 - 3 - 1 5 3 1 5 3 - 7 - 7 - 7 - 8 5 3 1 5 3";
						String[] s = sequence.split(" ");
						// Each "-" pauses 800 ms and every other token is sent and played as DTMF,
						// then 500 ms pass: 18 digits and 7 pauses make 18*500 + 7*800 = 14600 ms
						// on a thread of its own, so the screen stays responsive. Interrupts are
						// ignored and the loop goes on.
						for (int x = 0; x < s.length; x += 1) {
							try {
								if (s[x].equals("-"))
									Thread.sleep(800);
								else {
									LinphoneCore lc = LinphoneManager.getLc();
									lc.stopDtmf();
									lc.sendDtmf(s[x].toCharArray()[0]);
									lc.playDtmf(s[x].toCharArray()[0],1);
									Thread.sleep(500);
								}
							} catch (InterruptedException e) {
							}
						}
						}).start();
						break;

					case 14:
						// "*1492#14#3" sets API version 3; "*1492#14" has index -1 and changes
						// nothing.
						if (index > -1)
						{
							WorldPhone.getInstance().getDiagnostics().setApiVersion(index);
						}
						break;

					case 15:
						GanymedeManager.getInstance().downloadCallingRates(true);
						Toast.makeText(getContext(), "Calling rates downloading", Toast.LENGTH_LONG).show();
						break;

					case 16:
						// Cycles TalraDex, RAC, Visa, then back to TalraDex; the toast reads the
						// type back after the change.
						switch (WorldPhone.getInstance().getActiveAccount().getCustomerType())
						{
							case TalraDex:
								WorldPhone.getInstance().getActiveAccount().setCustomerType(SipAccount.CustomerType.RAC);
								break;

							case RAC:
								WorldPhone.getInstance().getActiveAccount().setCustomerType(SipAccount.CustomerType.Visa);
								break;

							case Visa:
								WorldPhone.getInstance().getActiveAccount().setCustomerType(SipAccount.CustomerType.TalraDex);
								break;
						}
						Toast.makeText(
								getContext(),
								"Customer type set to: " + WorldPhone.getInstance().getActiveAccount().getCustomerType().name(),
								Toast.LENGTH_LONG).show();
						break;

					default:
						break;

				}

				// Forces first-launch setup and reapplies the current account type with its cached
				// config cleared.
				if (resetLinphoneCore)
				{
					WorldPhone.getInstance().getActiveAccount().setFirstLaunch(true);
					WorldPhone.getInstance().getActiveAccount().clearCachedConfig();
					WorldPhone.getInstance().applyAccountSwitch(WorldPhone.getInstance().getActiveAccount().getAccountType(), true);
				}

				// A full reset: every account is reset, the sign-up and token flags are cleared,
				// the stored numbers file is deleted, services restart, and the launcher activity
				// opens from the current intent. Nothing happens when no accounts exist.
				if (accountChange)
				{
					Map<Consts.AccountType, SipAccount> accounts = WorldPhone.getInstance().getAccounts();
					if (accounts != null && accounts.size() > 0)
					{
						Iterator it = accounts.entrySet().iterator();
						while (it.hasNext())
						{
							Map.Entry pair = (Map.Entry)it.next();
							((SipAccount) pair.getValue()).reset();
						}

						WorldPhone.getInstance().getPreferences().putBoolean("signUpCompleted", false, SecurePreferences.CommitMode.Apply);
						WorldPhone.getInstance().getPreferences().putBoolean("verifyToken", false, SecurePreferences.CommitMode.Apply);
						WorldPhone.getInstance().setPendingTarget("");
						try
						{
							File datadir = WorldPhone.getInstance().getDir("data", Context.MODE_PRIVATE);
							File f = new File(datadir, "numbers");
							// A failed delete, or a missing directory, is ignored so the restart
							// still runs.
							f.delete();
						}
						catch (Exception x)
						{
						}

						WorldPhone.getInstance().initServices();
						LinphoneActivity.getInstance().finish();
						LinphoneActivity.getInstance().startActivity(
								LinphoneActivity.getInstance().getIntent().setClass(
										LinphoneActivity.getInstance(), LinphoneLauncherActivity.class));
					}
				}

			}
			catch (NumberFormatException nfx) {
				// Reached when the command, or a "#" form whose index did not parse, is not an
				// integer.
				Toast.makeText(WorldPhone.getInstance(), "INVALID Override", Toast.LENGTH_LONG).show();
			}

			// Runs on every *1492# path, including invalid input, so toggles made above persist.
			WorldPhone.getInstance().getDiagnostics().save();
		}
		else if (_dialerHandler.getCallingNumber() != null && !_dialerHandler.getCallingNumber().isEmpty() && _dialerHandler.getCallingNumber() != null && _dialerHandler.getCallingNumber().startsWith("*1304#"))
		{
			// Only 1 and 0 change the setting. Any other integer, or no number at all, still reloads
			// the config and reapplies the account.
			int opusKey = NumberUtils.toInt(_dialerHandler.getCallingNumber().substring("*1304#".length()), -1);

			// "*1304#1" enables Opus and "*1304#0" disables it.
			switch(opusKey)
			{
				case 1:
					WorldPhone.getInstance().getDiagnostics().setOpusEnabled(true);
					break;

				case 0:
					WorldPhone.getInstance().getDiagnostics().setOpusEnabled(false);
					break;

			}

			// The config is reloaded even when the setting did not change, and a config failure is
			// only printed before the account is reapplied.
			try {
				LinphoneManager.getInstance().initFromConf();
			} catch (LinphoneManager.LinphoneConfigException e) {
				e.printStackTrace();
			}

			WorldPhone.getInstance().getActiveAccount().setFirstLaunch(true);
			WorldPhone.getInstance().getActiveAccount().clearCachedConfig();
			WorldPhone.getInstance().applyAccountSwitch(WorldPhone.getInstance().getActiveAccount().getAccountType(), true);

			Toast.makeText(WorldPhone.getInstance(), "Opus enabled: " + WorldPhone.getInstance().getDiagnostics().isOpusEnabled(), Toast.LENGTH_LONG).show();
		}
		else if (_dialerHandler.getCallingNumber().contains("*") || _dialerHandler.getCallingNumber().contains("#"))
		{
			// Reached by any number holding * or # that matched none of the codes above, for
			// example "*123#".
			Toast.makeText(
				getContext(),
				"Invalid number, contains special characters",
				Toast.LENGTH_SHORT)
				.show();
		}
		else
		{
			CreditManager creditManager = WorldPhone.getInstance().getAccountModel();

			// The credit check applies only to a non-empty number that the status manager does not
			// report as Online.
			if (_dialerHandler.getCallingNumber() != null && !_dialerHandler.getCallingNumber().isEmpty()
					&& WorldPhone.getInstance().getStatusManager().queryStatus(_dialerHandler.getCallingNumber(), false) != Consts.ConnectionStatus.Online) {

				// Business accounts skip the check. Others with no credit get the alert, and
				// nothing is logged or dialled.
				if (!creditManager.hasAnyCredit() && WorldPhone.getInstance().getActiveAccount().getAccountType() != Consts.AccountType.Business) {
					creditManager.showCreditAlertDialog(getContext(), _dialerHandler.getCallingNumber());

					return false;
				}
			}

			WorldPhone.getInstance().logAnalyticsEvent("", "Making a Call", "dial_number",  0.0);

			try {
				// A pending incoming call is answered first, and the address is left untouched.
				if (LinphoneManager.getInstance().acceptCallIfIncomingPending()) {

				} else if (mAddress.getText().toString().trim().length() > 0) {

					if (!offerSystemDialer) {
						LinphoneManager.getInstance().newOutgoingCall(mAddress);
					} else {

						// When offered, the system dialer opens only after the user confirms the
						// message dialog; it uses a chooser when the account model reports
						// isDialerDefault.
						final Runnable openSystemDialer = () -> {

							Intent dialIntent = new Intent(Intent.ACTION_DIAL);
							dialIntent.setData(Uri.parse("tel:" + _dialerHandler.getCallingNumber()));

							final Intent intent = WorldPhone
									.getInstance()
									.getAccountModel()
									.isDialerDefault() ?
										Intent.createChooser(
												dialIntent,
												getContext()
													.getString(R.string.place_call_chooser))
										: dialIntent;

							getContext().startActivity(intent);

						};

						UiUtils.showMessageDialog(
								LinphoneActivity.getInstance(),
								getContext().getString(R.string.no_worldphone_connection_title),
								getContext().getString(R.string.no_worldphone_connection_detail),
								openSystemDialer);
					}
					// The address and the as-you-type formatter are cleared on both branches, even
					// though the system dialer may open later.
					mAddress.setText("");
					GanymedeManager.getInstance().getAsYouTypeFormatter().clear();
				} else if (getContext().getResources().getBoolean(R.bool.call_last_log_if_adress_is_empty)) {
					// With an empty address, and when the resource flag is set, the first outgoing
					// entry in the log array is loaded into the address so that a second press
					// dials it.
					LinphoneCallLog[] logs = LinphoneManager.getLc().getCallLogs();
					LinphoneCallLog log = null;
					for (LinphoneCallLog l : logs) {
						if (l.getDirection() == CallDirection.Outgoing) {
							log = l;
							break;
						}
					}
					if (log == null) {
						return false;
					}

					// The user name is copied only when a default proxy config exists. The display
					// name is set either way.
					if (LinphoneManager.getLc().getDefaultProxyConfig() != null)
					{
						mAddress.setText(log.getTo().getUserName());
					}
					else
					{
						mAddress.setText("");
					}
					mAddress.setDisplayedName(log.getTo().getDisplayName());
				}
			} catch (LinphoneCoreException e) {
				// The call is ended and a toast names the address that was attempted.
				LinphoneManager.getInstance().terminateCall();
				onWrongDestinationAddress();
			}

		}

		return true;
	}

	@Override
	public void onClick(View view) {
		// Always asks for an in-app call, never the system dialer.
		doClick(view, false);
	}
	
	protected void onWrongDestinationAddress() {
		Toast.makeText(getContext(), 
				String.format(getResources().getString(R.string.warning_wrong_destination_address), mAddress.getText().toString())
				, Toast.LENGTH_LONG).show();
	}
	
	/**
	 * Each phrase with a space whose first word, in lower case, is in speech_prefixes contributes
	 * the rest of the phrase, with the localised "plus" word turned into "+". For example, with
	 * "dial" as a prefix, "Dial 12345" gives "12345". A numeric match sets the address and the
	 * loop continues, so the last numeric match wins. A name with exactly one contact number sets
	 * that number and stops; a name with several numbers opens a contact search and stops; a name
	 * with none is skipped.
	 */
	public void processResults(Bundle results)
	{
		try
		{
			if(results != null)
			{
				setDialogMessage(LinphoneActivity.getInstance().getString(R.string.voice_processing));
				ArrayList<String> strlist = results.getStringArrayList(RecognizerIntent.EXTRA_RESULTS);
				if(strlist != null)
				{
					String[] allowedMatches = LinphoneActivity.getInstance().getResources().getStringArray(R.array.speech_prefixes);	
					List<String> matchList  = new ArrayList<String>();
					for(String s : strlist)
					{
						WorldPhone.getInstance().getDiagnostics().log("Voice recognition match: " + s);
						if(s.contains(" "))
						{
							if(Arrays.asList(allowedMatches).contains(s.substring(0, s.indexOf(" ")).toLowerCase()))
							{
								matchList.add(s.substring(s.indexOf(" ")).trim().replace(LinphoneActivity.getInstance().getString(R.string.plus), "+"));
								setDialogMessage(s);
							}
						}
					}
					if(matchList.size() >= 1)
					{
						for(String number : matchList)
						{
							boolean isPlusNumber = number.startsWith("+");
							if(NumberUtils.isNumber(isPlusNumber ? number.substring(1) : number))
							{
								mAddress.setText(number);
							}
							else
							{
								List<String> phoneNumbers = NumberHelper.getPhoneNumbersFromName(number);
								if(phoneNumbers.size() == 1)
								{
									mAddress.setText(phoneNumbers.get(0));
									break;
								}
								else if(phoneNumbers.size() > 0)
								{
									LinphoneActivity.getInstance().searchContacts(NumberHelper.cleanName(number));
									break;
								}
							}
						}
					}
					else
						Toast.makeText(LinphoneActivity.getInstance(), LinphoneActivity.getInstance().getString(R.string.couldnt_recognise_voice), Toast.LENGTH_LONG).show();
				}
			}

		}
		finally
		{
			// Runs even when results is null or processing throws, so the non-cancelable dialog is
			// always removed.
			dismissProgress();
		}
	}
	
	/**
	 * Must run on the UI thread: it updates a showing dialog in place, otherwise it posts the
	 * creation of a new one.
	 */
	private void setDialogMessage(final String message) {
		LinphoneActivity.getInstance().runOnUiThread(new Runnable() {
		
			@Override
			public void run() {
				if(mProgress != null && mProgress.isShowing())
				{
					mProgress.setMessage(message);
				}
				else
				{
					displayProgress(message, LinphoneActivity.getInstance());
				}
			}
		
		});
	}
	
	/**
	 * Any exception thrown while posting to the activity is swallowed.
	 */
	public void dismissProgress() {
		
		try {
			LinphoneActivity.getInstance().runOnUiThread(new Runnable() {
			
				@Override
				public void run() {
					if(mProgress != null && mProgress.isShowing()) {
						mProgress.dismiss();
					}
				}
			
			});
		}
		catch(Exception x)
		{
			
		}	
	}

	@Override
	public void setAddressWidget(AddressText widget) {
		mAddress = widget;		
	}
	
	/**
	 * A single colour is used for every button state.
	 */
	public void setDefaultColor(RegistrationState state) {
		ColorStateList csl = ColorStateList.valueOf(getCallButtonColor(state));
		setBackgroundTintList(csl);
	}

	/**
	 * True between ACTION_DOWN and ACTION_UP; the delayed runnable reads it to tell a hold from a
	 * tap.
	 */
	private boolean mIsPressed = false;
	/**
	 * Set only when recognition actually starts, which makes the following ACTION_UP skip the
	 * click.
	 */
	boolean mSpeechStarted = false;

	/**
	 * Only ACTION_DOWN and ACTION_UP are acted on, so a cancelled gesture leaves mIsPressed set
	 * until the next release.
	 */
	private void onTouch(View v, MotionEvent event)
	{
		switch (event.getAction())
		{
			case MotionEvent.ACTION_DOWN:
			{
				mIsPressed = true;
				mSpeechStarted = false;
				// Holding the button for 500 ms starts voice recognition instead of a click
				postDelayed(() ->
				{
					// mSpeechStarted is also cleared at each press, so a tap after a long press
					// still clicks.
					mSpeechStarted = false;
					startListener();
				}, 500);
				break;
			}

			case MotionEvent.ACTION_UP:
			{
				mIsPressed = false;

				// A release before 500 ms clicks, and the runnable then finds mIsPressed false and
				// does nothing.
				if (!mSpeechStarted)
				{
					doClick(v, false);
				}
				break;
			}
		}
	}

	/**
	 * Recognition needs both a held press and a handler implementing
	 * RequestSpeechRecognitionListener; otherwise the release still clicks.
	 */
	private void startListener()
	{
		if (mIsPressed)
		{
			if(_dialerHandler != null && (_dialerHandler instanceof RequestSpeechRecognitionListener)) {
				((RequestSpeechRecognitionListener)_dialerHandler).startVoiceRecognition();
				mSpeechStarted = true;
			}
		}
	}

	public void setDialerHandler(IDialerHandler dialerHandler) {
		_dialerHandler = dialerHandler;
	}
}
