/*
 * Receives speech recognizer callbacks and writes each recognized phrase to the app's diagnostics
 * log; every other callback does nothing. It also keeps a listening flag and can stop an attached
 * recognizer.
 */
package com.talradex.helpers;

import android.content.Context;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.SpeechRecognizer;

import com.talradex.WorldPhone;

public class VoiceRecognitionListener implements RecognitionListener {
    SpeechRecognizer recognizer;
    Context context;
    /**
     * Starts false; within this class, only stopListening changes it, resetting it to false.
     */
    boolean listening = false;

    public VoiceRecognitionListener(Context context) {
        this.context = context;
    }

    public boolean isListening() {
        return listening;
    }

    /**
     * Does nothing unless a recognizer is attached and the flag is set. Because the flag is
     * cleared, calls after the first one do nothing.
     */
    public void stopListening() {

        if (recognizer != null) {

            if (listening) {
                recognizer.stopListening();
                listening = false;
            }

        }
    }

    @Override
    public void onReadyForSpeech(Bundle params) {

    }

    @Override
    public void onBeginningOfSpeech() {

    }

    @Override
    public void onRmsChanged(float rmsdB) {

    }

    @Override
    public void onBufferReceived(byte[] buffer) {

    }

    @Override
    public void onEndOfSpeech() {

    }

    @Override
    public void onError(int error) {

    }

    @Override
    public void onResults(Bundle results) {
        if (results != null) {
            // Each candidate in RESULTS_RECOGNITION is logged separately, in the order the
            // recognizer returned them.
            for (String phrase : results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)) {
                WorldPhone.getInstance().getDiagnostics().log("Voice recognition match: " + phrase);
            }
        }
    }

    @Override
    public void onPartialResults(Bundle partialResults) {

    }

    @Override
    public void onEvent(int eventType, Bundle params) {

    }
}
