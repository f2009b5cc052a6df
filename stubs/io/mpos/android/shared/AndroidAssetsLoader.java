// Stand-in for the payment SDK's AndroidAssetsLoader: reads the app's assets/ folder.
package io.mpos.android.shared;

import android.content.Context;

import io.mpos.platform.AssetsLoader;

import java.io.IOException;
import java.io.InputStream;

public class AndroidAssetsLoader implements AssetsLoader {
    private final Context context;

    public AndroidAssetsLoader(Context context) {
        this.context = context;
    }

    @Override
    public InputStream open(String path) throws IOException {
        return context.getAssets().open(path);
    }
}
