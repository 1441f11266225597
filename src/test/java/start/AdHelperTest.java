/*
 * Tests AdHelper, a singleton, so each test calls Host.start first to clear the kept instance and
 * ad flags. The first test loads a rewarded video that never becomes ready and expects a toast
 * when it is shown. The second checks that destroying the activity drops AdHelper's hold on it.
 */
package start;

import com.lorveto.Host;
import com.lorveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    @Test
    public void rewardedVideoWithNoFillTellsTheUserNoVideoIsAvailable() throws Exception {
        Host.start();
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        AdHelper ads = AdHelper.getInstance(activity);
        ads.initAdMobRewardedVideo();
        // One idle lets the load attempt finish; no video is ready afterward.
        Host.idle(0);
        assertFalse(ads.isVideoReady());

        ads.showRewardedVideo();
        assertEquals(activity.getString(R.string.video_unavailable), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aDestroyedActivityIsNotKept() throws Exception {
        Host.start();
        ActivityController<StartActivity> controller = Robolectric.buildActivity(StartActivity.class).setup();
        AdHelper ads = AdHelper.getInstance(controller.get());
        controller.pause().stop().destroy();
        // After destroy, mContext must be null, so the destroyed activity is not kept.
        assertNull(ads.mContext);
    }
}
