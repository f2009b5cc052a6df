/*
 * Tests the Android toolkit's device information, logger, main-thread event dispatcher,
 * localization toolbox and accessory factory. Each part comes from one AndroidPlatformToolkit
 * built on the Robolectric application. The tests change shared state (the secure ANDROID_ID, the
 * default locale, the main looper), so each check comes after the change it depends on.
 */
package io.mpos.android.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;

import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.platform.DeviceInformation;
import io.mpos.platform.SettableLocalizationToolbox;
import io.mpos.shared.helper.AssetsHandler;
import io.mpos.shared.localization.LocalizationServer;
import io.mpos.shared.mock.MockCommunicationModule;
import io.mpos.shared.mock.MockPaymentAccessory;
import io.mpos.transactions.Currency;
import io.mpos.transactions.TransactionStatusDetailsCodes;

import java.math.BigDecimal;
import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AndroidPlatformToolkitTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AndroidPlatformToolkit toolkit = new AndroidPlatformToolkit(app);

    @Test
    public void deviceInformationDescribesTheDevice() {
        DeviceInformation info = toolkit.getDeviceInformation();
        // With no ANDROID_ID set the identifier is NoAndroidId; after the setting is written, a
        // new AndroidDeviceInformation is built to read it.
        assertEquals("NoAndroidId", info.getDeviceIdentifier());
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2");
        assertEquals("a1b2", new AndroidDeviceInformation(app).getDeviceIdentifier());
        assertEquals(app.getResources().getConfiguration().locale, info.getLocale());
        assertEquals(app.getCacheDir(), info.getCacheDirectory());
        assertEquals(app.getFilesDir(), info.getCouchbaseContext().getFilesDir());
        assertEquals("2.29.0", info.getSdkInformation().getVersion());
        assertTrue(info.supportsTls12());
        assertFalse(toolkit.isDebugBuild());
        // A Persian default locale is set before the format is fetched, and the check expects
        // ASCII digits and a Gregorian date, so the ISO 8601 format must not follow the default
        // locale.
        Locale.setDefault(new Locale("fa", "IR"));
        DateFormat iso = info.getISO8601DateFormat();
        // UTC is set on the returned format so epoch zero prints as midnight on 1970-01-01
        // whatever the machine's zone.
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        assertTrue(iso.format(new Date(0)).startsWith("1970-01-01T00:00:00"));
    }

    @Test
    public void loggerAndEventDispatcher() {
        Exception cause = new IllegalStateException("boom");
        toolkit.getLogger().log(Log.WARN, "mposTest", "warned", cause);
        toolkit.getLogger().log(Log.DEBUG, "mposTest", "debugged", cause);
        // Level 42 is not a log level and writes nothing, so only two of the three calls appear.
        toolkit.getLogger().log(42, "mposTest", "dropped", cause);
        assertEquals(2, ShadowLog.getLogsForTag("mposTest").size());
        ShadowLog.LogItem warn = ShadowLog.getLogsForTag("mposTest").get(0);
        assertEquals(Log.WARN, warn.type);
        assertSame(cause, warn.throwable);
        // The warning keeps the same exception object, while the debug entry is logged without it.
        assertNull(ShadowLog.getLogsForTag("mposTest").get(1).throwable);

        AtomicInteger runs = new AtomicInteger();
        // Pausing the main looper shows that fire posts the runnable instead of running it; idle
        // then runs it once.
        shadowOf(Looper.getMainLooper()).pause();
        toolkit.getEventDispatcher().fire(runs::incrementAndGet);
        assertEquals(0, runs.get());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, runs.get());
        // With a null argument the dispatcher runs the runnable at once, so the count rises
        // without idling.
        new AndroidEventDispatcher(null).fire(runs::incrementAndGet);
        assertEquals(2, runs.get());
    }

    @Test
    public void localizationToolboxFormatsAndExplainsInItsLocale() {
        SettableLocalizationToolbox toolbox = toolkit.getLocalizationToolbox();
        // The toolbox reads its texts through the toolkit's assets loader, and the cache is
        // cleared so they are loaded again for the locale set here.
        AssetsHandler.getInstance().setAssetsLoader(toolkit.getAssetsLoader());
        LocalizationServer.getInstance().clearCache();
        toolbox.setLocale(Locale.US);
        assertEquals("$12.50", toolbox.formatAmount(new BigDecimal("12.5"), Currency.USD));
        assertEquals("Card expired", toolbox.informationForTransactionStatusDetailsCode(TransactionStatusDetailsCodes.DECLINED_CARD_EXPIRED));
        // A null code gives null, not a default text.
        assertNull(toolbox.informationForTransactionStatusDetailsCode(null));
        toolbox.setLocale(Locale.GERMANY);
        String euros = toolbox.formatAmount(new BigDecimal("1234.5"), Currency.EUR);
        // German formatting of 1234.5 is expected to group with a dot, use a decimal comma and put
        // the euro sign last.
        assertTrue(euros, euros.startsWith("1.234,50") && euros.endsWith("€"));
    }

    @Test
    public void accessoryFactoryBuildsTheMockTerminal() {
        // The toolbox locale set here becomes the accessory's locale when the parameters give
        // none.
        toolkit.getLocalizationToolbox().setLocale(Locale.FRANCE);
        MockPaymentAccessory mock = (MockPaymentAccessory) toolkit.createAccessory(
                new AccessoryParameters.Builder(AccessoryFamily.MOCK).idleText("Welcome", true).build());
        assertTrue(mock.getCommunicationModule() instanceof MockCommunicationModule);
        assertEquals(Locale.FRANCE, mock.getLocale());
        assertEquals("Welcome", mock.getIdleScreenText());
        // The true passed to idleText is what isKeepAlive reports.
        assertTrue(mock.isKeepAlive());
        // A locale in the parameters wins over the toolbox's.
        assertEquals(Locale.ITALY, toolkit.createAccessory(
                new AccessoryParameters.Builder(AccessoryFamily.MOCK).locale(Locale.ITALY).build()).getLocale());

        // Each of these parameter sets must make createAccessory throw IllegalArgumentException;
        // if one builds an accessory, fail ends the test.
        for (AccessoryParameters.Builder unusable : new AccessoryParameters.Builder[]{
                new AccessoryParameters.Builder(AccessoryFamily.UNKNOWN),
                new AccessoryParameters.Builder(AccessoryFamily.MIURA_MPI),
                new AccessoryParameters.Builder(AccessoryFamily.SEWOO).bluetooth()}) {
            try {
                toolkit.createAccessory(unusable.build());
                fail("no terminal library for " + unusable.build().getAccessoryFamily());
            } catch (IllegalArgumentException expected) {
                // no such terminal, connection type or vendor library
            }
        }
    }
}
