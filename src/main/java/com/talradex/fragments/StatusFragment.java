/*
 * Shows the phone's registration status in a bar made of a status line, a roaming icon, a padlock,
 * the remaining credit and a progress spinner. onAttach records whether the host is
 * LinphoneActivity or InCallActivity and registers this fragment with it. onCreateView binds the
 * views and only then sets viewReady. Registration changes arrive through onRegistrationChanged,
 * which stores the state and posts the view updates to the LinphoneActivity UI thread. onResume
 * repeats the visibility and credit refresh.
 */
package com.talradex.fragments;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.activities.InCallActivity;
import com.talradex.activities.LinphoneActivity;
import com.talradex.helpers.SecurePreferences;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import it.sephiroth.android.library.tooltip.Tooltip;

import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;
import org.linphone.core.LinphoneCore.RegistrationState;

public class StatusFragment extends Fragment {
	private TextView statusText;
	private ImageView roamingIcon;
	private ImageView padlockIcon;
	private TextView creditText;
	private ProgressBar progressBar;
	private boolean inCall;
	private boolean attached;
	private RegistrationState registrationState;
	private Handler handler = new Handler();

	private boolean viewReady = false;
	public boolean hasAttached = false;

	/**
	 * Every registration state maps to the same drawable.
	 */
	private int getStatusIcon(RegistrationState state) {
		return R.drawable.noroam;
	}

