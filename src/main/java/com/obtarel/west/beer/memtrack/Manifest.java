/*
 * Holds the C2D_MESSAGE permission name as a string constant for this package.
 */
package com.obtarel.west.beer.memtrack;

// Manifest permissions
public final class Manifest {
  public static final class permission {
    public static final String C2D_MESSAGE = "com.obtarel.west.Deckstorm.permission.C2D_MESSAGE";
  }
}
