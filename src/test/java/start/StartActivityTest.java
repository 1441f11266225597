/*
 * Robolectric tests of StartActivity's first start: a consent dialog whose answer becomes the npa
 * value, both in AdHelper's consent bundle for ad requests and in the "izzy_ringtones"
 * preferences, followed by a splash that opens MainActivity and finishes. Each test calls
 * Host.start before building anything, then advances time with Host.idle, measured against the
 * app's splashDuration resource.
 */
package start;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.text.Layout;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorveto.Host;
import com.lorveto.MainActivity;
import com.lorveto.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {
    /**
     * Read in setUp; tests idle one short of it and then exactly it to pin when the splash ends.
     */
    int splash;

    @Before
    public void setUp() throws Exception {
        Host.start();
        splash = RuntimeEnvironment.getApplication().getResources().getInteger(R.integer.splashDuration);
    }

    StartActivity start() {
        // setup() takes the activity through create, start and resume; Host.idle(0) then gives
        // work due at once, such as callbacks posted to the main looper, a chance to run before a
        // test looks for the dialog.
        StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
        Host.idle(0);
        return activity;
    }

    /** Presses the consent dialog's button; returns the npa that the next ad request carries. */
    String answer(StartActivity activity, int button) {
        // The latest dialog shown; the asserts on either side of the click check that the button
        // both answers and dismisses it.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(button).performClick();
        assertFalse(dialog.isShowing());
        // Read back from AdHelper's instance: "0" after yes and "1" after no in these tests.
        return AdHelper.getInstance(activity).consent.getString("npa");
    }

    @Test
    public void firstStartAsksConsentThenSplashOpensMain() {
        StartActivity activity = start();
        assertEquals("0", answer(activity, R.id.consentYes));
        // The same answer is also saved, so it outlives this activity.
        assertEquals("0", activity.getSharedPreferences("izzy_ringtones", Context.MODE_PRIVATE).getString("npa", null));

        // If splash were 3000, nothing has started at 2999 and MainActivity starts at 3000, so the
        // launch comes exactly splashDuration after the answer.
        Host.idle(splash - 1);
        assertNull(shadowOf(activity).getNextStartedActivity());
        Host.idle(1);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theConsentQuestionShowsWhole() {
        start();
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The question is the first child of the content view's first child, so reordering those
        // views breaks this lookup.
        TextView question = (TextView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
        Layout layout = question.getLayout();
        // The last line's bottom must fit in the height left after top and bottom padding, or the
        // text is clipped.
        assertTrue(layout.getLineBottom(layout.getLineCount() - 1) <= question.getHeight() - question.getTotalPaddingTop() - question.getTotalPaddingBottom());
    }

    @Test
    public void answerNoIsKeptSoALaterStartGoesStraightOn() {
        StartActivity first = start();
        assertEquals("1", answer(first, R.id.consentNo));
        assertEquals("1", first.getSharedPreferences("izzy_ringtones", Context.MODE_PRIVATE).getString("npa", null));
        Dialog asked = ShadowDialog.getLatestDialog();

        StartActivity later = start();
        // The latest dialog is still the first one, so the second start showed none because the
        // saved "no" was found.
        assertSame(asked, ShadowDialog.getLatestDialog());
        Host.idle(splash);
        assertEquals(MainActivity.class.getName(), shadowOf(later).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backDuringSplashOpensNothing() {
        StartActivity activity = start();
        answer(activity, R.id.consentNo);
        // After back, a full splash of idling starts nothing, so the pending launch is dropped.
        activity.onBackPressed();
        Host.idle(splash);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
