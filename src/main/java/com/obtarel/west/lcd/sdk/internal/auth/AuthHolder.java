/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.obtarel.west.lcd.sdk.internal.auth;

class AuthHolder {
}
