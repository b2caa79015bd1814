/*
 * Stand-in for the device's NativeActivity start-up under Robolectric (listed under shadows= in
 * robolectric.properties). The framework's onCreate loads the engine through the platform class
 * loader and native code, which the host doesn't have; this shadow runs only Activity.onCreate, so
 * the rest of GameActivity runs as on a device.
 */
package org.fc3.engine;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {
    @RealObject private NativeActivity real;

    @Implementation
    protected void onCreate(Bundle saved) {
        reflector(ActivityOnCreate.class, real).onCreate(saved);
    }

    @ForType(Activity.class)
    interface ActivityOnCreate {
        @Direct
        void onCreate(Bundle saved);
    }
}
