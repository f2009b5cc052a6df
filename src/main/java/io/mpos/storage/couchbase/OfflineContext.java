/*
 * Wraps another Couchbase Lite context and passes most calls through. It changes two things: files
 * go under "offline/<provider mode>/<merchant id>" beneath the delegate's files directory, so each
 * mode and merchant pair gets its own databases. The reachability manager always reports offline
 * and never listens.
 */
package io.mpos.storage.couchbase;

import com.couchbase.lite.Context;
import com.couchbase.lite.NetworkReachabilityManager;
import com.couchbase.lite.storage.SQLiteStorageEngineFactory;

import io.mpos.provider.ProviderOptions;

import java.io.File;

public class OfflineContext implements Context {
  private final Context delegate;
  private final ProviderOptions options;

  public OfflineContext(Context delegate, ProviderOptions options) {
    this.delegate = delegate;
    this.options = options;
  }

  @Override
  public File getFilesDir() {
    // For a delegate root "/data/files", this yields "/data/files/offline/<mode name>/<merchant
    // id>".
    String root = delegate.getFilesDir().getPath();
    String child = "offline" + File.separator + options.getProviderMode().name() + File.separator + options.getMerchantIdentifier();

    return new File(root, child);
  }

  @Override
  public NetworkReachabilityManager getNetworkReachabilityManager() {
    // A new instance on every call; because it is never online, networked features see the device
    // as offline.
    return new OfflineReachabilityManager();
  }

  @Override
  public SQLiteStorageEngineFactory getSQLiteStorageEngineFactory() {
    return delegate.getSQLiteStorageEngineFactory();
  }

  @Override
  public File getTempDir() {
    return delegate.getTempDir();
  }

  @Override
  public String getUserAgent() {
    return delegate.getUserAgent();
  }

  @Override
  public void setNetworkReachabilityManager(NetworkReachabilityManager networkReachabilityManager) {
    delegate.setNetworkReachabilityManager(networkReachabilityManager);
  }

  private class OfflineReachabilityManager extends NetworkReachabilityManager {

    @Override
    public void startListening() {

    }

    @Override
    public void stopListening() {

    }

    @Override
    public boolean isOnline() {
      return false;
    }
  }
}
