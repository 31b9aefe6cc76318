/*
 * Package-private empty class with only a package-private constructor.
 */
package com.obtarel.west.lcd.sdk.bank;

class BankHolder {

    BankHolder() {}

}
