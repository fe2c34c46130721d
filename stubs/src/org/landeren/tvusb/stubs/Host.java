package org.landeren.tvusb.stubs;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import static org.robolectric.Shadows.shadowOf;

/**
 * STAND-IN for the device that runs the app (Robolectric is the host here): it keeps the stack of
 * the app's activities, starts the activities and services the app asks for, hands results back
 * to the activity that asked, and lets the main looper run while replies come in. Intents meant
 * for other apps (an installer, VLC, MX Player) are kept in a list, as a device would hand them
 * on. It also draws the screen to a PNG file and lists the texts it shows.
 */
public class Host {

    private static class Screen {
        ActivityController<? extends Activity> controller;
        int requestCode = -1;
    }

    private final Deque<Screen> mStack = new ArrayDeque<>();
    private final Map<String, ServiceController<? extends Service>> mServices = new HashMap<>();
    private final List<Intent> mOtherApps = new ArrayList<>();

    /** Starts the app's activity named by the intent, as the launcher would. */
    public Activity launch(Intent intent) {
        push(intent, -1);
        settle();
        return top();
    }

    public Activity top() {
        return mStack.isEmpty() ? null : mStack.peek().controller.get();
    }

    /** Intents the app sent to other apps, in order. */
    public List<Intent> otherApps() {
        return mOtherApps;
    }

    public ServiceController<? extends Service> service(Class<? extends Service> type) {
        return mServices.get(type.getName());
    }

    /** The user leaves the app (the home key) and comes back to the screen on top. */
    public void leaveAndReturn() {
        mStack.peek().controller.pause().stop();
        settle();
        mStack.peek().controller.restart().resume();
        settle();
    }

    /** Runs what is due on the main looper and follows the app's activity and service starts. */
    public void settle() {
        // Starts are followed for at most 50 rounds; any still pending wait for the next settle.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!follow()) {
                return;
            }
        }
    }

    /** Settles until the condition holds, letting background replies arrive; false on time out. */
    public boolean waitFor(BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (true) {
            settle();
            if (condition.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return false;
            }
            // The main looper's clock moves only when told to: it keeps pace with the real wait.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }

    /** Waits until the top screen is an activity of the given type, and returns it. */
    public <T extends Activity> T waitForScreen(Class<T> type, long millis) {
        waitFor(() -> type.isInstance(top()), millis);
        return type.isInstance(top()) ? type.cast(top()) : null;
    }

    private boolean follow() {
        boolean changed = false;
        Activity top = top();
        if (top != null) {
            ShadowActivity.IntentForResult started;
            while ((started = shadowOf(top).getNextStartedActivityForResult()) != null) {
                Intent intent = started.intent;
                // An intent with no component always goes to the list of other apps here, while a
                // device resolves it by intent filters and may pick one of the app's own
                // activities.
                if (intent.getComponent() != null && intent.getComponent().getPackageName().equals(top.getPackageName())) {
                    push(intent, started.requestCode);
                    top = top();
                } else {
                    mOtherApps.add(intent);
                }
                changed = true;
            }
            Intent service;
            while ((service = shadowOf(top.getApplication()).getNextStartedService()) != null) {
                startService(service);
                changed = true;
            }
        }
        while (!mStack.isEmpty() && top().isFinishing()) {
            Screen done = mStack.pop();
            // The result is the one set when the activity finished, as on a device.
            int resultCode = shadowOf(done.controller.get()).getResultCode();
            Intent result = shadowOf(done.controller.get()).getResultIntent();
            done.controller.pause().stop().destroy();
            if (!mStack.isEmpty()) {
                if (done.requestCode >= 0) {
                    shadowOf(top()).callOnActivityResult(done.requestCode, resultCode, result);
                }
                if (!top().isFinishing()) {
                    mStack.peek().controller.resume();
                }
            }
            changed = true;
        }
        return changed;
    }

    @SuppressWarnings("unchecked")
    private void push(Intent intent, int requestCode) {
        if (!mStack.isEmpty()) {
            mStack.peek().controller.pause();
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Screen screen = new Screen();
            screen.controller = Robolectric.buildActivity(type, intent);
            screen.requestCode = requestCode;
            mStack.push(screen);
            screen.controller.setup();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private void startService(Intent intent) {
        try {
            String name = intent.getComponent().getClassName();
            ServiceController<? extends Service> controller = mServices.get(name);
            if (controller == null) {
                controller = Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create();
                mServices.put(name, controller);
            }
            // Every start gets flags 0 and start id 1 here, unlike Android, which gives each start
            // of a service a new, rising start id.
            controller.withIntent(intent).startCommand(0, 1);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The texts the top screen shows, one line each: the view's id name, then its text. */
    public List<String> texts() {
        List<String> lines = new ArrayList<>();
        if (top() != null) {
            collect(top().getWindow().getDecorView(), lines);
        }
        return lines;
    }

    private static void collect(View view, List<String> lines) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            String shown = text.getText().length() > 0 ? text.getText().toString()
                    : view instanceof EditText && text.getHint() != null ? "[" + text.getHint() + "]" : "";
            if (!shown.isEmpty()) {
                String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
                lines.add(view.getClass().getSimpleName() + " " + id + ": " + shown);
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), lines);
            }
        }
    }

    /** Draws the top screen into a PNG file. */
    public void screenshot(File file) throws IOException {
        View root = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
