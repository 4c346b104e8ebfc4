/*
 * Runs one leg of a scripted call test described by a JSON string. The constructor reads the
 * config, sets Wi-Fi to match the network type, and switches to the configured account type if
 * needed, blocking on a message loop until registration succeeds or the retries run out.
 * notifyCallback then requests the callback URL when one is given, and onResult places the
 * outgoing call for the A party. startTest later plays a DTMF sequence on a background thread
 * while a call is streaming.
 */
package app.voicemail;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.talradex.LinphoneManager;
import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;
import com.talradex.ui.AddressText;

import java.util.Iterator;

import sip.SipUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.linphone.core.LinphoneCall;
import org.linphone.core.LinphoneCore;

import api.BaseRequest;
import api.EncodedUrlRequest;
import responses.Response;

public class PhoneTest implements BaseRequest.Callback
{
	private String phoneNumber = "";
	/**
	 * Same unit as the value passed to isDurationReached; zero or less means the duration is never
	 * reached.
	 */
	private long duration = 0;
	private Consts.AccountType accountType = Consts.AccountType.Personal;
	Consts.NetworkType networkType = Consts.NetworkType.Wifi;
	private String testId = "";
	private String callbackUrl = "";
	Consts.TestLeg partyType = Consts.TestLeg.APartyTest;
	private MediaPlayer player = null;
	private int retryCount = 0;
	/**
	 * Guards playDtmfSequence, so a second start while a sequence is playing returns at once.
	 */
	boolean running= false;
	JSONObject json = null;
	Handler handler;
	public PhoneTest(Consts.TestLeg leg, String testDetails)
	{
		partyType = leg;
		parseConfig(testDetails);
		try
		{
			final WifiManager wifiManager = (WifiManager)WorldPhone.getInstance().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			// Only GSM and Wifi change the radio, and the 5-second wait follows only a fresh
			// enable; any other network type leaves Wi-Fi as it is.
			switch(networkType)
			{
				case GSM:
				{
					if(wifiManager.isWifiEnabled())
					{
						wifiManager.setWifiEnabled(false);
					}
					break;
				}
				case Wifi:
				{
					if(!wifiManager.isWifiEnabled())
					{
						wifiManager .setWifiEnabled(true);
						Thread.sleep(5000);
					}
					break;
				}
			}
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
		if(!WorldPhone.getInstance().getActiveAccount().getAccountType().equals(accountType))
		{
			// The switch posts to a Handler of this thread, so the looper is prepared first.
			Looper.prepare();
			WorldPhone.getInstance().applyAccountSwitch(accountType, true);
			if(handler==null)
			{
				handler = new Handler();
			}
			// Poll until the switched account is registered, then continue the test
			handler.postDelayed(new Runnable()
			{

				@Override
				public void run()
				{
					if(LinphoneManager.getLc().getDefaultProxyConfig() != null && LinphoneManager.getLc()
							.getDefaultProxyConfig()
							.getState()
							.equals(LinphoneCore.RegistrationState.RegistrationOk))
					{
						notifyCallback();
						Looper.myLooper().quit();
					}
					else if(retryCount < 10)
					{
						retryCount++;
						handler.postDelayed(this, 5000);
					}
					else
					{
						// Never registered: the constructor returns without the test.
						Looper.myLooper().quit();
					}
				}
			}, 10000);
			// Blocks the constructor until the poll quits the looper: at most 10 s plus 10 retries
			// of 5 s, about 60 s.
			Looper.loop();
		}
		else
		{
			notifyCallback();
		}
	}

	private boolean parseJson(final String jsonSource)
	{
		boolean success = false;
		try
		{
			json = new JSONObject(jsonSource);
			success = true;
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return success;
	}

	private void notifyCallback()
	{
		// With a callback URL, this object is passed as the request's callback; without one,
		// onResult runs at once with no status or response.
		if(!callbackUrl.isEmpty())
		{
			new EncodedUrlRequest(callbackUrl, this);
		}
		else
		{
			onResult(null, null);
		}
	}

	private void playDtmfSequence()
	{

		if(!running)
		{
			running = true;

			try
			{
				// Digits are sent as DTMF tones, "-" is a pause
				final String sequence = "3 - 3 - 3 - 1 5 3 1 5 3 - 7 - 7 - 7 - 8 5 3 1 5 3";
				String[] digits = sequence.split(" ");
				LinphoneCall call = null;
				// Uses the first call whose streams are running; with none, the loop below is
				// skipped and the test call is still cleared.
				if(LinphoneManager.getLcIfManagerNotDestroyedOrNull() != null)
				{
					Iterator<LinphoneCall> iterator = SipUtils.getCalls(LinphoneManager.getLc())
							.iterator();
					while(iterator.hasNext())
					{
						LinphoneCall candidate = iterator.next();
						if(LinphoneCall.State.StreamsRunning != candidate.getState())
						{
							continue;
						}
						call = candidate;
						break;
					}
				}

				// The whole sequence repeats while the call keeps streaming; one pass of 18 digits
				// at 500 ms and 7 pauses at 800 ms lasts about 14.6 s.
				while(call != null && call.getState().equals(LinphoneCall.State.StreamsRunning))
				{
					for(int i = 0; i < digits.length; i++)
					{
						try
						{
							if(digits[i].equals("-"))
							{
								Thread.sleep(800);
							}
							else
							{
								LinphoneCore lc = LinphoneManager.getLc();
								// The previous tone is stopped before each digit is sent to the
								// remote side and played locally.
								lc.stopDtmf();
								lc.sendDtmf(digits[i].toCharArray()[0]);
								lc.playDtmf(digits[i].toCharArray()[0], 1);
								Thread.sleep(500);
							}

						}
						catch(InterruptedException e)
						{
						}
						// Checked after every digit so a call that stops streaming ends the pass
						// early, and the outer loop then exits.
						if(!call.getState().equals(LinphoneCall.State.StreamsRunning))
						{
							break;
						}
					}
				}
				WorldPhone.getInstance().getDiagnostics().clearTestCall();
			}
			catch(Exception e)
			{
			}
			finally
			{
				running = false;
			}
		}
	}

	private void parseConfig(final String testDetail)
	{
		// Newlines and tabs are removed before parsing; a parse failure leaves every field at its
		// default.
		if(parseJson(testDetail.replace("\n", "")
				.replace("\t", "")))
		{
			// Each key is read in its own try, so a missing key keeps only that field's default.
			try
			{
				phoneNumber = json.getString("phoneNumber");
			}
			catch(JSONException e)
			{
			}
			try
			{
				testId = json.getString("testId");
			}
			catch(JSONException e)
			{
			}
			try
			{
				duration = json.getLong("duration");
			}
			catch(JSONException e)
			{
			}
			try
			{
				networkType = Consts.NetworkType.valueOf(json.getString("networkType"));
			}
			catch(JSONException e)
			{
			}
			try
			{
				callbackUrl = json.getString("callBackUrl");
			}
			catch(JSONException e)
			{
			}
			try
			{
				accountType = Consts.AccountType.valueOf(json.getString("accountType"));
			}
			catch(JSONException e)
			{
			}

		}
	}

	@Override
	public void onResult(final BaseRequest.Status status, final Response response)
	{
		// The status and response are ignored; only the A party dials, and the B party does
		// nothing here.
		if(partyType.equals(Consts.TestLeg.APartyTest))
		{
			AddressText address = new AddressText(WorldPhone.getInstance(), null);
			address.setText(phoneNumber);
			LinphoneManager.getInstance().newOutgoingCall(address);
		}
	}

	public String getPhoneNumber()
	{
		return phoneNumber;
	}

	public boolean matchesCall(final LinphoneCall callToMatch)
	{
		boolean result = false;
		try
		{
			// The A party matches any call; the B party matches when the remote contact's username
			// equals the configured number. Any exception gives false.
			switch(partyType)
			{
				case APartyTest:
				{
					result = true;
					break;
				}
				case BPartyTest:
				{
					String remoteCallId = SipUtils.getUsername(callToMatch.getRemoteContact());
					result = getPhoneNumber().equals(remoteCallId);
					break;
				}
			}
		}
		catch(Exception e)
		{

		}
		return result;

	}

	public void startTest()
	{
		// Runs on its own thread because the sequence sleeps between tones.
		new Thread(() -> playDtmfSequence()).start();
	}

	public boolean isDurationReached(final long millis)
	{
		boolean result = false;
		// Example: a duration of 30000 is reached at millis 30000 but not at 29999.
		if((duration > 0) && (millis >= duration))
		{
			result = true;
		}
		return result;
	}
}
