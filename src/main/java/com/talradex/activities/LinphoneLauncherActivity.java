/*
 * Acts as the launcher gate, running steps in a fixed order before opening the main activity.
 * First comes the terms screen, shown when the bundled license file's MD5 differs from the stored
 * checksum. Then come sign-up, the tutorial, the runtime permissions, and finally starting
 * LinphoneService and waiting for it. Each screen step is started for a result, and
 * onActivityResult records it and calls proceed again. Two static flags steer the permission flow:
 * permissionPending while a system request is open, and launchBlocked once the explanation screen
 * has been shown. ServiceWaitThread polls until the service is ready and then posts onServiceReady
 * through the handler.
 */
package com.talradex.activities;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.talradex.WorldPhone;
import com.talradex.helpers.AppPreferences;
import com.talradex.helpers.SecurePreferences;
import com.talradex.services.LinphoneService;
import com.talradex.worldphone.R;

import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class LinphoneLauncherActivity extends Activity {
	private ServiceWaitThread waitThread;
	/**
	 * Created in onCreate on the main thread; ServiceWaitThread posts onServiceReady through it so
	 * proceed runs on the UI thread.
	 */
	private Handler handler;
	/**
	 * Static, so it is shared by every launcher instance. It is set when a system request goes out
	 * and cleared in onRequestPermissionsResult and onCreate; waitForPermissions polls it.
	 */
	private static boolean permissionPending;
	private static boolean launchBlocked;

	/**
	 * Set by isLicenseChanged; saved to preferences only after the terms screen returns OK
	 * (request 1).
	 */
	private String licenseChecksum = "";


	/**
	 * Writes two lowercase hex digits per byte; the b & 0xff mask keeps negative bytes positive,
	 * so byte -1 gives "ff" rather than "ffffffff".
	 */
	private static String toHex(byte[] bytes)

	{
		StringBuilder sb = new StringBuilder(bytes.length * 2);

		for (byte b: bytes)
		{
			sb.append(String.format("%02x", b & 0xff));
		}

		return sb.toString();
	}

	/**
	 * Returns early without checking when the API level is below M or a request or block is
	 * active; it then reports !permissionPending. Otherwise it collects each of the seven
	 * permissions not yet granted. If any of them should show a rationale, the explanation screen
	 * opens; otherwise, when requestIfNeeded is set, all missing permissions are requested
	 * together. Whenever anything is missing the result is false, and it is true only when all are
	 * granted and nothing is pending.
	 */
	public static boolean checkPermissions(final Activity activity,
										   boolean requestIfNeeded) {

		if ((android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) && (!permissionPending) && (!launchBlocked)) {
			final List<String> mPermissionsList = new ArrayList<String>();

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {

				mPermissionsList.add(Manifest.permission.READ_CONTACTS);

			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {

				mPermissionsList
						.add(Manifest.permission.ACCESS_COARSE_LOCATION);

			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {

				mPermissionsList.add(Manifest.permission.RECORD_AUDIO);

			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				mPermissionsList.add(Manifest.permission.READ_EXTERNAL_STORAGE);

			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

				mPermissionsList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

				mPermissionsList.add(Manifest.permission.CALL_PHONE);

			}

			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.READ_PHONE_STATE) != PackageManager.PERMISSION_GRANTED) {

				mPermissionsList.add(Manifest.permission.READ_PHONE_STATE);

			}

			if (mPermissionsList.size() > 0)

			{

				final ArrayList<String> explanations = new ArrayList<String>();

				for (String s: mPermissionsList)

				{

					// The rationale flag is true for a permission the user refused earlier without
					// choosing to never be asked.
					if (ActivityCompat.shouldShowRequestPermissionRationale(activity, s))

					{

						explanations.add(s);

					}

				}

				if (explanations.size() > 0)

				{

					showPermissionExplanation(explanations, activity);

				}

				else if (requestIfNeeded)

				{

					permissionPending = true;
					// Request code 1 matches the check in onRequestPermissionsResult.
					ActivityCompat.requestPermissions(activity,
							mPermissionsList
									.toArray(new String[mPermissionsList.size()]),
							1);

				}

				return false;
			}
		}

		return !permissionPending;

	}

	/**
	 * Does nothing for a null or empty list or while launch is blocked. Otherwise it opens the
	 * explanation screen with the list under the extra key spelled exactly as here, blocks the
	 * launch, and closes the calling activity.
	 */
	public static void showPermissionExplanation(ArrayList<String> list,
												 Activity activity) {
		if ((list != null) && (list.size() > 0) && (!launchBlocked)) {
			Intent i = new Intent(activity, PermissionsExplanationActivity.class);
			Bundle bundle = new Bundle();
			bundle.putStringArrayList("permisssionList", list);
			i.putExtras(bundle);
			activity.startActivity(i);
			// Nothing is checked or requested again until the explanation's Retry releases the launch.
			launchBlocked = true;

			activity.finish();
		}
	}

	/**
	 * Resets the digest, feeds the stream in bufferSize chunks until read returns -1, and returns
	 * the digest as lowercase hex.
	 */
	private static String computeDigest(InputStream is, MessageDigest md, int bufferSize) throws IOException {
		md.reset();
		byte[] bytes = new byte[bufferSize];
		int numBytes;

		while ((numBytes = is.read(bytes)) != -1) {
			md.update(bytes, 0, numBytes);
		}

		return toHex(md.digest());
	}

	/**
	 * Hashes the raw license resource and compares it, ignoring case, with the stored checksum. A
	 * missing stored value on first run counts as changed. Any failure while hashing becomes a
	 * RuntimeException.
	 */
	private boolean isLicenseChanged() {
		AppPreferences.getInstance(this);
		String checksum = WorldPhone.getInstance().getPreferences().getString2(getString(R.string.pref_license_checksum_key), null);
		InputStream license = getResources().openRawResource(R.raw.license);
		MessageDigest messageDigest = null;

		try {
			messageDigest = MessageDigest.getInstance("MD5");
			licenseChecksum = computeDigest(license, messageDigest, license.available());
		} catch (Exception e) {
			throw new RuntimeException("Can not get MD5 digest message from license file");
		}

		return (!licenseChecksum.equalsIgnoreCase(checksum));
	}

	/**
	 * Runs the first unfinished step and starts it for a result. For example, on a first run the
	 * license counts as changed, so the terms screen opens; after OK the checksum is saved and
	 * proceed moves on to sign-up, then the tutorial. Only after those does it reach permissions
	 * and the service.
	 */
	private void proceed() {
		AppPreferences.getInstance(LinphoneLauncherActivity.this);
		SecurePreferences prefs = WorldPhone.getInstance().getPreferences();
		Intent intent;

		if (isLicenseChanged()) {
			intent = new Intent(this, TandCActivity.class);
			startActivityForResult(intent, 1);
		} else if (!prefs.getBoolean2("signUpCompleted", false)) {
			intent = new Intent(this, SignUpActivity.class);
			startActivityForResult(intent, 2);
		} else if (!prefs.getBoolean2("tutorialCompleted", false)) {
			intent = new Intent(this, TutorialActivity.class);
			startActivityForResult(intent, 3);
		} else {
			// While permissions are missing, a background thread waits for the open request to end
			// and then runs proceed again.
			if (!checkPermissions(this, true)) {
				waitForPermissions(true);
				return;
			}

			if (!launchBlocked) {
				// Once the service is ready, the launch intent's data goes on to the main
				// activity. Otherwise the service is started and polled, and onServiceReady calls
				// proceed again, which then takes this branch.
				if (LinphoneService.isReady()) {
					startActivity(new Intent().setClass(this, LinphoneActivity.class).setData(getIntent().getData()));
					finish();
				} else if (!LinphoneService.isReady()) {
					startService(new Intent("android.intent.action.MAIN").setClass(this, LinphoneService.class));
					waitThread = new ServiceWaitThread();
					waitThread.start();
				}
			}
		}
	}

	private void onServiceReady() {
		LinphoneService.getInstance().setActivityToLaunch(LinphoneActivity.class);

		proceed();
	}

	public static void setLaunchBlocked(boolean launchBlocked) {
		LinphoneLauncherActivity.launchBlocked = launchBlocked;
	}

	/**
	 * Polls the flag every 20 ms off the UI thread. Because of the finally block, proceed is
	 * posted even after an interrupt whenever proceedWhenDone is set.
	 */
	private void waitForPermissions(final boolean proceedWhenDone) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					while (permissionPending) Thread.sleep(20);
				} catch (InterruptedException e) {
					return;
				}
				finally {
					if (proceedWhenDone) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								proceed();
							}
						});
					}
				}
			}
		}).start();
	}

	@SuppressLint("CommitPrefEdits")
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		AppPreferences.getInstance(this);

		if (resultCode == RESULT_OK) {
			if (requestCode == 1) {
				WorldPhone.getInstance().getPreferences().putString2(getString(R.string.pref_license_checksum_key), licenseChecksum, SecurePreferences.CommitMode.Apply);
			} else if (requestCode == 2) {
				WorldPhone.getInstance().getPreferences().putBoolean("signUpCompleted", true, SecurePreferences.CommitMode.Apply);
			} else if (requestCode == 3) {
				WorldPhone.getInstance().getPreferences().putBoolean("tutorialCompleted", true, SecurePreferences.CommitMode.Apply);
			}

			proceed();
		} else {
			//Running service must be closed if any agreements don't accepted
			stopService(new Intent("android.intent.action.MAIN").setClass(this, LinphoneService.class));
			finish();
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Records the first launch date once, as dd-MM-yyyy, only while "insd" is absent or empty.
		if (WorldPhone.getInstance().getPreferences().getString2("insd", "").isEmpty()){
			SimpleDateFormat df = new SimpleDateFormat("dd-MM-yyyy");
			String curDate = df.format(Calendar.getInstance().getTime());
			WorldPhone.getInstance().getPreferences().putString2("insd", curDate, SecurePreferences.CommitMode.Apply);
		}

		// Sets the log tag to the app name and turns logging on unless disable_every_log is true.
		new org.linphone.mediastream.Log(getResources().getString(R.string.app_name), !getResources().getBoolean(R.bool.disable_every_log));
		org.linphone.mediastream.Log.i("LauncherActivity", "started");
		setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		handler = new Handler();

		// Resets the static flag so a value left by an earlier instance cannot hold up this
		// launch.
		permissionPending = false;

		proceed();
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Stored so that proceed forwards the new intent's data to the main activity.
		setIntent(intent);
		proceed();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)

	{
		// For request 1, a granted READ_PHONE_STATE starts the service unless the service or the
		// app is already ready, and each denied permission is collected for the explanation
		// screen.
		ArrayList<String> explanations = new ArrayList<String>();
		if (grantResults.length > 0) {
			if (requestCode == 1) {
                for (int index = 0; index < permissions.length; index++) {
                    if (permissions[index].equals(Manifest.permission.READ_PHONE_STATE) && grantResults[index] == PackageManager.PERMISSION_GRANTED) {
                        if (!LinphoneService.isReady() && !WorldPhone.getInstance().isReady())
                            WorldPhone.getInstance().startService(new Intent("android.intent.action.MAIN").setClass(WorldPhone.getInstance(), LinphoneService.class));
                    } else if (grantResults[index] == PackageManager.PERMISSION_DENIED) {
                        explanations.add(permissions[index]);
                    }
                }
                // Refused permissions (for good, too) are explained instead of asked for again.
                showPermissionExplanation(explanations, this);
            }
		}
		// Clearing this releases the waitForPermissions thread, also when an interrupted request
		// returns empty arrays.
		permissionPending = false;
	}

	@Override
	public void onResume() {
		super.onResume();

		// When the main activity is running and a permission is now missing, that activity is
		// closed and the launcher runs proceed again after the request. A RuntimeException here is
		// ignored.
		try {
			if (!permissionPending) {
				if (LinphoneActivity.getInstance() != null) {
					if (!checkPermissions(this, true)) {
						LinphoneActivity.getInstance().finish();
						waitForPermissions(true);
					}
				}
			}
		} catch (RuntimeException re) {}

	}

	/**
	 * Polls service readiness every 30 ms; an interrupt ends the thread with a RuntimeException.
	 * Readiness is handed to the UI thread through the handler.
	 */
	private class ServiceWaitThread extends Thread {
		public void run() {
			while (!LinphoneService.isReady()) {
				try {
					sleep(30);
				} catch (InterruptedException e) {
					throw new RuntimeException("waiting thread sleep() has been interrupted");
				}
			}
			handler.post(new Runnable() {
				@Override
				public void run() {
					onServiceReady();
				}
			});
			waitThread = null;
		}
	}
}
