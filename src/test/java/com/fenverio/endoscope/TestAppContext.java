package com.fenverio.endoscope;

/**
 * The app as the tests run it (robolectric.properties): before it starts, its address settings
 * point at this machine, where the tests' stand-ins listen, so no test reaches the real board or
 * servers. A test may still set them itself.
 */
public class TestAppContext extends AppContext {

    @Override
    public void onCreate() {
        // Written before super.onCreate() because the application reads these settings while it is
        // created.
        getSharedPreferences("creativelocker.pref", MODE_MULTI_PROCESS).edit()
                .putString("default_host", "127.0.0.1")
                .putString("update_server_url", "http://127.0.0.1:8090")
                .putString("licence_server_url", "http://127.0.0.1:8091").commit();
        super.onCreate();
    }
}
