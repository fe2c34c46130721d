package org.landeren.tvusb;

import org.junit.Test;
import org.landeren.tvusb.Activities.HomeActivity;
import org.landeren.tvusb.Activities.MessageActivity;
import org.landeren.tvusb.fragments.HomeFragment;
import org.landeren.tvusb.fragments.SettingsFragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

public class SignInTest extends AppTest {

    @Test
    public void signInLoadsHome() throws Exception {
        HomeActivity home = home(userWithPlan());
        assertNotNull(home);
        assertTrue(shown() instanceof HomeFragment);
    }

    @Test
    public void wrongPasswordIsTold() throws Exception {
        String email = newUser();
        launch();
        signIn(email, "wrong");
        assertNotNull(host.waitForScreen(MessageActivity.class, WAIT));
        assertEquals(string(R.string.passWrong), text(R.id.alertText));
    }
}
