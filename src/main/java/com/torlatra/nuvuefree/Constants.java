/*
 * Declares an empty final class with no fields, methods or constants.
 */
package com.torlatra.nuvuefree;

public final class Constants {}
