/*
 * Builds the connection and the device object for a card terminal from one AccessoryParameters,
 * choosing implementation classes by accessory family and connection type. Callers first call
 * createCommunicationModule with an Android Context and then pass its result to createAccessory,
 * as AndroidPlatformToolkit does, because each accessory is constructed around that module. Every
 * vendor class is loaded by name through reflection, so its library only has to be on the
 * classpath when that family is actually used. Only the mock classes are referenced directly. The
 * locale fixed in the constructor is applied to every accessory created here.
 */
package io.mpos.android.internal;

import android.content.Context;

import io.mpos.accessories.Accessory;
import io.mpos.accessories.AccessoryFamily;
import io.mpos.accessories.parameters.AccessoryParameters;
import io.mpos.shared.accessories.payment.AbstractPaymentAccessory;
import io.mpos.shared.communicationmodules.CommunicationModule;
import io.mpos.shared.helper.Log;
import io.mpos.shared.mock.MockCommunicationModule;
import io.mpos.shared.mock.MockPaymentAccessory;

import java.lang.reflect.Constructor;
import java.util.Locale;

public class AndroidAccessoryFactory {
    /**
     * Tag for the error logs written when a reflective creation fails.
     */
    final public static String LOG_TAG = "CommunicationModuleHelper";

    /**
     * Locale handed to every accessory built here, resolved once in the constructor.
     */
    private Locale mLocale;
    private final AccessoryParameters mAccessoryParameters;

    public AndroidAccessoryFactory(Locale locale, final AccessoryParameters accessoryParameters) {
        mAccessoryParameters = accessoryParameters;
        // The parameters' own locale wins. For example, parameters carrying Locale.GERMAN on an
        // English device give German, while parameters with a null locale fall back to the English
        // argument.
        if (mAccessoryParameters.getLocale() == null) {
            mLocale = locale;
        } else {
            mLocale = mAccessoryParameters.getLocale();
        }
    }

