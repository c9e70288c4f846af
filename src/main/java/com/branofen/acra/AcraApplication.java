/*
 * Application subclass that initializes ACRA crash reporting before the rest of application
 * startup.
 */
package com.branofen.acra;

import android.app.Application;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "YOUR_ACRA_FORM_KEY")
public class AcraApplication extends Application {
	
	@Override
	public void onCreate() {
		ACRA.init(this);
	    super.onCreate();
	}
}
