/* Stands in for the navigation drawer library's secondary item (MaterialDrawer 2.x, obfuscated). */
package com.b.b.b;

public class e extends c {
}
