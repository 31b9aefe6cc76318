/*
 * Declares an empty package-private class with no members or behaviour.
 */
package com.obtarel.west.beer.memtrack;

class MemoryMarker {
}
