/*
 * Checks the terminal verification results in the EMV TLV data. The first TVR tag is wrapped, its
 * bits are turned into a set of flags, and validation fails if any of those flags is in the fixed
 * failure set. Outside live provider mode the offline data authentication flag is removed first,
 * so that condition alone does not fail. A missing TLV array or tag, or any failure flag, adds one
 * coded error to the context.
 */
package io.mpos.a.f.b.validation;

import io.mpos.a.f.b.validation.codes.TerminalVerificationFlag;
import io.mpos.a.f.b.validation.codes.ValidationErrorCode;
import io.mpos.provider.ProviderMode;
import io.mpos.shared.validator.ValidationError;
import io.mpos.shared.validator.Validator;
import io.mpos.shared.validator.ValidatorContext;
import io.mpos.specs.bertlv.PrimitiveTlv;
import io.mpos.specs.bertlv.TLVHelper;
import io.mpos.specs.bertlv.TlvObject;
import io.mpos.specs.emv.TagTerminalVerificationResults;

import java.util.Collections;
import java.util.EnumSet;

public class TerminalVerificationResultsValidator implements Validator {

    /**
     * Only these flags fail validation; any other TVR bit set by the terminal is ignored.
     * OFFLINE_DATA_AUTH_NOT_PERFORMED is in the set, but validate drops it from the decoded flags
     * when the provider mode is not live.
     */
    private static final EnumSet<TerminalVerificationFlag> FAILURE_FLAGS =
            EnumSet.of(
                    TerminalVerificationFlag.SDA_FAILED,
                    TerminalVerificationFlag.DDA_FAILED,
                    TerminalVerificationFlag.CDA_FAILED,
                    TerminalVerificationFlag.EXPIRED_APPLICATION,
                    TerminalVerificationFlag.CARDHOLDER_VERIFICATION_NOT_SUCCESSFUL,
                    TerminalVerificationFlag.PIN_TRY_LIMIT_EXCEEDED,
                    TerminalVerificationFlag.PIN_ENTRY_REQUIRED_BUT_PIN_PAD_NOT_PRESENT_OR_NOT_WORKING,
                    TerminalVerificationFlag.PIN_ENTRY_REQUIRED_PIN_PAD_PRESENT_BUT_PIN_NOT_ENTERED,
                    TerminalVerificationFlag.OFFLINE_DATA_AUTH_NOT_PERFORMED
            );

    private final TlvObject[] tlvObjects;
    private final ProviderMode providerMode;

    public TerminalVerificationResultsValidator(TlvObject[] tlvObjects, ProviderMode providerMode) {
        this.tlvObjects = tlvObjects;
        this.providerMode = providerMode;
    }

    /**
     * Returns null both when there is no TLV array and when the array holds no TVR tag, and
     * validate reports both cases as a missing TVR.
     */
    private TagTerminalVerificationResults getTerminalVerificationResults() {
        if (tlvObjects == null) {
            return null;
        }

        PrimitiveTlv primitiveTlv =
               TLVHelper.findFirstPrimitiveItemInArray(TagTerminalVerificationResults.TAG_BYTES, tlvObjects);

        if (primitiveTlv != null) {
            return TagTerminalVerificationResults.wrap(primitiveTlv);
        }

        return null;
    }

    @Override
    public boolean validate(ValidatorContext context) {
        TagTerminalVerificationResults terminalVerificationResults = getTerminalVerificationResults();

        if (terminalVerificationResults == null) {
            context.addError(ValidationError.create("TVR not present",
                    ValidationErrorCode.TVR_NOT_PRESENT.getCode()));
            return false;
        }

        // The flags decoded from the TVR value; the removal below and the failure check both act
        // on this set.
        EnumSet<TerminalVerificationFlag> flags =
                TerminalVerificationFlag.fromValue(terminalVerificationResults.getValue());

        // Outside live mode a missing offline data authentication is tolerated
        if (!providerMode.isLive()) {
            // providerMode must not be null, since isLive is called on it for every TVR that was
            // found.
            flags.remove(TerminalVerificationFlag.OFFLINE_DATA_AUTH_NOT_PERFORMED);
        }

        // Collections.disjoint is true when the two sets share no element; e.g. flags holding
        // EXPIRED_APPLICATION fail, while an empty set or a set holding only flags outside
        // FAILURE_FLAGS passes.
        boolean success = Collections.disjoint(flags, FAILURE_FLAGS);

        if (!success) {
            context.addError(ValidationError.create("TVR invalid",
                    ValidationErrorCode.TVR_INVALID.getCode()));
        }

        return success;
    }
}
