/*
 * Declares an empty public class with no fields or methods.
 */
package com.fenrotia.code.adapter;

public class CreditCardListViewAdapter {
}
