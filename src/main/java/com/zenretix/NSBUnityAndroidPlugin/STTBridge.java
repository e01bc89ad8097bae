/*
 * Gives Unity two speech paths: the static OpenSpeechToText launches the system recognizer through
 * an intent on UnityPlayer.currentActivity, while instance methods forward recording and speech
 * output calls to the STTActivity built in the constructor. The language lives in a static field
 * read by both paths.
 */
package com.zenretix.NSBUnityAndroidPlugin;

import android.content.Intent;
import android.speech.RecognizerIntent;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

class STTBridge {
    UnityPlayerActivity main          = null;
    STTActivity         stt_activity;
    protected static int RESULT_SPEECH    = 1;
    /**
     * Static, so a value set through any instance also applies to later OpenSpeechToText calls and
     * to STTActivity objects built afterwards.
     */
    protected static String languageSpeech = "ko-KR";

    public  static  void OpenSpeechToText(String _msg) {
        Intent intent= new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);

        intent.putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, true) ;
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE,languageSpeech) ;
        intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_PREFERENCE, languageSpeech);
        intent.putExtra(RecognizerIntent.EXTRA_ONLY_RETURN_LANGUAGE_PREFERENCE, true) ;
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_MINIMUM_LENGTH_MILLIS, new Long(5000)) ;
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(3000)) ;
        intent.putExtra(RecognizerIntent.EXTRA_SPEECH_INPUT_POSSIBLY_COMPLETE_SILENCE_LENGTH_MILLIS, new Long(3000)) ;

        // An empty message adds no prompt extra.
        if(!"".equals(_msg)) {
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, _msg);
        }

        // The recognizer's answer returns to the current activity's onActivityResult with request
        // code RESULT_SPEECH.
        UnityPlayer.currentActivity.startActivityForResult(intent, RESULT_SPEECH);
    }

    public STTBridge(UnityPlayerActivity _unity) {

        main = _unity;

        stt_activity = new STTActivity(main, languageSpeech); // STT Instance.
    }

    public void SettingSpeechToText(String _language) {
        languageSpeech = _language;
        // The STTActivity got the language at construction, so its own copy must be updated as
        // well.
        stt_activity.languageSpeech = _language;
    }

    public void StartRecording() {
        stt_activity.OnStartRecording();
    }

    public void StopRecording() {
        stt_activity.OnStopRecording();
    }

    public void OpenTextToSpeed(String _msg) {

        stt_activity.OnStartSpeak( _msg);
    }

    public void SettingTextToSpeed(String _language, float _pitch, float _speechRate) {

        stt_activity.OnSettingSpeak(_language, _pitch, _speechRate);
    }

    public  void StopTextToSpeed() {

        stt_activity.OnStopSpeak();
    }

}
