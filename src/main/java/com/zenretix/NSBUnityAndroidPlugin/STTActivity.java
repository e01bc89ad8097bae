/*
 * Wraps the platform SpeechRecognizer and TextToSpeech for one Unity activity. Recognition runs on
 * the UI thread: the first OnStartRecording creates the recognizer and its listener, and later
 * calls reuse both, only starting a new session. Recognised text and error codes go out through
 * UnitySendMessage. TextToSpeech is created in the constructor, and the speak, setting and stop
 * calls all act on that one engine.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.content.Intent;
import android.os.Bundle;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.speech.tts.TextToSpeech;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Speech to text through the platform SpeechRecognizer and text to speech through TextToSpeech.
 * Recognised text and errors go to Unity's game object MainActivity.UnityObject, one method per kind.
 */
class STTActivity {
    static final String UNITY_PARTIAL_RESULT = "OnPartialSpeechResult";
    static final String UNITY_RESULT = "OnSpeechResult";
    static final String UNITY_ERROR = "OnSpeechError";

    UnityPlayerActivity activity;
    String languageSpeech;
    private SpeechRecognizer recognizer;
    private final TextToSpeech tts;

    STTActivity(UnityPlayerActivity activity, String language) {
        this.activity = activity;
        this.languageSpeech = language;
        tts = new TextToSpeech(activity, status -> MainActivity.LogInfo(bluetoothConstants.INTERFACE_TAG, "TextToSpeech init: " + status));
    }

    /**
     * Takes the best candidate only, e.g. ["hello", "yellow"] gives "hello"; a bundle with no list
     * or an empty list gives "", so Unity always gets a string.
     */
    private static String first(Bundle results) {
        ArrayList<String> texts = results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
        return texts == null || texts.isEmpty() ? "" : texts.get(0);
    }

    void OnStartRecording() {
        // SpeechRecognizer must be created and called on the main thread, so both creation and
        // startListening are posted there.
        activity.runOnUiThread(() -> {
            if (recognizer == null) {
                recognizer = SpeechRecognizer.createSpeechRecognizer(activity);
                recognizer.setRecognitionListener(new RecognitionListener() {
                    public void onReadyForSpeech(Bundle params) {}
                    public void onBeginningOfSpeech() {}
                    public void onRmsChanged(float rmsdB) {}
                    public void onBufferReceived(byte[] buffer) {}
                    public void onEndOfSpeech() {}
                    public void onEvent(int eventType, Bundle params) {}

                    // The platform's numeric error code goes to Unity as a decimal string.
                    public void onError(int error) {
                        UnityPlayer.UnitySendMessage(MainActivity.UnityObject, UNITY_ERROR, String.valueOf(error));
                    }

                    public void onPartialResults(Bundle partialResults) {
                        UnityPlayer.UnitySendMessage(MainActivity.UnityObject, UNITY_PARTIAL_RESULT, first(partialResults));
                    }

                    public void onResults(Bundle results) {
                        UnityPlayer.UnitySendMessage(MainActivity.UnityObject, UNITY_RESULT, first(results));
                    }
                });
            }
            // languageSpeech is read at each start, so a changed value takes effect with the next
            // recording.
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE, languageSpeech);
            // Without this flag the recognizer makes no onPartialResults calls, and Unity gets no
            // partial results.
            intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true);
            recognizer.startListening(intent);
        });
    }

    void OnStopRecording() {
        activity.runOnUiThread(() -> {
            // Calling stop before any start does nothing, because the recognizer is still null.
            if (recognizer != null) recognizer.stopListening();
        });
    }

    void OnStartSpeak(String msg) {
        // QUEUE_FLUSH drops whatever is playing or queued, so each call replaces the previous
        // utterance. Every call uses the same utterance ID.
        tts.speak(msg, TextToSpeech.QUEUE_FLUSH, null, "NSB");
    }

    void OnSettingSpeak(String language, float pitch, float rate) {
        // The language is a BCP 47 tag such as "en-US". The result of setLanguage is ignored, so
        // Unity is not told about an unsupported language.
        tts.setLanguage(Locale.forLanguageTag(language));
        tts.setPitch(pitch);
        tts.setSpeechRate(rate);
    }

    void OnStopSpeak() {
        tts.stop();
    }
}
