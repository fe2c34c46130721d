package org.landeren.tvusb.stubs;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.landeren.tvusb.Activities.MainActivity;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * THE START, not a test: it does the host's part of starting the app. It points
 * MainActivity.SERVER_ADDRESS at the backend stand-in (the running one named by -Dtvusb.server, or
 * one it starts on 127.0.0.1), launches MainActivity as the TV launcher does on a TV-sized
 * screen, then carries out the user's steps from -Dtvusb.steps, separated by ';':
 * type:ID=TEXT, click:ID or click:TEXT, key:KEYCODE_NAME, wait:SECONDS. After the start and each
 * step it prints the texts on the screen and writes target/start/screen-N.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {

    @Test
    public void start() throws Exception {
        String server = System.getProperty("tvusb.server", "");
        if (server.isEmpty()) {
            Backend backend = new Backend("127.0.0.1", 0, new File("stubs/data.json"));
            backend.start();
            server = backend.getAddress();
        }
        MainActivity.SERVER_ADDRESS = server;
        Host host = new Host();
        host.launch(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(RuntimeEnvironment.getApplication(), MainActivity.class.getName()));
        host.waitFor(() -> false, 2000);
        show(host, 0, "start");
        String[] steps = System.getProperty("tvusb.steps", "").split(";");
        for (int i = 0; i < steps.length; i++) {
            String step = steps[i].trim();
            if (step.isEmpty()) {
                continue;
            }
            String kind = step.substring(0, step.indexOf(':'));
            String arg = step.substring(step.indexOf(':') + 1);
            Activity top = host.top();
            long wait = 2000;
            if (kind.equals("type")) {
                ((TextView) find(top, arg.substring(0, arg.indexOf('=')))).setText(arg.substring(arg.indexOf('=') + 1));
            } else if (kind.equals("click")) {
                find(top, arg).performClick();
            } else if (kind.equals("key")) {
                int code = KeyEvent.keyCodeFromString(arg);
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
                top.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
            } else if (kind.equals("wait")) {
                wait = Long.parseLong(arg) * 1000;
            }
            host.waitFor(() -> false, wait);
            show(host, i + 1, step);
        }
    }

    /** A view by its id name, or else the first one showing the text. */
    private static View find(Activity activity, String name) {
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        View view = id != 0 ? activity.findViewById(id) : null;
        return view != null ? view : find(activity.getWindow().getDecorView(), name);
    }

    private static View find(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                View found = find(((android.view.ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void show(Host host, int n, String step) throws Exception {
        File file = new File("target/start/screen-" + n + ".png");
        host.screenshot(file);
        System.out.println("== after " + step + ": " + host.top().getClass().getSimpleName() + " (" + file + ")");
        for (String line : host.texts()) {
            System.out.println("   " + line);
        }
    }
}
