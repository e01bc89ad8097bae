// Stand-in for Unity's UnityPlayerActivity (the Unity engine, which loads this plug-in, is not available here).
// A plain Activity that makes itself Unity's current activity when created.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
