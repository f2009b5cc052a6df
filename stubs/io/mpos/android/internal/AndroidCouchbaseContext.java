// Stand-in for the payment SDK's AndroidCouchbaseContext: the Couchbase Lite context on an Android
// context's folders. No Couchbase storage engine for Android is on the class path, so it offers
// none.
package io.mpos.android.internal;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import java.io.File;

public class AndroidCouchbaseContext implements Context {
    private final android.content.Context androidContext;
    private NetworkReachabilityManager networkReachabilityManager;

    public AndroidCouchbaseContext(android.content.Context androidContext) {
        this.androidContext = androidContext;
    }

    @Override
    public File getFilesDir() {
        return androidContext.getFilesDir();
    }

    @Override
    public File getTempDir() {
        return androidContext.getCacheDir();
    }

    @Override
    public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
        this.networkReachabilityManager = networkReachabilityManager;
    }

    @Override
    public NetworkReachabilityManager getNetworkReachabilityManager() {
        return networkReachabilityManager;
    }

    @Override
    public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
        return null;
    }

    @Override
    public String getUserAgent() {
        return "CouchbaseLite/1.4.1 (Android " + android.os.Build.VERSION.RELEASE + ")";
    }
}
