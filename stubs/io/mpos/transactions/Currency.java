package io.mpos.transactions;

/** TEMPORARY stand-in. */
public enum Currency { USD, EUR }
