/*
 * At process start, initializes Realm before any component opens a database, then enables the
 * Reachability singleton with the application.
 */
package mobile.etix.com.tututixscanner;

import android.app.Application;

import io.realm.Realm;

import mobile.etix.com.tututixscanner.managers.reachability.Reachability;

public class EitxValidationApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        Realm.init(this);
        Reachability.getInstance().enable(this);
    }
}
