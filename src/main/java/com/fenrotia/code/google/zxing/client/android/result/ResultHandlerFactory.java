package com.fenrotia.code.google.zxing.client.android.result;

import android.app.Activity;

import com.google.zxing.Result;
import com.google.zxing.client.result.ParsedResult;
import com.google.zxing.client.result.ResultParser;

/**
 * Creates the {@link ResultHandler} for a decoded result; every result is
 * handled as text.
 */
public final class ResultHandlerFactory {

	private ResultHandlerFactory() {
	}

	/**
	 * Whatever type the parser detects, the result is always wrapped in a TextResultHandler; the
	 * type never selects a different handler.
	 */
	public static ResultHandler makeResultHandler(Activity activity, Result rawResult) {
		ParsedResult result = parseResult(rawResult);
		result.getType();
		return new TextResultHandler(activity, result);
	}

	private static ParsedResult parseResult(Result rawResult) {
		return ResultParser.parseResult(rawResult);
	}

}
