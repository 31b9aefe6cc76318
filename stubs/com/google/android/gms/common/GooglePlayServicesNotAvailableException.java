// Stand-in for Google Play services (which can't run here): the error that it is not on the device.
package com.google.android.gms.common;

public class GooglePlayServicesNotAvailableException extends Exception {
    /**
     * Play services' constructor takes an int error code, not a message.
     */
    public GooglePlayServicesNotAvailableException(String message) {
        super(message);
    }
}
