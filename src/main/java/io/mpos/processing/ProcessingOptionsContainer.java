/*
 * Resolves which ProcessingOption applies to a payment scheme and card source, and records the
 * features and accessory behaviors enabled for processing. Options are filled in through
 * putSchemeOptions and putSourceOptions and then read by getOptions. That lookup tries a
 * scheme-and-source entry, then a source entry, then a shared allowed default. UnionPay-family
 * schemes skip the last two steps and fall back to a shared blocked option. isSchemeSupported and
 * hasDefaultCvm both decide from that single lookup.
 */
package io.mpos.processing;

import io.mpos.paymentdetails.PaymentDetailsScheme;
import io.mpos.paymentdetails.PaymentDetailsSource;
import io.mpos.shared.helper.Log;

import java.math.BigDecimal;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public class ProcessingOptionsContainer
{
    private static final String TAG = "ProcessingOptionsContainer";
    /**
     * Options keyed by source alone. getOptions consults them only for schemes in
     * nonUnionPaySchemes, and this is the only map isSourceAllowed reads.
     */
    private Map<PaymentDetailsSource, ProcessingOption> sourceOptions;
    /**
     * Two-level map from scheme to source to options; an entry here takes precedence over every
     * other path in getOptions.
     */
    private Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOption>> sourceAndSchemeOptions;
    private EnumSet<ProcessingOption.AccessoryBehavior> accessoryBehaviors;
    private EnumSet<ProcessingOption.ProcessingFeature> features;
    /**
     * Shared instances handed out by getOptions, so a caller that mutates a returned fallback
     * changes it for every later lookup that has no specific entry.
     */
    private final ProcessingOption defaultOptions;
    private final ProcessingOption blockedOptions;
    /**
     * Starts with every scheme and nothing in this class removes one, so the first check in
     * isSchemeSupported rejects only values outside the set.
     */
    private final EnumSet<PaymentDetailsScheme> supportedSchemes;
    private final EnumSet<PaymentDetailsScheme> nonUnionPaySchemes;

    public ProcessingOptionsContainer()
    {
        sourceOptions = new HashMap<PaymentDetailsSource, ProcessingOption>();
        sourceAndSchemeOptions = new HashMap<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOption>>();
        accessoryBehaviors = EnumSet.noneOf(ProcessingOption.AccessoryBehavior.class);
        features = EnumSet.noneOf(ProcessingOption.ProcessingFeature.class);
        defaultOptions = createAllowedOptions();
        blockedOptions = createBlockedOptions();
        supportedSchemes = EnumSet.allOf(PaymentDetailsScheme.class);
        nonUnionPaySchemes = EnumSet.allOf(PaymentDetailsScheme.class);

        // These three schemes are excluded from the source-level and default fallbacks, so they
        // can be used only through an explicit scheme-and-source entry.
        nonUnionPaySchemes.remove(PaymentDetailsScheme.GH_LINK);
        nonUnionPaySchemes.remove(PaymentDetailsScheme.UNION_PAY);
        nonUnionPaySchemes.remove(PaymentDetailsScheme.UNION_PAY_COMMON_DEBIT);


    }

    private ProcessingOption createAllowedOptions()
    {
        ProcessingOption options = new ProcessingOption();

        options.setUsage(ProcessingOption.UsageState.ALLOWED);
        options.setRefundUsage(ProcessingOption.UsageState.ALLOWED);
        options.setOfflineLimit(0);
        options.setCvmOption(ProcessingOption.CvmOption.DEFAULT);
        options.setAmount(BigDecimal.ZERO);

        return options;
    }

    private ProcessingOption createBlockedOptions()
    {
        ProcessingOption options = new ProcessingOption();

        options.setUsage(ProcessingOption.UsageState.BLOCKED);
        options.setRefundUsage(ProcessingOption.UsageState.BLOCKED);
        options.setOfflineLimit(0);
        options.setCvmOption(ProcessingOption.CvmOption.DEFAULT);
        options.setAmount(BigDecimal.ZERO);

        return options;
    }

    public EnumSet<ProcessingOption.ProcessingFeature> getFeatures()
    {
        return features;
    }

    public void addAccessoryBehavior(ProcessingOption.AccessoryBehavior accessoryBehavior)
    {
        accessoryBehaviors.add(accessoryBehavior);
    }

    /**
     * Creates the per-scheme map on first use; a second call for the same scheme and source
     * replaces the earlier options.
     */
    public void putSchemeOptions(PaymentDetailsScheme scheme, PaymentDetailsSource source, ProcessingOption options)
    {
        Map<PaymentDetailsSource, ProcessingOption> sources;

        if (!sourceAndSchemeOptions.containsKey(scheme))
        {
            sources = new HashMap<PaymentDetailsSource, ProcessingOption>();
            sourceAndSchemeOptions.put(scheme, sources);
        } else
        {
            sources = sourceAndSchemeOptions.get(scheme);
        }

        sources.put(source, options);
    }

    public void putSourceOptions(PaymentDetailsSource source, ProcessingOption options)
    {
        sourceOptions.put(source, options);
    }


    public boolean hasFeature(ProcessingOption.ProcessingFeature procssingFeature)
    {
        return features.contains(procssingFeature);
    }

    public boolean isSchemeSupported(PaymentDetailsScheme scheme, PaymentDetailsSource paymentDetailsSource)
    {
        if (!supportedSchemes.contains(scheme))
        {
            Log.t(TAG, "The SDK currently does not support the respective scheme: " + scheme);
            return false;
        }

        // Support follows the same precedence as getOptions, so a blocked scheme-and-source entry
        // overrides an allowed source entry, and the reverse also holds.
        ProcessingOption options = getOptions(scheme, paymentDetailsSource);

        if (options.getUsage() != ProcessingOption.UsageState.ALLOWED)
        {
            Log.t(TAG, "The server has blocked the usage of scheme " + scheme + " for source " + paymentDetailsSource);
            return false;
        }

        Log.t(TAG, "The scheme " + scheme + " using source " + paymentDetailsSource + " is supported");
        return true;
    }

    /**
     * Only source-level options count here and scheme-and-source entries are ignored; a source
     * with no entry uses the default option, which is created ALLOWED.
     */
    public boolean isSourceAllowed(PaymentDetailsSource source)
    {
        if (sourceOptions.containsKey(source))
        {
            return ProcessingOption.UsageState.ALLOWED.equals(sourceOptions.get(source).getUsage());
        }

        return ProcessingOption.UsageState.ALLOWED.equals(defaultOptions.getUsage());
    }

    public EnumSet<ProcessingOption.AccessoryBehavior> getAccessoryBehaviors()
    {
        return accessoryBehaviors;
    }

    public void addFeature(ProcessingOption.ProcessingFeature processingFeature)
    {
        features.add(processingFeature);
    }

    public boolean hasDefaultCvm(PaymentDetailsScheme scheme, PaymentDetailsSource paymentDetailsSource)
    {
        ProcessingOption options = getOptions(scheme, paymentDetailsSource);

        if (options.getCvmOption() != ProcessingOption.CvmOption.DEFAULT)
        {
            Log.t(TAG, "The scheme " + scheme + " using source " + paymentDetailsSource + " should use non-default CVM");
            return false;
        }

        Log.t(TAG, "The scheme " + scheme + " using source " + paymentDetailsSource + " should use default CVM");
        return true;
    }

    public ProcessingOption getOptions(PaymentDetailsScheme scheme, PaymentDetailsSource paymentDetailsSource)
    {
        // Example: for a non-UnionPay scheme with no scheme entry but a source entry, the source
        // entry is returned; for UNION_PAY with only a source entry, neither fallback applies and
        // blockedOptions is returned.
        if (sourceAndSchemeOptions.containsKey(scheme))
        {
            Map<PaymentDetailsSource, ProcessingOption> sourceSchemeOptions = sourceAndSchemeOptions.get(scheme);
            if (sourceSchemeOptions.containsKey(paymentDetailsSource))
            {
                return sourceSchemeOptions.get(paymentDetailsSource);
            }
        }

        // The scheme test keeps source-level options from unblocking the UnionPay-family schemes.
        if (sourceOptions.containsKey(paymentDetailsSource) && nonUnionPaySchemes.contains(scheme))
        {
            return sourceOptions.get(paymentDetailsSource);
        }

        if (nonUnionPaySchemes.contains(scheme))
        {
            return defaultOptions;
        }

        return blockedOptions;
    }

    public boolean requiresCreditDebitSelection()
    {
        return accessoryBehaviors.contains(ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT) ||
                accessoryBehaviors.contains(ProcessingOption.AccessoryBehavior.US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER);
    }

    /**
     * Both getters return the live maps, so changes made by callers alter later lookups;
     * getFeatures and getAccessoryBehaviors do the same for their sets.
     */
    public Map<PaymentDetailsSource, ProcessingOption> getSourceOptions()
    {
        return sourceOptions;
    }

    public Map<PaymentDetailsScheme, Map<PaymentDetailsSource, ProcessingOption>> getSourceAndSchemeOptions()
    {
        return sourceAndSchemeOptions;
    }

    @Override
    public String toString()
    {
        return "ProcessingOptionsContainer{" +
                ", mSourceSpecificOptions=" + sourceOptions +
                ", mSourceAndSchemeSpecificOptions=" + sourceAndSchemeOptions +
                ", mAccessoryBehaviors=" + accessoryBehaviors +
                ", mFeatures=" + features +
                '}';
    }
}
