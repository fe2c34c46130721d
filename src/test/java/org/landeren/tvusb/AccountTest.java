package org.landeren.tvusb;

import android.os.Environment;
import android.widget.TextView;

import androidx.leanback.widget.VerticalGridView;

import org.junit.Test;
import org.landeren.tvusb.Activities.BuyPlanActivity;
import org.landeren.tvusb.Activities.ChargeActivity;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.Activities.PlayerSelectActivity;
import org.landeren.tvusb.fragments.AppDownloadFragment;
import org.landeren.tvusb.fragments.AppGridFragment;
import org.landeren.tvusb.fragments.HomeFragment;
import org.landeren.tvusb.fragments.PlanFragment;
import org.landeren.tvusb.fragments.SettingsFragment;
import org.landeren.tvusb.fragments.ShowInfoFragment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 11 to 13 and 15: apps, settings, plans and balance, session upkeep. */
public class AccountTest extends AppTest {

    private void clickApp(AppGridFragment apps, int position) {
        VerticalGridView grid = apps.getView().findViewById(androidx.leanback.R.id.browse_grid);
        // The grid lays out its tiles asynchronously, so the holder is null until this wait
        // succeeds. The click goes to the presenter's own view inside the bridge holder.
        host.waitFor(() -> grid.findViewHolderForAdapterPosition(position) != null, WAIT);
        ((androidx.leanback.widget.ItemBridgeAdapter.ViewHolder) grid.findViewHolderForAdapterPosition(position))
                .getViewHolder().view.performClick();
        host.waitFor(() -> shown() instanceof AppDownloadFragment, WAIT);
    }

    @Test
    public void appDownloadsOpenTheInstallerAndKodiSettingsAreUnpacked() throws Exception {
        home(userWithPlan());
        AppGridFragment apps = open(R.id.appButton, AppGridFragment.class);
        clickApp(apps, 1);
        assertEquals("Media Center", text(R.id.appNameText));
        host.top().findViewById(R.id.appActionButton).performClick();
        // The download is done once an intent leaves for another app. The installer gets the APK
        // type and a content URI, and the file itself stays under Download.
        assertTrue(host.waitFor(() -> !host.otherApps().isEmpty(), WAIT));
        assertEquals("application/vnd.android.package-archive", host.otherApps().get(0).getType());
        assertEquals("content", host.otherApps().get(0).getData().getScheme());
        assertTrue(new File(Environment.getExternalStorageDirectory(), "Download/Media Center.apk").length() > 0);
        // Back returns to the apps grid, which shown() then supplies for the second click.
        host.top().onBackPressed();
        host.settle();
        clickApp((AppGridFragment) shown(), 0);
        assertEquals("kodi settings", text(R.id.appNameText));
        host.top().findViewById(R.id.appActionButton).performClick();
        File settings = new File(Environment.getExternalStorageDirectory(),
                "android/data/org.xbmc.kodi/files/.kodi/userdata/advancedsettings.xml");
        // The settings are unpacked into Kodi's userdata folder rather than installed, so the test
        // waits for that file to appear.
        assertTrue(host.waitFor(settings::exists, WAIT));
    }

    @Test
    public void settingsShowUserClockPlayerChoiceAboutAndLogOut() throws Exception {
        String email = userWithPlan();
        HomeActivity home = home(email);
        open(R.id.accountButton, SettingsFragment.class);
        assertEquals(string(R.string.nameInSettings) + email.substring(0, email.indexOf('@')), text(R.id.nameText));
        String time = text(R.id.settingsDate);
        // The result of this wait is not checked; the assertion below fails if the clock text
        // never changed within WAIT.
        host.waitFor(() -> !time.equals(text(R.id.settingsDate)), WAIT);
        assertNotEquals(time, text(R.id.settingsDate));
        home.findViewById(R.id.playerSelect).performClick();
        PlayerSelectActivity select = host.waitForScreen(PlayerSelectActivity.class, WAIT);
        // With no VLC package installed, that choice is disabled.
        assertTrue(!select.findViewById(R.id.vlcPlayer).isEnabled());
        select.findViewById(R.id.internalPlayer).performClick();
        select.apply(null);
        host.settle();
        // The choice reaches the home screen's own field, which is read by reflection.
        assertEquals("internal", ReflectionHelpers.getField(home, "mStreamPlayer"));
        home.findViewById(R.id.aboutUs).requestFocus();
        home.findViewById(R.id.aboutUs).performClick();
        assertTrue(host.waitFor(() -> shown() instanceof ShowInfoFragment && "TV USB".equals(text(R.id.titleInfo)), WAIT));
        assertEquals("Software Version: 1.0.0", text(R.id.versionText));
        home.onBackPressed();
        host.settle();
        home.findViewById(R.id.logOut).performClick();
        assertTrue(host.waitFor(home::isFinishing, WAIT));
        assertEquals("-32", call("{\"MethodName\":\"Welcome\",\"TokenID\":\""
                + ReflectionHelpers.getField(home, "mAccessToken") + "\"}").getString("ErrorCode"));
    }

