/*
 * Receives push messages and token updates from Firebase Cloud Messaging. Each received message is
 * logged and traced, then shown as a notification taken from the notification payload or, failing
 * that, from the data payload. A new non-empty token is stored on WorldPhone and triggers
 * connectAndReconfigure(false) on GanymedeManager.
 */
package com.talradex.messaging;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.talradex.GanymedeManager;
import com.talradex.WorldPhone;
import com.talradex.helpers.Consts;

public class WorldPhoneFirebaseMessagingService extends FirebaseMessagingService {

    public WorldPhoneFirebaseMessagingService() {
        super();
    }

    /**
     * Stores the token before reconnecting, so the reconfiguration runs after the new token is
     * already set.
     */
    private void handlePushToken(String token) {
        WorldPhone.getInstance().setGcmToken(token);
        GanymedeManager.getInstance().connectAndReconfigure(false);
    }

    @Override
    public void onMessageReceived(RemoteMessage message) {
        WorldPhone.getInstance().getDiagnostics().log("WorldPhone: Push received");
        WorldPhone.getInstance().getDiagnostics().traceStep(Consts.SigninEvent.PushReceived);
        // The notification payload wins only if it has both a title and a body. Otherwise the data
        // map must hold both "title" and "message". If neither holds, nothing is shown, though the
        // log and trace above still run.
        if (message.getNotification() != null && message.getNotification().getTitle() != null && message.getNotification().getBody() != null) {
            WorldPhone.getInstance().showNotification(message.getNotification().getTitle(), message.getNotification().getBody());
        } else if (message.getData() != null && message.getData().containsKey("title") && message.getData().containsKey("message")) {
            WorldPhone.getInstance().showNotification(message.getData().get("title"), message.getData().get("message"));
        }
    }

    @Override
    public void onNewToken(String token) {
        // An empty token is dropped without storing it or reconnecting.
        if(!token.isEmpty()) {
            WorldPhone.getInstance().setGcmToken(token);
            handlePushToken(token);
        }
    }
}
