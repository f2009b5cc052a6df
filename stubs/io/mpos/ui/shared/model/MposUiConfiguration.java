package io.mpos.ui.shared.model;

import java.util.EnumSet;

import io.mpos.accessories.parameters.AccessoryParameters;

/** TEMPORARY stand-in for the payment UI configuration. */
public class MposUiConfiguration {
    public enum SummaryFeature { SEND_RECEIPT_VIA_EMAIL }

    public void setSummaryFeatures(EnumSet<SummaryFeature> features) {
    }

    public void setTerminalParameters(AccessoryParameters parameters) {
    }
}