    @Test
    public void chargedBalanceBuysAPlanAndTheAppReloadsHome() throws Exception {
        String email = newUser();
        // This user has no plan yet. The charge code is worth 300 and is typed in below exactly as
        // it is registered here.
        backend.addChargeCode("GIFT-" + email, 300);
        launch();
        signIn(email, password(email));
        // A signed-in user without a plan first gets a message screen, which is dismissed here.
        host.waitForScreen(MessageActivity.class, WAIT).findViewById(R.id.okButton).performClick();
        HomeActivity home = host.waitForScreen(HomeActivity.class, WAIT);
        home.findViewById(R.id.subscribe).performClick();
        assertTrue(host.waitFor(() -> shown() instanceof PlanFragment
                && (string(R.string.balanceTitle) + "0").equals(text(R.id.balanceText)), WAIT));
        home.findViewById(R.id.addBalanceButton).performClick();
        ChargeActivity charge = host.waitForScreen(ChargeActivity.class, WAIT);
        ((TextView) charge.findViewById(R.id.chargeCodeText)).setText("GIFT-" + email);
        charge.findViewById(R.id.chargeButton).performClick();
        assertTrue(host.waitFor(() -> (string(R.string.balanceTitle) + "300").equals(text(R.id.balanceText)), WAIT));
        assertTrue(host.waitFor(() -> received("GetSalePlans") > 0
                && backend.getRequests().contains("img/plan-premium.png"), WAIT));
        home.findViewById(R.id.planImage2).performClick();
        BuyPlanActivity buy = host.waitForScreen(BuyPlanActivity.class, WAIT);
        buy.findViewById(R.id.planAcceptButton).performClick();
        // The first accept buys the plan and shows planBought. The second closes the screen and
        // brings back the home fragment on the same activity.
        assertTrue(host.waitFor(() -> string(R.string.planBought).equals(text(R.id.planText)), WAIT));
        buy.findViewById(R.id.planAcceptButton).performClick();
        assertTrue(host.waitFor(() -> shown() instanceof HomeFragment, WAIT));
        assertEquals(home, host.top());
        // Shown without its arguments, the plans screen still opens.
        home.getFragmentManager().beginTransaction().replace(R.id.fragmentLayout, new PlanFragment()).commit();
        host.settle();
        assertTrue(shown() instanceof PlanFragment);
    }

    @Test
    public void welcomeEveryQuarterHourAndAnExpiredTokenSignsInAgain() throws Exception {
        String email = userWithPlan();
        HomeActivity home = home(email);
        int welcomes = received("Welcome");
        // Moving the main looper's clock on by 15 minutes fires exactly one more Welcome.
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMinutes(15));
        assertTrue(host.waitFor(() -> received("Welcome") == welcomes + 1, WAIT));
        // Logging out beside the app ends the token, so the next timed Welcome finds it expired
        // and the app shows tokenExpired. OK then sends one new Login and returns to the home
        // fragment.
        call("{\"MethodName\":\"LogOut\",\"TokenID\":\"" + ReflectionHelpers.getField(home, "mAccessToken") + "\"}");
        shadowOf(home.getMainLooper()).idleFor(Duration.ofMinutes(15));
        MessageActivity message = host.waitForScreen(MessageActivity.class, WAIT);
        assertEquals(string(R.string.tokenExpired), text(R.id.alertText));
        int logins = received("Login");
        message.findViewById(R.id.okButton).performClick();
        assertTrue(host.waitFor(() -> received("Login") == logins + 1 && shown() instanceof HomeFragment, WAIT));
    }
}
