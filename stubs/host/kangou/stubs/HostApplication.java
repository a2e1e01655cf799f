/*
 * The Application that Robolectric runs KANGOU in (robolectric.properties): the phone's side only,
 * it installs the in-memory AndroidKeyStore stand-in before the app runs.
 */
package kangou.stubs;

import android.app.Application;

public class HostApplication extends Application {
    @Override
    public void onCreate() {
        HostKeyStore.install();
        super.onCreate();
    }
}
