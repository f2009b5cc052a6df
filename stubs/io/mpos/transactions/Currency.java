// Stand-in for the payment SDK's Currency: the ISO 4217 currencies the app and tests charge in.
package io.mpos.transactions;

public enum Currency {
    USD,
    EUR
}
