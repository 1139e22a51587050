/*
 * Holds integer resource ids for the labels and messages shown in the checker's dialogs. Some
 * fields get their ids directly; the static block assigns the rest from an array, so each id's
 * position in the array decides which field receives it.
 */
package com.torlatra.licensing;

/**
 * String resource ids used by the license checker.
 */
public final class ResourceIds {
    
    public static final int app_name = 2131492898;
    public static final int label_retry = 2131492974;
    public static final int label_buy;
	public static final int label_exit;
	
	public static final int message_licensing_not_checked = 2131492965;
	public static final int message_checking_license = 2131492966;
	public static final int message_licensing_retry = 2131492970;
	
	public static final int message_licensing_grace_period;
	public static final int message_licensing_grace_expired;
	public static final int message_licensing_error;

	public static final int message_not_licensed;
	public static final int message_pirated;
    
    static {
    	// Positions 0 to 6 go to label_buy, label_exit, the grace period, grace expired, error,
    	// not licensed and pirated messages; reordering the array swaps dialog texts.
    	int[] extendedResources = { 
    			2131492973, 
    			2131492975,	    	
    			2131492971,
    			2131492972,
    			2131492969,
    			2131492967,
    			2131492968
    			};
    	
    	label_buy = extendedResources[0];
    	label_exit = extendedResources[1];
    	message_licensing_grace_period = extendedResources[2];
    	message_licensing_grace_expired = extendedResources[3];
    	message_licensing_error = extendedResources[4];
    	message_not_licensed = extendedResources[5];
    	message_pirated = extendedResources[6];
    }
}
