package com.fenrotia.code;

/** TEMPORARY: the receipt screen. */
public class SellFinalActivity extends GlobalActivity {
}
