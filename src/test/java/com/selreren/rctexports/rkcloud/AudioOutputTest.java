/*
 * Drives changeAudioOutput against Robolectric's AudioManager. Mode 1 turns the speaker on and
 * mode 0 turns it off. A plugged wired headset keeps the speaker off even in mode 1. A
 * headset-unplug broadcast turns the speaker back on while mode 1 is the last mode asked for.
 */
package com.selreren.rctexports.rkcloud;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;

import com.facebook.react.bridge.ReactApplicationContext;
import com.selreren.MainApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioOutputTest {

    @Test
    public void speakerFollowsTheModeAndTheHeadset() {
        MainApplication app = MainApplication.getInstance();
        RKCloudConferenceModule module = new RKCloudConferenceModule(new ReactApplicationContext(app));
        AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
        module.changeAudioOutput(1);
        assertTrue(audio.isSpeakerphoneOn());
        module.changeAudioOutput(0);
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(true);
        module.changeAudioOutput(1);
        assertFalse(audio.isSpeakerphoneOn());
        audio.setWiredHeadsetOn(false);
        // The state extra of 0 means unplugged. The headset flag is cleared first so the module
        // sees no headset when it reacts.
        app.sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0));
        // Broadcast receivers run only when the main looper is idled, so this must come before the
        // assertion.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(audio.isSpeakerphoneOn());
    }
}
