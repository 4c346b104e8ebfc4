/*
 * Base for the sign-up screens. It holds the device identifiers, the current mobile number and the
 * Norwood client that subclasses send their requests through. It also supplies helpers: a
 * notification token that is never null, a delayed post that makes a step end no earlier than a
 * set time after a start, and showing or hiding the keyboard for an input view. postAfterDelay
 * uses the handler created in onCreate, so it can only post delayed work after that call.
 */
package account;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import androidx.fragment.app.Fragment;

import com.talradex.WorldPhone;
import com.talradex.client.NorwoodClient;

public class SignUpBaseFragment extends Fragment {

  protected Handler handler;
  protected String imsi;
  protected String mac;
  protected String mobileNumber;
  protected String lastNumber = "";
  protected final NorwoodClient client = WorldPhone.getInstance().getNorwoodClient();


  protected String getNotificationToken() {
    final String gcmToken = WorldPhone.getInstance().getGcmToken();
    // A missing token becomes an empty string, so callers can pass it straight to the client.
    return gcmToken == null ? "" : gcmToken;
  }

  // Runs the runnable once at least expectedInterval has passed since startTime
  protected void postAfterDelay(final Runnable runnable, final long startTime, final long expectedInterval) {
    final long currentTime = System.currentTimeMillis();
    // For example, with startTime 1000, now 6000 and an interval of 20000, 5000 ms have passed
    // and the runnable is posted 15000 ms later. If 25000 ms had passed, it would run at once.
    final long elapsed = currentTime - startTime;
    if (elapsed >= expectedInterval) {
      runnable.run();
    }
    else {
      handler.postDelayed(runnable, expectedInterval-elapsed);
    }
  }

  protected void showKeyboard(final boolean show, final View anchor) {
    getActivity().getWindow().setSoftInputMode(show ?
            WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE : WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    final InputMethodManager inputMethodManager = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
    if (!show) {
      // Hiding needs only the anchor's window token. Showing first gives the anchor focus so the
      // keyboard has a target.
      inputMethodManager.hideSoftInputFromWindow(anchor.getWindowToken(), 0);
      return;
    }
    anchor.requestFocus();
    inputMethodManager.showSoftInput(anchor, InputMethodManager.SHOW_IMPLICIT);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    handler = new Handler();
  }

  @Override
  public void onPause() {
    super.onPause();
  }
}