    /**
     * Returns the transport for the configured accessory. The family is checked first: UNKNOWN is
     * rejected, and MOCK gets a MockCommunicationModule whatever the connection type is. Every
     * other family continues to the connection-type switch. There each branch either returns a
     * module or throws IllegalArgumentException, so this method never returns null.
     */
    public CommunicationModule createCommunicationModule(Context context) {

        switch (mAccessoryParameters.getAccessoryFamily()) {
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create communication module for accessory family mode UNKNOWN");
            case MOCK:
                return new MockCommunicationModule(mAccessoryParameters);
        }

        // Only families other than UNKNOWN and MOCK reach this switch. Here the pair of connection
        // type and family picks the class to load.
        switch (mAccessoryParameters.getAccessoryConnectionType()) {
            // External accessory connections: SEWOO and BBPOS_WISEPAD get their vendor modules,
            // and every other family gets the generic ExternalCommunicationModule from the
            // bluetooth comlinks package.
            case EXTERNAL_ACCESSORY:
                if (mAccessoryParameters.getAccessoryFamily() == AccessoryFamily.SEWOO) {
                    try {
                        // Class.forName throws when the library is absent, and getConstructor
                        // throws unless a public constructor taking exactly (Context,
                        // AccessoryParameters) exists. Both cases end up in the catch below.
                        Class<?> sewooCommunicationModuleClass = Class.forName("io.mpos.accessories.sewoo.comlinks.SewooCommunicationModule");
                        Constructor<?> ctor = sewooCommunicationModuleClass.getConstructor(Context.class, AccessoryParameters.class);
                        return (CommunicationModule)ctor.newInstance(context, mAccessoryParameters);

                    } catch (Exception e) {
                        // In every branch of this file, any failure is logged with its stack trace
                        // and then rethrown as IllegalArgumentException carrying only the message.
                        // This includes a missing class, a missing constructor, a failed cast, or
                        // an exception thrown inside the constructor. The original exception
                        // therefore appears only in the log.
                        Log.e(LOG_TAG, "Can't create a SewooCommunicationModule instance."
                                + " Have you added the mpos.accessories.sewoo lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create a SewooCommunicationModule instance."
                                + " Have you added the mpos.accessories.sewoo lib to your classpath?");
                    }
                } else if (mAccessoryParameters.getAccessoryFamily() == AccessoryFamily.BBPOS_WISEPAD) {
                    try {
                        Class<?> wisePadCommunicationModuleClass = Class.forName("io.mpos.accessories.bbpos.comlinks.WisePadCommunicationModule");
                        Constructor<?> ctor = wisePadCommunicationModuleClass.getConstructor(Context.class, AccessoryParameters.class);
                        return (CommunicationModule)ctor.newInstance(context, mAccessoryParameters);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Can't create a WisePadCommunicationModule instance."
                                + " Have you added the mpos.accessories.bbpos lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create a WisePadCommunicationModule instance."
                                + " Have you added the mpos.accessories.bbpos lib to your classpath?");
                    }
                } else {
                    try {
                        Class<?> externalCommunicationModuleClass = Class.forName("io.mpos.comlinks.bluetooth.ExternalCommunicationModule");
                        Constructor<?> ctor = externalCommunicationModuleClass.getConstructor(Context.class, AccessoryParameters.class);
                        return (CommunicationModule)ctor.newInstance(context, mAccessoryParameters);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Can't create an ExternalCommunicationModule instance."
                                + " Have you added the mpos.comlinks.bluetooth lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an ExternalCommunicationModule instance. "
                                + "Have you added the mpos.comlinks.bluetooth lib to your classpath?");
                    }
                }
            // Audio jack connections: BBPOS_CHIPPER gets the Chipper module, and any other family
            // gets the Verifone E105 module.
            case AUDIO_JACK:
                if (mAccessoryParameters.getAccessoryFamily() == AccessoryFamily.BBPOS_CHIPPER) {
                    try {
                        Class<?> bbposCommunicationModuleClass = Class.forName("io.mpos.accessories.bbpos.comlinks.ChipperCommunicationModule");

                        Constructor<?> ctor = bbposCommunicationModuleClass.getConstructor(Context.class, AccessoryParameters.class);
                        return (CommunicationModule)ctor.newInstance(context, mAccessoryParameters);

                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Can't create an BbposCommunicationModule instance."
                                + " Have you added the mpos.accessories.bbpos lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an BbposCommunicationModule instance."
                                + " Have you added the mpos.accessories.bbpos lib to your classpath?");
                    }
                } else {
                    try {
                        Class<?> e105CommunicationModuleClass = Class.forName("io.mpos.comlinks.verifoneE105.VerifoneE105CommunicationModule");
                        Constructor<?> ctor = e105CommunicationModuleClass.getConstructor(Context.class, AccessoryParameters.class);
                        return (CommunicationModule)ctor.newInstance(context, mAccessoryParameters);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Can't create an VerifoneE105CommunicationModule instance."
                                + " Have you added the mpos.comlinks.verifone-e105 lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an VerifoneE105CommunicationModule instance. "
                                + "Have you added the mpos.comlinks.verifone-e105 lib to your classpath?");
                    }
                }
            // TCP is accepted only for MIURA_MPI and VERIFONE_VIPA. Unlike the other modules, the
            // TCP module's constructor takes the parameters alone, with no Context.
            case TCP:
                if (mAccessoryParameters.getAccessoryFamily() == AccessoryFamily.MIURA_MPI || mAccessoryParameters.getAccessoryFamily() == AccessoryFamily.VERIFONE_VIPA) {
                    try {
                        Class<?> tcpCommunicationModuleClass = Class.forName("io.mpos.comlinks.tcp.TcpCommunicationModule");
                        Constructor<?> ctor = tcpCommunicationModuleClass.getConstructor(AccessoryParameters.class);
                        return (CommunicationModule)ctor.newInstance(mAccessoryParameters);
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "Can't create an TcpCommunicationModule instance."
                                + " Have you added the mpos.comlinks.tcp lib to your classpath?", e);
                        throw new IllegalArgumentException("Can't create an TcpCommunicationModule instance. "
                                + "Have you added the mpos.comlinks.tcp lib to your classpath?");
                    }
                } else {
                    // Reached by any other family over TCP, for example BBPOS_CHIPPER.
                    throw new IllegalArgumentException("No implementation that allows to create accessory"+mAccessoryParameters.getAccessoryFamily()+"using connection type:" + mAccessoryParameters.getAccessoryConnectionType());
                }
            // This UNKNOWN is the connection type; an UNKNOWN family was already rejected by the
            // first switch.
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create communication module for connection type UNKNOWN");
            default:
                throw new IllegalArgumentException("No implementation that allows to create accessory for connection type:" + mAccessoryParameters.getAccessoryConnectionType());
        }
    }

    /**
     * Wraps the given communication module in the device class for the configured family and
     * applies the locale. MOCK and MIURA_MPI also receive the idle screen text together with the
     * keep-alive flag. VERIFONE_E105, both BBPOS families and SEWOO get only the locale. A family
     * with no case here makes the method return null instead of throwing.
     */
    public Accessory createAccessory(CommunicationModule communicationModule) {
        switch (mAccessoryParameters.getAccessoryFamily()) {
            case MOCK:
                // Built directly with new, because the mock classes are imported into this file
                // rather than loaded by name.
                AbstractPaymentAccessory mockAccessory = new MockPaymentAccessory(communicationModule);
                mockAccessory.setLocale(mLocale);
                mockAccessory.setIdleScreenText(mAccessoryParameters.getIdleText(), mAccessoryParameters.isKeepAlive());
                return mockAccessory;
            case MIURA_MPI:

                try {
                    Class<?> miuraPaymentAccessoryClass = Class.forName("io.mpos.accessories.miura.MiuraPaymentAccessory");
                    // Every accessory class loaded here must expose a public constructor taking a
                    // single CommunicationModule.
                    Constructor<?> ctor = miuraPaymentAccessoryClass.getConstructor(CommunicationModule.class);
                    // Held as AbstractPaymentAccessory, the same type as the mock above, before
                    // the locale and the idle text with keep-alive are applied. A loaded class of
                    // another type fails this cast inside the try and is reported as
                    // IllegalArgumentException.
                    AbstractPaymentAccessory miuraPaymentAccessory = (AbstractPaymentAccessory)ctor.newInstance(communicationModule);
                    miuraPaymentAccessory.setLocale(mLocale);
                    miuraPaymentAccessory.setIdleScreenText(mAccessoryParameters.getIdleText(), mAccessoryParameters.isKeepAlive());
                    return miuraPaymentAccessory;

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Can't create a MiuraPaymentAccessory instance.", e);
                    throw new IllegalArgumentException("Can't create a MiuraPaymentAccessory instance. Did you add io.mpos.accessories.miura package to your classpath?");
                }
            case VERIFONE_E105:
                try {
                    Class<?> verifoneE105PaymentAccessoryClass = Class.forName("io.mpos.accessories.verifone.VerifoneE105PaymentAccessory");
                    Constructor<?> ctor = verifoneE105PaymentAccessoryClass.getConstructor(CommunicationModule.class);
                    Accessory verifoneE105PaymentAccessory = (Accessory)ctor.newInstance(communicationModule);
                    verifoneE105PaymentAccessory.setLocale(mLocale);
                    return verifoneE105PaymentAccessory;

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Can't create a VerifoneE105PaymentAccessory instance. Did you add the mpos.accessories.verifone-e105 library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a VerifoneE105PaymentAccessory instance. Did you add the mpos.accessories.verifone-e105 library to your classpath?");
                }
            case VERIFONE_VIPA:
                try {
                    Class<?> vipaPaymentAccessoryClass = Class.forName("io.mpos.accessories.vipa.VipaPaymentAccessory");
                    Constructor<?> ctor = vipaPaymentAccessoryClass.getConstructor(CommunicationModule.class);
                    Accessory vipaPaymentAccessory = (Accessory)ctor.newInstance(communicationModule);
                    // This family takes idle text without the keep-alive flag.
                    vipaPaymentAccessory.setLocale(mLocale);
                    vipaPaymentAccessory.setIdleScreenText(mAccessoryParameters.getIdleText());
                    return vipaPaymentAccessory;

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Can't create a VipaPaymentAccessory instance. Did you add the mpos.accessories.vipa library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a VipaPaymentAccessory instance. Did you add the mpos.accessories.vipa library to your classpath?");
                }
            // Both BBPOS families share one accessory class. They differ only in the communication
            // module chosen earlier: Chipper over the audio jack, WisePad over an external
            // accessory connection.
            case BBPOS_CHIPPER:
            case BBPOS_WISEPAD:
                try {
                    Class<?> bbposPaymentAccessoryClass = Class.forName("io.mpos.accessories.bbpos.BbposPaymentAccessory");
                    Constructor<?> ctor = bbposPaymentAccessoryClass.getConstructor(CommunicationModule.class);
                    Accessory bbposPaymentAccessory = (Accessory)ctor.newInstance(communicationModule);
                    bbposPaymentAccessory.setLocale(mLocale);
                    return bbposPaymentAccessory;

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Can't create a BbposPaymentAccessory instance. Did you add the mpos.accessories.bbpos library to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a BbposPaymentAccessory instance. Did you add the mpos.accessories.bbpos library to your classpath?");
                }
            // Through AndroidPlatformToolkit this case is not reached, since
            // createCommunicationModule already throws for an UNKNOWN family. It applies to direct
            // callers.
            case UNKNOWN:
                throw new IllegalArgumentException("Cannot create accessory for type UNKNOWN");
            case SEWOO:
                try {
                    Class<?> sewooAccessoryClass = Class.forName("io.mpos.accessories.sewoo.SewooAccessory");
                    Constructor<?> ctor = sewooAccessoryClass.getConstructor(CommunicationModule.class);
                    Accessory sewooAccessory = (Accessory)ctor.newInstance(communicationModule);
                    sewooAccessory.setLocale(mLocale);
                    return sewooAccessory;

                } catch (Exception e) {
                    Log.e(LOG_TAG, "Can't create a SewooAccessory instance. Have you added the mpos.accessories.sewoo lib to your classpath?", e);
                    throw new IllegalArgumentException("Can't create a SewooAccessory instance."
                            + " Have you added the mpos.accessories.sewoo lib to your classpath?");
                }
            // Families not listed break out of the switch, and the method returns null.
            default:
                break;
        }
        return null;
    }
}