	/**
	 * Picks a Context: this fragment's activity when attached, otherwise the LinphoneActivity
	 * instance, otherwise it gives up with an empty string. The stored location is returned
	 * unchanged only for RegistrationOk while LinphoneManager also reports registered, because
	 * onRegistrationChanged compares against that exact string to detect being online.
	 * RegistrationOk without the manager's confirmation, other states, and any exception all fall
	 * through to the not-connected text.
	 */
	private String getStatusText(RegistrationState state) {
		final Context context;
		if (attached) {
			context = getActivity();
		}
		else if (LinphoneActivity.isInstanceCreated()) {
			context = LinphoneActivity.getInstance();
		}
		else {
			return "";
		}

		String location = getPreference(R.string.pref_location_key);
		try {
			if (state == RegistrationState.RegistrationOk && LinphoneManager.isRegistered()) {
				return location;
			}
			if (state == RegistrationState.RegistrationProgress) {
				return context.getString(R.string.status_in_progress);
			}
			if (state == RegistrationState.RegistrationFailed) {
				return context.getString(R.string.status_error);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
		return context.getString(R.string.status_not_connected);
	}

	/**
	 * Looks up a string preference by the resource string's text, defaulting to empty, and returns
	 * empty when no live LinphoneManager exists. Fragment.getString throws IllegalStateException
	 * if the fragment is detached.
	 */
	private String getPreference(int key) {
		if (LinphoneManager.getInstanceNotDestroyedOrNull() != null) {
			String preference = getString(key);
			String defaultValue = "";
			String sharedPreferenceString = WorldPhone.getInstance().getPreferences().getString2(preference, defaultValue);

			return sharedPreferenceString;
		}

		return "";
	}

	/**
	 * Does nothing without a live core. The status text and spinner are hidden only in the in-call
	 * host while a call, a conference of more than one member, or any call exists. Otherwise the
	 * spinner and the credit text alternate: during RegistrationProgress the spinner shows and the
	 * credit hides. The hidden branch leaves the credit text as it was.
	 */
	private void updateVisibility() {
		LinphoneCore lc = LinphoneManager.getLcIfManagerNotDestroyedOrNull();
		if (lc != null) {
			LinphoneCall call = lc.getCurrentCall();
			boolean isInProgress = registrationState == RegistrationState.RegistrationProgress;

			if (inCall && (call != null || lc.getConferenceSize() > 1 || lc.getCallsNb() > 0)) {
				statusText.setVisibility(View.GONE);
				progressBar.setVisibility(View.GONE);
			} else {
				statusText.setVisibility(View.VISIBLE);
				progressBar.setVisibility(isInProgress ? View.VISIBLE : View.GONE);
				creditText.setVisibility(isInProgress ? View.GONE : View.VISIBLE);
			}
		}
	}

	public void onRegistrationChanged(final RegistrationState state) {
		if (attached && LinphoneService.isReady() && hasAttached) { // the fragment is attached and has been attached before
			// Stored before posting so that updateVisibility, which runs inside the posted task,
			// sees the new state.
			registrationState = state;
			if (LinphoneActivity.isInstanceCreated()) {
				// Posted to LinphoneActivity even when the host is InCallActivity. If no
				// LinphoneActivity instance exists, the state is stored but nothing is redrawn.
				LinphoneActivity.getInstance().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// The views are null until onCreateView finishes. The catch absorbs
						// getString or getResources failing when the fragment detaches between
						// posting and running.
						if (viewReady) {
							try {
								roamingIcon.setImageResource(getStatusIcon(state));

								String location = getStatusText(state);
								// Equality with the location preference means getStatusText took
								// its registered branch, so the text becomes the online label and
								// the padlock appears.
								boolean isOnline = location.equals(getPreference(R.string.pref_location_key));
								if (isOnline) {
									location = getString(R.string.status_online);
								}
								padlockIcon.setVisibility(isOnline ? View.VISIBLE : View.GONE);
								statusText.setText(location);
								WorldPhone.getInstance().getAccountModel().refreshView(creditText);

								updateVisibility();

								// The listener is re-set on every update; a tap asks the core to
								// refresh its registrations.
								if (getResources().getBoolean(R.bool.lock_statusbar)) {
									statusText.setOnClickListener(new View.OnClickListener() {
										@Override
										public void onClick(View v) {
											if (LinphoneManager.isInstanciated()) {
												LinphoneManager.getLc().refreshRegisters();
											}
										}
									});
								}
							}catch (IllegalStateException | NullPointerException e){
								// fragment not attached
							}
						}
					}
				});
			}
		}
	}

	/**
	 * Needs both an activity and a bound creditText, since the tooltip anchors to it. The flag is
	 * written right after showing, so later calls skip the tooltip. Each shown tooltip also
	 * advances the app's retry delay.
	 */
	public void showCreditTooltip() {


		if (getActivity() != null && creditText != null) {
			if (!WorldPhone.getInstance().getPreferences().getBoolean2("crertt", false)) {

				Tooltip.make(getActivity(), new Tooltip.Builder(101)
						.anchor(creditText, Tooltip.Gravity.BOTTOM)
						.closePolicy(new Tooltip.ClosePolicy()
								.insidePolicy(true, false)
								.outsidePolicy(true, false), 10000)
						.activateDelay(1000)
						.showDelay(WorldPhone.getInstance().incrementRetryDelay())
						.text(getActivity().getString(R.string.tool_tip_credit_remaining))
						.maxWidth(800)
						.withArrow(true)
						.withOverlay(true)
						.floatingAnimation(Tooltip.AnimationBuilder.DEFAULT)
						.build()
				).show();

				// Only show the tooltip once
				WorldPhone.getInstance().getPreferences().putBoolean("crertt", true, SecurePreferences.CommitMode.Apply);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		// attached is set first, and hasAttached last, after the host holds a reference. A host of
		// any other type keeps the previous inCall value and is not told about this fragment.
		super.onAttach(context);
		attached = true;
		if (context instanceof LinphoneActivity) {
			((LinphoneActivity) context).setStatusFragment(this);
			inCall = false;
		} else if (context instanceof InCallActivity) {
			((InCallActivity) context).setStatusFragment(this);
			inCall = true;
		}
		hasAttached = true;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.status, container, false);

		statusText = view.findViewById(R.id.statusText);
		// creditText must be bound before showCreditTooltip, which anchors to it.
		creditText = view.findViewById(R.id.creditRemaining);

		showCreditTooltip();

		roamingIcon = view.findViewById(R.id.roamingSymbol);
		padlockIcon = view.findViewById(R.id.statusPadlock);

		progressBar = view.findViewById(R.id.progress);

		// Set last, so posted updates never touch views that are still unbound.
		viewReady = true;

		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// hasAttached stays true, so only attached gates later registration updates.
		attached = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		updateVisibility();

		WorldPhone.getInstance().getAccountModel().refreshView(creditText);
	}
}
