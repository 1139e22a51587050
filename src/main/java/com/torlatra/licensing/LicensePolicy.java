/*
 * Declares an empty final public class with no fields or methods.
 */
package com.torlatra.licensing;

public final class LicensePolicy {
}
