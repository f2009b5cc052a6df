package io.mpos.provider;

/** TEMPORARY stand-in. */
public enum ProviderMode { LIVE, TEST, MOCK }
