/*
 * Checks that the banner ad follows the stored pro flag, and that the premium store's answer,
 * delivered on the main looper, overwrites that flag.
 */
package com.briverio.merec.asexm.activity.music.picker;

import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.briverio.merec.asexm.R;
import com.briverio.merec.asexm.helper.SharedValues;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

public class MonetizationTest extends PickerTestBase {

    @Test
    public void aUserWhoIsNotProSeesTheAd() {
        ActivityMusicPicker activity = startPicker().get();
        TextView adView = activity.findViewById(R.id.ad_view);

        // The ad view is read as a TextView here, and its text is "Ad".
        assertEquals(View.VISIBLE, adView.getVisibility());
        assertEquals("Ad", adView.getText().toString());
        assertFalse(SharedValues.getSharedValues(context).isPro());
    }

    @Test
    public void aProUserSeesNoAdAndTheStoreAnswerIsStored() {
        // Pro is stored before the start, so the manager hides the ad instead of loading it.
        SharedValues.getSharedValues(context).setPro(true);
        ActivityMusicPicker activity = startPicker().get();

        assertEquals(View.GONE, activity.findViewById(R.id.ad_view).getVisibility());
        // Idling delivers the store's answer, which replaces the stored pro flag.
        shadowOf(Looper.getMainLooper()).idle();
        // the store stand-in finds no purchase
        assertFalse(SharedValues.getSharedValues(context).isPro());
    }
}
