package io.mpos.accessories;

/** TEMPORARY stand-in. */
public enum AccessoryFamily { MIURA_MPI, MOCK }
