// Stand-in for the payment SDK's AssetsHandler: reads shipped files through the platform's
// AssetsLoader, which the SDK hands it at start.
package io.mpos.shared.helper;

import io.mpos.platform.AssetsLoader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class AssetsHandler {
    private static final AssetsHandler INSTANCE = new AssetsHandler();
    private AssetsLoader assetsLoader;

    private AssetsHandler() {
    }

    public static AssetsHandler getInstance() {
        return INSTANCE;
    }

    public void setAssetsLoader(AssetsLoader assetsLoader) {
        this.assetsLoader = assetsLoader;
    }

    /**
     * The file as UTF-8 text; an empty string when there is no loader or no such file.
     */
    public String readAssetIntoString(String path) {
        if (assetsLoader == null) {
            Log.w("AssetsHandler", "No assets loader set, cannot read " + path);
            return "";
        }
        try (InputStream in = assetsLoader.open(path)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } catch (IOException e) {
            Log.w("AssetsHandler", "Cannot read asset " + path, e);
            return "";
        }
    }
}
