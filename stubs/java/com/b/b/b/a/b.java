/* Stands in for the navigation drawer library's drawer item interface (MaterialDrawer 2.x, obfuscated). */
package com.b.b.b.a;

public interface b {
    /** The item's identifier. */
    int a();
}
