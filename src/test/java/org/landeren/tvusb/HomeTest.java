/*
 * Drives the home screen end to end through `host` and `backend`. Each test signs in a user, or
 * launches the home activity directly, then waits on asynchronous loading with `host.waitFor` and
 * the `WAIT` bound. The tests cover tiles, the background, slides and menu buttons, a plan check
 * made with an ended token, a movies-only plan, and the lock that keeps an expired plan on
 * settings. Where a test must show that nothing happened, it compares the backend's request counts
 * taken before and after the action.
 */
package org.landeren.tvusb;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.fragments.AppGridFragment;
import org.landeren.tvusb.fragments.FilmsFragment;
import org.landeren.tvusb.fragments.HomeFragment;
import org.landeren.tvusb.fragments.NAFragment;
import org.landeren.tvusb.fragments.SettingsFragment;
import org.landeren.tvusb.fragments.TVFragment;
import org.landeren.tvusb.views.NavButton;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/** Jobs 4 and 14: loading and the home screen, and the lock of an expired plan. */
public class HomeTest extends AppTest {

    /**
     * The ten tiles checked after loading: five movie tiles, then five TV tiles. Each must end up
     * holding a bitmap.
     */
    private static final int[] TILES = {R.id.homeMovie1, R.id.homeMovie2, R.id.homeMovie3, R.id.homeMovie4, R.id.homeMovie5,
            R.id.homeTV1, R.id.homeTV2, R.id.homeTV3, R.id.homeTV4, R.id.homeTV5};

    /**
     * Looks the view up in whichever activity is on top, so this only means something while the
     * home screen is on top. Only a `BitmapDrawable` counts as loaded; any other drawable, or
     * none, reads as not yet loaded.
     */
    private boolean hasImage(int id) {
        return ((ImageView) host.top().findViewById(id)).getDrawable() instanceof BitmapDrawable;
    }

    @Test
    public void homeShowsTilesSlidesAndMenu() throws Exception {
        home(userWithPlan());
        for (int tile : TILES) {
            // Each tile gets its own `WAIT` bound, so the total wait can grow with the number of
            // tiles.
            assertTrue(host.waitFor(() -> hasImage(tile), WAIT));
        }
        assertTrue(host.waitFor(() -> hasImage(R.id.homeBackground), WAIT));
        // Slides are checked through the backend's request log rather than on screen, so this
        // passes once the slide image was fetched.
        assertTrue(backend.getRequests().contains("img/slide-0.png"));
        assertEquals(string(R.string.moviesButton), ((TextView) host.top().findViewById(R.id.movieButton)
                .findViewById(R.id.navButtonText)).getText().toString());
        // Each click must lead to a fragment of the named class, or `assertNotNull` fails. The
        // home button comes last, so the round trip back to `HomeFragment` is covered too.
        assertNotNull(open(R.id.movieButton, FilmsFragment.class));
        assertNotNull(open(R.id.tvButton, TVFragment.class));
        assertNotNull(open(R.id.appButton, AppGridFragment.class));
        assertNotNull(open(R.id.accountButton, SettingsFragment.class));
        assertNotNull(open(R.id.homeButton, HomeFragment.class));
        // A menu button made in code takes its word as one from a layout does.
        NavButton button = new NavButton(host.top());
        button.setImage(R.drawable.ic_round);
        button.setText("Menu");
        assertEquals("Menu", ((TextView) button.findViewById(R.id.navButtonText)).getText().toString());
    }

    @Test
    public void failedPlanCheckOffersToTryAgain() throws Exception {
        String email = userWithPlan();
        // A direct Login call returns the token in `Value` and the plan expiry in
        // `AddInfo.AddInfoValue`; both are handed to the home screen below.
        JSONObject login = call("{\"MethodName\":\"Login\",\"UserName\":\"" + email + "\",\"Password\":\"" + password(email)
                + "\",\"IsConfirmed\":\"1\"}");
        // The token handed to the home screen has ended before its plan check.
        call("{\"MethodName\":\"LogOut\",\"TokenID\":\"" + login.getString("Value") + "\"}");
        // The extras carry the token that has already ended, plus the real email and password. The
        // plan check therefore fails, and the screen must show a connection error rather than a
        // plan message.
        host.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class)
                .putExtra(MainActivity.ACCESS_TOKEN_KEY, login.getString("Value"))
                .putExtra(MainActivity.EMAIL_KEY, email).putExtra(MainActivity.PASSWORD_KEY, password(email))
                .putExtra(MainActivity.PLAN_EXP, login.getJSONObject("AddInfo").getLong("AddInfoValue")));
        MessageActivity message = host.waitForScreen(MessageActivity.class, WAIT);
        assertEquals(string(R.string.connectionError), text(R.id.alertText));
        // Pressing OK is the "try again" path, and it must end on `HomeFragment`.
        message.findViewById(R.id.okButton).performClick();
        assertTrue(host.waitFor(() -> shown() instanceof HomeFragment, WAIT));
    }

    @Test
    public void planWithMoviesOnlyLoadsAndDeniesTheRest() throws Exception {
        // With this plan the home screen still loads, but the TV button gets `NAFragment` instead
        // of `TVFragment`, while movies open normally.
        home(userWithPlan("plan-movies", 50));
        assertTrue(shown() instanceof HomeFragment);
        assertNotNull(open(R.id.tvButton, NAFragment.class));
        assertNotNull(open(R.id.movieButton, FilmsFragment.class));
    }

    @Test
    public void expiredPlanLocksTheAppOnSettings() throws Exception {
        // A new user has no running plan, so signing in must show the expired-plan message.
        String email = newUser();
        // The `GetHome` count is taken before sign-in, so the final equality proves the locked app
        // never asked for the home content.
        int homes = received("GetHome");
        launch();
        signIn(email, password(email));
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.planExpiredMessage), text(R.id.alertText));
        host.top().findViewById(R.id.okButton).performClick();
        HomeActivity home = host.waitForScreen(HomeActivity.class, WAIT);
        assertTrue(shown() instanceof SettingsFragment);
        home.findViewById(R.id.movieButton).performClick();
        // The condition never holds, so this only lets 500 ms pass, giving the click time to act
        // if it were going to.
        host.waitFor(() -> false, 500);
        assertTrue(shown() instanceof SettingsFragment);
        assertEquals(homes, received("GetHome"));
    }
}
