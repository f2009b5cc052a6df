// Stand-in for the payment SDK's Accessory: a card terminal or printer the SDK talks to.
package io.mpos.accessories;

import java.util.Locale;

public interface Accessory {
    Locale getLocale();

    void setLocale(Locale locale);

    void setIdleScreenText(String idleScreenText);
}
