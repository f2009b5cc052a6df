// Stand-in for the payment SDK's AssetsLoader: opens a file shipped with the app.
package io.mpos.platform;

import java.io.IOException;
import java.io.InputStream;

public interface AssetsLoader {
    InputStream open(String path) throws IOException;
}
