/*
 * Receives results of the second check and its retries. Method a grants the license; b retries on
 * response 291 and otherwise rejects; c turns a reason code into a fatal error message. errorCount
 * persists across calls and is reset on grant, rejection and error, but not when retries run out.
 * Every result is ignored once the activity is finishing.
 */
package com.torlatra.licensing;

import com.google.android.a.a.l;

import java.util.Date;

class ResultCallback implements l 
{

	final LicenseChecker owner;
	private int errorCount;

	ResultCallback(LicenseChecker owner)
	{
		this.owner = owner;
		errorCount = 0;
	}

	public void a(int responseCode) 
	{
		if (!owner.activity.isFinishing()) 
		{ 
			errorCount = 0;
			owner.grantLicense();
		}
	}

	public void b(int responseCode) 
	{
		if (!owner.activity.isFinishing()) 
		{ 
			if (responseCode == 291) 
			{
				Date now = new Date();
				// With maxRetries at 2: the first 291 raises errorCount to 1 and retries, the
				// second raises it to 2 and retries, and the third finds 2 >= 2 and fails. Any 291
				// that arrives 5000 ms or more after checkStartTime fails at once.
				if ((errorCount >= owner.maxRetries) || (now.getTime() - owner.checkStartTime.getTime() >= owner.maxCheckTimeMs)) 
				{ 
					//Exhausted our attempts at retries
					owner.handleCheckFailure();
				} 
				else 
				{ 
					//Reattempt the check in a little while
					errorCount++;
					owner.scheduleRetry();
				}

			} 
			else 
			{ 
				//Reject the application and block access.
				errorCount = 0;
				owner.markNotLicensed();
			}
		}
	}

	public void c(int reason) 
	{
		if (!owner.activity.isFinishing()) 
		{ 
			String errorMessage;

			// Known reason codes get a readable label; any other code appears in the formatted
			// message as its number.
			switch (reason) 
			{
				case 5:
					errorMessage = String.format(owner.activity.getString(ResourceIds.message_licensing_error), "INVALID PUBLIC KEY");
					break;
				case 1:
					errorMessage = String.format(owner.activity.getString(ResourceIds.message_licensing_error), "INVALID PACKAGE NAME");
					break;
				case 2:
					errorMessage = String.format(owner.activity.getString(ResourceIds.message_licensing_error), "NON MATCHING UID");
					break;
				case 3:
					errorMessage = String.format(owner.activity.getString(ResourceIds.message_licensing_error), "NOT MARKET MANAGED");
					break;				
				case 6:
					errorMessage = String.format(owner.activity.getString(ResourceIds.message_licensing_error), "MISSING PERMISSION");
					break;
				case 4:
					errorMessage = String.format(owner.activity.getString(ResourceIds.message_licensing_error), "CHECK IN PROGRESS");
					break;
				default:
					errorMessage = String.format(owner.activity.getString(ResourceIds.message_licensing_error), Integer.toString(reason));
			}

			errorCount = 0;
			owner.postErrorMessage(errorMessage);			
		}
	}

}
