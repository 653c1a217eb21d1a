/*
 * Checks that a key given to PepperTalk.setGoogleServerKey on a fresh app is the value
 * PepperUtils.getGoogleServerKey then reads for that app.
 */
package com.solnevex.peppertalk.util;

import android.app.Application;

import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.testing.TalkTestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class GoogleServerKeyTest {

    @Test
    public void setGoogleServerKeyStoresTheKeyWhereTheLibraryReadsIt() {
        Application app = TalkTestSupport.freshApp();
        PepperTalk.getInstance(app).setGoogleServerKey("k");
        assertEquals("k", PepperUtils.getGoogleServerKey(app));
    }
}
