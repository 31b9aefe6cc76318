// Stand-in for Google Play services' sign-in (which can't run here): the account can't give a token.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
    public GoogleAuthException(String message) {
        super(message);
    }
}
