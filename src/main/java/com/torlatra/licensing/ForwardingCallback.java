/*
 * Receives the results of the first check, which uses the fixed key. Method a marks the app
 * pirated. Methods b and c both start the second check through scheduleCheck. Each does nothing
 * once the activity is finishing.
 */
package com.torlatra.licensing;

import com.google.android.a.a.l;

class ForwardingCallback implements l 
{

	final LicenseChecker owner;

	ForwardingCallback(LicenseChecker owner)
	{
		this.owner = owner;
	}

	public void a(int responseCode) 
	{
		if (!owner.activity.isFinishing()) 
		{ 
			owner.markPirated();
		}
	}

	public void b(int responseCode) 
	{
		if (!owner.activity.isFinishing()) 
		{ 
			owner.scheduleCheck();
		}
	}

	public void c(int responseCode) 
	{
		if (!owner.activity.isFinishing()) 
		{ 
			owner.scheduleCheck();
		}
	}

}
