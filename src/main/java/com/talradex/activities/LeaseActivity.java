/*
 * Hosts a map fragment and a lease fragment. With the "LOCAL" extra, it first fetches the country
 * list and looks up the country code saved in preferences. It posts message 1 with the matching
 * Country, or message 2 when there is no code match or the request fails. A spinner dialog, built
 * in onCreate, covers the lookup. The LOCAL flag is kept across recreation, and a recreated
 * activity places the lease fragment again without searching.
 */
package com.talradex.activities;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;

import com.talradex.WorldPhone;
import com.talradex.helpers.SecurePreferences;
import com.talradex.worldphone.R;

import account.LeaseFragment;
import account.MapFragment;

import api.BaseRequest;
import api.GetCountries;

import app.telephony.Country;

import responses.CountriesResponse;
import responses.Response;

public class LeaseActivity extends BillingBaseActivity {
	/**
	 * Assigned only by showMapFragment, which runs only on a fresh start, so after recreation this
	 * field is not assigned here.
	 */
	private MapFragment mapFragment;
	private boolean localSearch;
	/**
	 * Built once in onCreate; showProgress and dismissProgress assume it already exists.
	 */
	private ProgressDialog progressDialog;

	private void dismissProgress() {

		progressDialog.dismiss();

	}

	private void showProgress(String message)

	{

		progressDialog.setMessage(message);
		progressDialog.show();

	}

	private void showMapFragment() {
		mapFragment = new MapFragment();
		replaceFragment(mapFragment, R.id.map_container, true);

	}

	/**
	 * With no saved country code, or when reading preferences throws, the lease fragment goes
	 * straight into containerId. Otherwise a country lookup starts and containerId is not used.
	 */
	void searchLocal(final int containerId) {

		String code = null;

		try {
			SecurePreferences prefs = WorldPhone.getInstance().getPreferences();

			code = prefs.getString2(getResources().getString(R.string.pref_country_code_key),null);
		} catch (RuntimeException re) {

			Log.e(LeaseActivity.class.getSimpleName(), "Failed to retrieve preferences.", re);

		}

		if (code == null) {

			replaceFragment(new LeaseFragment(), containerId, false);

		} else {

			showProgress(getString(R.string.progress_searching_local));

			// Effectively final copy so the callback can read the code.
			final String _code = code;

			new GetCountries(new BaseRequest.Callback() {
				@Override
				public void onResult(BaseRequest.Status status, Response response) {
					switch (status) {

					case Success:

						Country country = null;
						
						// The isoCode compare is exact and case-sensitive, and the first match
						// wins; a saved "GB" against an item "gb" finds nothing and gives message
						// 2.
						for (Country c: ((CountriesResponse) response).getItems())
						{
							if (c.isoCode.equals(_code))
								
							{
								
								country = c;
								
								break;
								
							}
							
						}

					// The spinner is dismissed before the result is posted.
					dismissProgress();
						
							if (country != null)
							
							{
								
							postMessage(1, country);
								
							}
						
							else
							
							{
								
							postMessage(2, null);
								
							}

							break;

					// Every status other than Success ends the same way as a search with no match.
					default:

						dismissProgress();
						
						postMessage(2, null);

						break;

					}
				}

			});

		}
	}

	public MapFragment getMapFragment() {
		return mapFragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.lease_activity);

		progressDialog = new ProgressDialog(this);

		progressDialog.setIndeterminate(true);

		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);

		progressDialog.setCancelable(false);

		// A fresh start shows the map, then either starts the local search or places the lease
		// fragment.
		if (savedInstanceState == null) {

			showMapFragment();

			localSearch = getIntent().getBooleanExtra("LOCAL", false);

			if (localSearch) {

				searchLocal(R.id.container);

				return;

			}

			else {

				replaceFragment(new LeaseFragment(), R.id.container, false);

			}

		}

		else {

			// On recreation only the flag and the lease fragment are restored.
			localSearch = savedInstanceState.getBoolean("LOCAL");

			replaceFragment(new LeaseFragment(), R.id.container, false);

		}

	}

	@Override
	protected void onDestroy() {
		// A search still running when the screen goes must not leave the spinner's window behind.
		progressDialog.dismiss();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {

		outState.putBoolean("LOCAL", localSearch);

		super.onSaveInstanceState(outState);

	}

}
