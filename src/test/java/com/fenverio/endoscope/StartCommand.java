package com.fenverio.endoscope;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fenverio.standin.Board;
import com.fenverio.standin.LicenceServer;
import com.fenverio.standin.UpdateServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * README's start command, not a test (surefire's default names skip it):
 * {@code mvn -q -o test -Dtest=StartCommand}. Starts the board, licence server and update server
 * stand-ins on 127.0.0.1, then the app in Robolectric from the manifest's launcher with the address
 * settings pointed at them, and prints what the start screen shows once the board is listed.
 */
@RunWith(RobolectricTestRunner.class)
public class StartCommand {

    @Test
    public void start() throws Exception {
        Board board = new Board().start();
        LicenceServer licence = new LicenceServer();
        UpdateServer updates = new UpdateServer();
        licence.start();
        updates.start();
        try {
            AppContext app = AppContext.getInstance();
            AppContext.getPrefs().edit()
                    .putString("default_host", Board.HOST)
                    .putString("licence_server_url", licence.getBaseUrl())
                    .putString("update_server_url", updates.getBaseUrl())
                    .commit();
            // the application read "default_host" when it was created, before this run could set it
            app.defaultHost = Board.HOST;

            Activity screen = null;
            // Starts from the package manager's launcher intent, so the run begins at the screen
            // the manifest names.
            Intent next = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            List<String> shown = new ArrayList<String>();
            // Up to 300 rounds of about 100 ms real time and 100 ms looper time. The loop ends
            // once the board's ip is on screen.
            for (int i = 0; i < 300 && !shown.toString().contains(board.ip); i++) {
                // Robolectric only records startService, so the services asked for in the last
                // round are created here.
                startServices(app);
                // A new screen is built only after a forward, and only when there is no current
                // screen or it is finishing.
                if (next != null && (screen == null || screen.isFinishing())) {
                    screen = Robolectric.buildActivity(
                            Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next)
                            .setup().get();
                    next = null;
                }
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
                Thread.sleep(100);
                // a screen that forwards to another one: follow it
                Intent started;
                // Drains every recorded start. The last one inside the app's package wins, and
                // others are ignored.
                while ((started = shadowOf(app).getNextStartedActivity()) != null) {
                    if (started.getComponent() != null
                            && started.getComponent().getPackageName().equals(app.getPackageName())) {
                        next = started;
                    }
                }
                // Rebuilt every round, so the check sees only what is shown now.
                shown.clear();
                texts(screen.getWindow().getDecorView(), shown);
            }
            System.out.println("Start screen " + screen.getLocalClassName() + " shows:");
            for (String text : shown) {
                System.out.println("  " + text);
            }
            assertTrue("the board was not listed", shown.toString().contains(board.ip));
        } finally {
            board.close();
            licence.close();
            updates.close();
        }
    }

    /** The host runs the services the app asks for. */
    private static void startServices(AppContext app) throws ClassNotFoundException {
        Intent service;
        while ((service = shadowOf(app).getNextStartedService()) != null) {
            // startCommand(0, 1) passes no flags and start id 1, as for a first start.
            Robolectric.buildService(Class.forName(service.getComponent().getClassName())
                    .asSubclass(Service.class), service).create().startCommand(0, 1);
        }
    }

    /** The texts of the visible views, list rows included. */
    private static void texts(View view, List<String> out) {
        // A hidden view is skipped along with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof AdapterView) {
            Adapter adapter = ((AdapterView<?>) view).getAdapter();
            for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                // Rows are built from the adapter, so they are read even when no layout has placed
                // them as children.
                texts(adapter.getView(i, null, (ViewGroup) view), out);
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
