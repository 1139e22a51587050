/*
 * Declares an empty final class with no fields or methods.
 */
package com.torlatra.rateprompt;

public final class RatePromptPlaceholder {

}
