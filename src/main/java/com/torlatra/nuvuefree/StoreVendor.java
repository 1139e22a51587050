/*
 * Enumerates two store vendors as enum constants, with no other members.
 */
package com.torlatra.nuvuefree;

public enum StoreVendor {
    GOOGLE,
    AMAZON
}
