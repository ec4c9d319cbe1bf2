/*
 * Makes Activity's managed-dialog methods behave as on a device. Each of the three overrides
 * forwards its call to Activity's own code through a reflector on realActivity. The framework's
 * dialog bookkeeping then prepares and dismisses dialogs itself.
 */
package com.torbero.JustinBieber.SongMusic;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.ForType;

/**
 * Part of the host (see Host): Android's own managed dialogs. Activity.showDialog calls
 * onPrepareDialog on every show and removeDialog dismisses the dialog, where Robolectric's
 * ShadowActivity prepares a dialog only when it creates it and its removeDialog only forgets it.
 * Registered for every run in robolectric.properties.
 */
@Implements(Activity.class)
public class ManagedDialogsShadow extends ShadowActivity {

    /**
     * direct = true makes the reflector call Activity's own method instead of going back through
     * this shadow, which would call itself again.
     */
    @ForType(value = Activity.class, direct = true)
    interface AndroidActivity {
        boolean showDialog(int id, Bundle args);

        void dismissDialog(int id);

        void removeDialog(int id);
    }

    @Implementation
    @Override
    protected boolean showDialog(int id, Bundle args) {
        return reflector(AndroidActivity.class, realActivity).showDialog(id, args);
    }

    @Implementation
    @Override
    protected void dismissDialog(int id) {
        reflector(AndroidActivity.class, realActivity).dismissDialog(id);
    }

    @Implementation
    @Override
    protected void removeDialog(int id) {
        reflector(AndroidActivity.class, realActivity).removeDialog(id);
    }
}
