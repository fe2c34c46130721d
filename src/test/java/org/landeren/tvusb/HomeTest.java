package org.landeren.tvusb;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.fragments.AppGridFragment;
import org.landeren.tvusb.fragments.FilmsFragment;
import org.landeren.tvusb.fragments.HomeFragment;
import org.landeren.tvusb.fragments.NAFragment;
import org.landeren.tvusb.fragments.SettingsFragment;
import org.landeren.tvusb.fragments.TVFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 14: loading and the home screen, and the lock of an expired plan. */
public class HomeTest extends AppTest {

    private static final int[] TILES = {R.id.homeMovie1, R.id.homeMovie2, R.id.homeMovie3, R.id.homeMovie4, R.id.homeMovie5,
            R.id.homeTV1, R.id.homeTV2, R.id.homeTV3, R.id.homeTV4, R.id.homeTV5};

    private boolean hasImage(int id) {
        return ((ImageView) host.top().findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void homeShowsTilesSlidesAndMenu() throws Exception {
        home(userWithPlan());
        for (int tile : TILES) {
            assertTrue(host.waitFor(() -> hasImage(tile), WAIT));
        }
        assertTrue(host.waitFor(() -> hasImage(R.id.homeBackground), WAIT));
        assertTrue(backend.getRequests().contains("img/slide-0.png"));
        assertEquals(string(R.string.moviesButton), ((TextView) host.top().findViewById(R.id.movieButton)
                .findViewById(R.id.navButtonText)).getText().toString());
        assertNotNull(open(R.id.movieButton, FilmsFragment.class));
        assertNotNull(open(R.id.tvButton, TVFragment.class));
        assertNotNull(open(R.id.appButton, AppGridFragment.class));
        assertNotNull(open(R.id.accountButton, SettingsFragment.class));
        assertNotNull(open(R.id.homeButton, HomeFragment.class));
    }

    @Test
    public void planWithMoviesOnlyLoadsAndDeniesTheRest() throws Exception {
        home(userWithPlan("plan-movies", 50));
        assertTrue(shown() instanceof HomeFragment);
        assertNotNull(open(R.id.tvButton, NAFragment.class));
        assertNotNull(open(R.id.movieButton, FilmsFragment.class));
    }

    @Test
    public void expiredPlanLocksTheAppOnSettings() throws Exception {
        String email = newUser();
        int homes = received("GetHome");
        launch();
        signIn(email, password(email));
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.planExpiredMessage), text(R.id.alertText));
        host.top().findViewById(R.id.okButton).performClick();
        HomeActivity home = host.waitForScreen(HomeActivity.class, WAIT);
        assertTrue(shown() instanceof SettingsFragment);
        home.findViewById(R.id.movieButton).performClick();
        host.waitFor(() -> false, 500);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(homes, received("GetHome"));
    }
}
