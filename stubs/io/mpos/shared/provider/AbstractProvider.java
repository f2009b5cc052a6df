// Stand-in for the payment SDK's AbstractProvider: only the locale the provider was set up with.
package io.mpos.shared.provider;

import java.util.Locale;

public abstract class AbstractProvider {
    /**
     * Set by the provider; null until then.
     */
    public static Locale sLocale;
}
