package com.torlatra.licensing;

/**
 * Possible status indicators for various phases of license checking
 */
public enum LicenseStatus {
    NOT_CHECKED,
    CHECKING,
    RETRY,
	/**
	 * LICENSED and LICENSED_GRACE both count as licensed.
	 */
	LICENSED,
	LICENSED_GRACE,
	NOT_LICENSED,
    PIRATED,
    ERROR
}
