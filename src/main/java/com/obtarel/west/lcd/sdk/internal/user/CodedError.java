/*
 * Builds SDK errors with a numeric code and message, taking the error type either from a string
 * category or directly as an ErrorType.
 */
package com.obtarel.west.lcd.sdk.internal.user;

import com.obtarel.west.lcd.sdk.LCDError;

public class CodedError extends LCDError {
	public CodedError(String type, int code, String message) {
		// Only "cancel" and "network" map to their own types; any other string, null included,
		// gives LCD_ERROR.
		if ("cancel".equals(type)) {
			errorType = ErrorType.USER_CANCEL;
		} else if ("network".equals(type)) {
			errorType = ErrorType.NETWORK_ERROR;
		} else {
			errorType = ErrorType.LCD_ERROR;
		}

		errorCode = code;
		errorMessage = message;
	}

    public CodedError(ErrorType type, int code, String message) {
        errorType = type;
        errorCode = code;
        errorMessage = message;
    }
}
