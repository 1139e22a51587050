package com.torlatra.rateprompt;

//String resource ids used by the rate dialog
public final class RatePromptIds {
	/**
	 * Literal resource ids passed straight to the dialog builder; they must match the app's
	 * generated string ids.
	 */
	public static final int message_rate_app = 2131492961;
	public static final int label_rate = 2131492962;
	public static final int label_later = 2131492963;
	public static final int label_never = 2131492964;
}
