package com.torlatra.licensing;

/**
 * LicenseStatusListener is used to be notified of changes in the current license checking status
 */
public interface LicenseStatusListener {
    /**
     * Called whenever the license checking status changes
     * @param status - the new status
     */
    public void onStatusChanged(LicenseStatus status);
}
