/*
 * Holds one set of processing settings: whether use and refunds are allowed or blocked, an offline
 * limit, a cardholder verification choice and an amount, along with enums naming optional features
 * and accessory behaviors. ProcessingOptionsContainer stores instances per source or per scheme
 * and source, and reads them back to decide scheme support and CVM handling.
 */
package io.mpos.processing;

import java.math.BigDecimal;

public final class ProcessingOption
{
    public enum ProcessingFeature
    {
        TIPPING,
        READ_LOYALTY_CARD,
        OFFLINE_TRANSACTION_PROCESSING
    }

    public enum UsageState
    {
        ALLOWED,
        BLOCKED
    }

    /**
     * DEFAULT is the value ProcessingOptionsContainer.hasDefaultCvm tests for; any other value
     * makes it report a non-default CVM.
     */
    public enum CvmOption
    {
        NONE,
        SIGNATURE,
        PIN,
        DEFAULT
    }

    /**
     * Either US_MAGSTRIPE value makes ProcessingOptionsContainer.requiresCreditDebitSelection
     * return true.
     */
    public enum AccessoryBehavior
    {
        NFC_ENABLE_REQUIRES_INTERACTION,
        NFC_DISABLE_USE_OF_INTERFACE_SWITCH_INSTEAD_OF_TRY_OTHER_CARD,
        QUICK_CHIP,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_MERCHANT,
        US_MAGSTRIPE_REQUIRES_CREDIT_DEBIT_SELECTION_BY_SHOPPER,
    }

    // Default usage is ALLOWED
    protected UsageState usage = UsageState.ALLOWED;
    protected UsageState refundUsage = UsageState.ALLOWED;
    /**
     * These defaults match the container's allowed fallback options, so a freshly built instance
     * behaves like that fallback.
     */
    protected int offlineLimit = 0;
    protected CvmOption cvmOption = CvmOption.DEFAULT;
    protected BigDecimal amount = BigDecimal.ZERO;

    public ProcessingOption()
    {
    }

    public UsageState getUsage()
    {
        return usage;
    }

    public void setOfflineLimit(int mOfflineLimit)
    {
        this.offlineLimit = mOfflineLimit;
    }

    public void setCvmOption(CvmOption mCvmOption)
    {
        this.cvmOption = mCvmOption;
    }

    public void setUsage(UsageState mUsage)
    {
        this.usage = mUsage;
    }

    public void setAmount(BigDecimal amount)
    {
        this.amount = amount;
    }

    public UsageState getRefundUsage()
    {
        return refundUsage;
    }

    public void setRefundUsage(UsageState refundUsage)
    {
        this.refundUsage = refundUsage;
    }

    public int getOfflineLimit()
    {
        return offlineLimit;
    }

    public CvmOption getCvmOption()
    {
        return cvmOption;
    }

    public BigDecimal getAmount()
    {
        return amount;
    }
}
