/*
 * Covers the way into the app: sign-in from the main screen and its failures, a session already
 * active elsewhere, and a saved user going straight home. It also covers the "remember me" choice
 * across relaunches, the update offer and its installer hand-off, and registration. Tests first
 * create accounts with direct calls to the backend, then drive the screens through `host`, waiting
 * on screens and conditions within `WAIT`. Counts of requests seen by the backend show whether a
 * call, such as Login, was made exactly once.
 */
package org.landeren.tvusb;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.CheckBox;

import org.junit.Test;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MainActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.Activities.RegisterActivity;
import org.landeren.tvusb.Activities.UpdateActivity;
import org.landeren.tvusb.fragments.HomeFragment;
import org.landeren.tvusb.fragments.ShowInfoFragment;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 1 to 3: sign-in, the update offer, registration. */
public class SignInTest extends AppTest {

    @Test
    public void signInLoadsHome() throws Exception {
        HomeActivity home = home(userWithPlan());
        assertNotNull(home);
        assertTrue(shown() instanceof HomeFragment);
        // The sign-in path must have asked the server for its time at least once.
        assertTrue(received("GetServerTime") > 0);
    }

    @Test
    public void wrongPasswordIsTold() throws Exception {
        String email = newUser();
        Activity main = launch();
        // Leaving while the request runs cancels it, and the screen is free again on return.
        signIn(email, "wrong");
        // Leaving and returning while the first request runs must hide the overlay and make the
        // sign-in button clickable again. Only then can the second attempt run and show the
        // wrong-password message.
        host.leaveAndReturn();
        assertEquals(View.GONE, main.findViewById(R.id.overLay).getVisibility());
        assertTrue(main.findViewById(R.id.logInButton).isClickable());
        signIn(email, "wrong");
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.passWrong), text(R.id.alertText));
    }

    @Test
    public void activeSessionElsewhereIsConfirmedThenSignsIn() throws Exception {
        String email = userWithPlan();
        // Signing in first from another address leaves an active session. The app's own sign-in
        // then has to be confirmed with OK before it reaches home.
        callFrom("127.0.0.2", "{\"MethodName\":\"Login\",\"UserName\":\"" + email + "\",\"Password\":\"" + password(email)
                + "\",\"IsConfirmed\":\"1\"}");
        launch();
        signIn(email, password(email));
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.sessionActiveMessage), text(R.id.alertText));
        host.top().findViewById(R.id.okButton).performClick();
        assertNotNull(host.waitForScreen(HomeActivity.class, WAIT));
    }

    @Test
    public void homeWithoutCredentialsAsksToSignIn() {
        // Launched with no token or credentials, the home screen asks the user to sign in again.
        host.launch(new Intent(RuntimeEnvironment.getApplication(), HomeActivity.class));
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.passWrongHome), text(R.id.alertText));
    }

    @Test
    public void savedUserGoesStraightHomeAndSignsInThere() throws Exception {
        String email = userWithPlan();
        // `commit` writes the preferences at once, so the launch below reads the saved user.
        RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREF_KEY, Context.MODE_PRIVATE).edit()
                .putBoolean(MainActivity.SAVE_USER_KEY, true).putString(MainActivity.EMAIL_KEY, email)
                .putString(MainActivity.PASSWORD_KEY, password(email)).commit();
        int logins = received("Login");
        launch();
        // The saved user skips the sign-in screen, and the home screen makes exactly one Login
        // itself.
        assertTrue(host.top() instanceof HomeActivity);
        assertTrue(host.waitFor(() -> shown() instanceof HomeFragment, WAIT));
        assertEquals(logins + 1, received("Login"));
        // After logging out, "remember me" is checked, then unchecked again: the last choice is kept.
        host.top().findViewById(R.id.accountButton).performClick();
        // The condition never holds, so this only gives the settings fragment time to appear
        // before logging out.
        host.waitFor(() -> false, 300);
        host.top().findViewById(R.id.logOut).performClick();
        Activity main = host.waitForScreen(MainActivity.class, WAIT);
        // Leaving and relaunching shows whether the box's last state was stored: checked after the
        // first click, unchecked after the second.
        main.findViewById(R.id.rememberMeBox).performClick();
        main.onBackPressed();
        host.settle();
        main = launch();
        CheckBox remember = main.findViewById(R.id.rememberMeBox);
        assertTrue(remember.isChecked());
        remember.performClick();
        main.onBackPressed();
        host.settle();
        assertFalse(launch().<CheckBox>findViewById(R.id.rememberMeBox).isChecked());
    }

    /** Signs the user in while the stand-in reports a newer version, and returns the update offer. */
    private UpdateActivity offerUpdate(String email, String version, boolean force) {
        // The backend's version is set before launch, so the version check made during sign-in
        // sees it; `force` decides whether skipping the offer is allowed.
        backend.setAppVersion(version, force);
        launch();
        signIn(email, password(email));
        return host.waitForScreen(UpdateActivity.class, WAIT);
    }

    @Test
    public void newerVersionOffersUpdateThatDownloadsAndOpensInstaller() throws Exception {
        // Versions compare part by part as numbers: 1.0.10 is newer than 1.0.9.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(MainActivity.PACKAGE_NAME).versionName = "1.0.9";
        UpdateActivity update = offerUpdate(userWithPlan(), "1.0.10", false);
        assertEquals(string(R.string.updateText), text(R.id.appNameText));
        update.findViewById(R.id.DownloadButton).performClick();
        File apk = new File(Environment.getExternalStorageDirectory(), "Download/tvusb.apk");
        // The download ends by handing the APK to another app: the intent must have the
        // package-archive type and a content URI.
        assertTrue(host.waitFor(() -> !host.otherApps().isEmpty(), WAIT));
        assertTrue(apk.length() > 0);
        assertEquals("application/vnd.android.package-archive", host.otherApps().get(0).getType());
        assertEquals("content", host.otherApps().get(0).getData().getScheme());
        // Skipping an optional update continues to the home screen.
        update.findViewById(R.id.cancelButton).performClick();
        HomeActivity home = host.waitForScreen(HomeActivity.class, WAIT);
        assertTrue(host.waitFor(() -> shown() instanceof HomeFragment, WAIT));
        // Once its token has ended, the home screen signs in again with the user's email and password,
        // past the same offer.
        String token = ReflectionHelpers.getField(home, "mAccessToken");
        // Logging the token out on the server makes the home screen's next check fail.
        call("{\"MethodName\":\"LogOut\",\"TokenID\":\"" + token + "\"}");
        // Advancing the main looper's clock by fifteen minutes runs work posted with a delay of up
        // to that long.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMinutes(15));
        host.waitForScreen(MessageActivity.class, WAIT).findViewById(R.id.okButton).performClick();
        host.waitForScreen(UpdateActivity.class, WAIT).findViewById(R.id.cancelButton).performClick();
        // After OK and a skipped offer, the home screen holds a new token, so it signed in again.
        assertTrue(host.waitFor(() -> !token.equals(ReflectionHelpers.getField(home, "mAccessToken")), WAIT));
        assertTrue(host.waitFor(() -> shown() instanceof HomeFragment, WAIT));
    }

    @Test
    public void forcedUpdateQuitsWhenSkipped() throws Exception {
        UpdateActivity update = offerUpdate(newUser(), "2.0.0", true);
        update.findViewById(R.id.cancelButton).performClick();
        // Skipping a forced update finishes the activity, and with it the app: no activity is left
        // on top.
        assertTrue(update.isFinishing());
        assertTrue(host.waitFor(() -> host.top() == null, WAIT));
    }

    @Test
    public void registrationMailsPasswordAndShowsTerms() throws Exception {
        launch().findViewById(R.id.registerButton).performClick();
        RegisterActivity register = host.waitForScreen(RegisterActivity.class, WAIT);
        register.findViewById(R.id.showAGBText).performClick();
        // The terms open in the fragment tagged "agb" once their text has loaded, which is taken
        // to be when it starts with "1. ".
        assertTrue(host.waitFor(() -> register.getFragmentManager().findFragmentByTag("agb") instanceof ShowInfoFragment
                && ((android.widget.TextView) register.findViewById(R.id.mainText)).getText().toString().startsWith("1. "), WAIT));
        assertEquals(string(R.string.rules), text(R.id.titleInfo));
        // Back closes the terms, so the form's fields can be used.
        register.onBackPressed();
        ((android.widget.TextView) register.findViewById(R.id.email_entry)).setText("new.viewer@example.com");
        // The terms box is ticked before registering, so the reply shows only how the email was
        // judged.
        register.findViewById(R.id.acceptBox).performClick();
        register.findViewById(R.id.registerButton).performClick();
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.regSuccessEmail), text(R.id.alertText));
        // A password now exists for the new address, showing the account was made and given a
        // password.
        assertNotNull(password("new.viewer@example.com"));
    }

    @Test
    public void registrationOfABadEmailIsRefused() throws Exception {
        launch().findViewById(R.id.registerButton).performClick();
        RegisterActivity register = host.waitForScreen(RegisterActivity.class, WAIT);
        ((android.widget.TextView) register.findViewById(R.id.email_entry)).setText("not-an-email");
        register.findViewById(R.id.acceptBox).performClick();
        register.findViewById(R.id.registerButton).performClick();
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.regError), text(R.id.alertText));
    }
}
