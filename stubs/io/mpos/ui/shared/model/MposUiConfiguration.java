// Stand-in for the payment SDK's MposUiConfiguration: how the payment screens are set up.
package io.mpos.ui.shared.model;

import io.mpos.accessories.parameters.AccessoryParameters;

import java.util.EnumSet;

/**
 * Only stores summary features, empty at first, and terminal parameters; it has no getters.
 */
public class MposUiConfiguration {
    public enum SummaryFeature {
        SEND_RECEIPT_VIA_EMAIL
    }

    private EnumSet<SummaryFeature> summaryFeatures = EnumSet.noneOf(SummaryFeature.class);
    private AccessoryParameters terminalParameters;

    public void setSummaryFeatures(EnumSet<SummaryFeature> summaryFeatures) {
        this.summaryFeatures = summaryFeatures;
    }

    public void setTerminalParameters(AccessoryParameters terminalParameters) {
        this.terminalParameters = terminalParameters;
    }
}
