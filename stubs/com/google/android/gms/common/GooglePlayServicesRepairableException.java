// Stand-in for Google Play services (which can't run here): the error that it needs an update or repair.
package com.google.android.gms.common;

public class GooglePlayServicesRepairableException extends Exception {
    /**
     * Play services' constructor also takes a status code and an intent.
     */
    public GooglePlayServicesRepairableException(String message) {
        super(message);
    }
}
