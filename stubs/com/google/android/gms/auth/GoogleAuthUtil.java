// Stand-in for Google Play services' sign-in (which can't run here): hands on to Android's own
// AccountManager, whose accounts and auth tokens of type com.google it reads.
package com.google.android.gms.auth;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;

import java.io.IOException;

public final class GoogleAuthUtil {

    public static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    /** What the recovery intent asks for: the grant of a token for its account and scope. */
    public static final String ACTION_GRANT_TOKEN = "com.google.android.gms.auth.GRANT_TOKEN";

    private GoogleAuthUtil() {
    }

    /**
     * This stub reads only tokens already stored in AccountManager and has no main-thread check,
     * unlike Play services, which throws IllegalStateException when called on the main thread.
     */
    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        AccountManager accountManager = AccountManager.get(context);
        for (Account account : accountManager.getAccountsByType(GOOGLE_ACCOUNT_TYPE)) {
            if (account.name.equals(accountName)) {
                String token = accountManager.peekAuthToken(account, scope);
                if (token == null) {
                    Intent grant = new Intent(ACTION_GRANT_TOKEN);
                    grant.putExtra(AccountManager.KEY_ACCOUNT_NAME, accountName);
                    grant.putExtra(AccountManager.KEY_AUTHTOKEN, scope);
                    throw new UserRecoverableAuthException("NeedPermission", grant);
                }
                return token;
            }
        }
        throw new GoogleAuthException("BadUsername");
    }

    public static void invalidateToken(Context context, String token) {
        AccountManager.get(context).invalidateAuthToken(GOOGLE_ACCOUNT_TYPE, token);
    }
}
