/*
 * Holds a permission name string as a compile-time constant.
 */
package com.obtarel.west.lcd.sdk;

public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE="com.obtarel.west.Deckstorm.permission.C2D_MESSAGE";
  }
}
