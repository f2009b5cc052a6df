/*
 * Declares OAuthLoginActivity, which LoginScreenActivity starts; all of its behavior comes from
 * GlobalActivity.
 */
package com.fenrotia.code;

public class OAuthLoginActivity extends GlobalActivity {}
