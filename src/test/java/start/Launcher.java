/*
 * Runs the app end to end: it builds the launcher activity from the manifest's launch intent,
 * idles, answers the consent dialog, then waits in 100 ms steps for the next activity. It builds
 * that activity, idles one second, and prints its title and each row. Unlike the tests, it does
 * not call Host.start, so only the media info provider is set here.
 */
package start;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lorveto.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.time.Duration;

import catalog.CatalogServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, which plays Android's part: the host's set-up, then the
 * manifest's launcher activity, the consent dialog answered as -Dconsent says (no by default), and
 * the ringtone list that MainActivity shows. Run by the README's start command; it asserts nothing.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h2000dp")
public class Launcher {

    @Test
    public void run() throws Exception {
        // Uses the same stub catalog as the tests, served on port 0, with its address published in
        // a system property.
        CatalogServer server = new CatalogServer(new File("stubs/catalog"), 0);
        System.setProperty("catalog.server", server.address());
        // Every media source reports a 3000 ms duration.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(3000, 0);
            }
        });
        Application app = RuntimeEnvironment.getApplication();
        // The launcher activity is taken from the manifest through the package manager rather than
        // named in code.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity start = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(Activity.class), launch).setup().get();
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Idling runs the posted work, so the consent dialog, if any, is showing before the check.
        looper.idle();

        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("== Consent dialog ==");
            printTexts(dialog.getWindow().getDecorView());
            // Any value other than "yes", in any case, presses No.
            boolean yes = "yes".equalsIgnoreCase(System.getProperty("consent", "no"));
            System.out.println("-> pressing " + (yes ? "Yes" : "No"));
            dialog.findViewById(yes ? R.id.consentYes : R.id.consentNo).performClick();
        }

        Intent next = null;
        // Polls for up to 60000 ms, i.e. 600 steps of 100 ms. If no activity starts, next stays
        // null and the build below throws.
        for (int waited = 0; next == null && waited < 60000; waited += 100) {
            looper.idleFor(Duration.ofMillis(100));
            next = shadowOf(start).getNextStartedActivity();
        }
        Activity main = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName())
                .asSubclass(Activity.class), next).setup().get();
        looper.idleFor(Duration.ofSeconds(1));

        System.out.println("== " + main.getClass().getSimpleName() + " ==");
        if (ShadowToast.getTextOfLatestToast() != null) {
            System.out.println("Toast: " + ShadowToast.getTextOfLatestToast());
        }
        System.out.println(((TextView) main.findViewById(R.id.txtTitle)).getText());
        ViewGroup list = (ViewGroup) main.findViewById(R.id.rintoneList);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView title = (TextView) row.findViewById(R.id.txtRingtoneTitle);
            // Ad rows have no ringtone title view, so they take the else branch.
            if (title != null) {
                TextView size = (TextView) row.findViewById(R.id.txtRingtoneSize);
                // Pads the title to 16 characters and the size to 14 so the columns line up;
                // dimmed rows are marked locked.
                System.out.println(String.format("  %-16s %-14s %s", title.getText(), size.getText(),
                        row.getAlpha() < 1f ? "[locked]" : ""));
            } else {
                System.out.println("  [ad] " + ((TextView) row.findViewById(R.id.txtAppTitle)).getText());
            }
        }
        server.stop();
    }

    /**
     * Walks the view tree depth first and prints only TextViews that are visible. Groups are
     * searched whatever their own visibility.
     */
    private static void printTexts(View view) {
        if (view instanceof TextView && view.getVisibility() == View.VISIBLE) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
