/*
 * Shows the start layout for about two seconds and then routes to the next screen. A background
 * task waits, then picks a status from preferences and the app's version code. The UI step starts
 * release notes, login or the main menu to match, and always finishes this activity.
 */
package com.branofen.main;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;

import com.branofen.BaseActivity;
import com.branofen.login.Login;
import com.branofen.releasenotes.ReleaseNotes;

import fenbevio.branofen.R;

public class StartScreen extends BaseActivity
{
	private DelayTask delayTask;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.it_start_screen);

		delayTask = new DelayTask();
		delayTask.execute();
	}

	private class DelayTask extends AsyncTask<Void, Void, Integer>
	{
		@Override
		protected Integer doInBackground(Void... params)
		{
			try
			{
				// Fixed delay of 2000 ms; an interrupt ends it early and the task carries on.
				Thread.sleep(2000);
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}

			Integer status = 0;

			// If back was pressed during the wait, status -1 starts no activity and onPostExecute
			// only finishes.
			if (backPressed) status = -1;
			else
			{
				SharedPreferences sharedPreferences =
					getApplicationContext().getSharedPreferences("sharedPreferences",
						Context.MODE_PRIVATE);

				PackageInfo packageInfo = null;

				try
				{
					packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				}
				catch (PackageManager.NameNotFoundException e)
				{
					e.printStackTrace();
				}

				// A boolean keyed by the version code as a string, for example "12" for version
				// code 12, must be true to skip release notes. This check comes before the login
				// check, so release notes win even without a stored user.
				if (!sharedPreferences.getBoolean(String.valueOf(packageInfo.versionCode), false))
					status = 2;
				else if (sharedPreferences.getString("emailUsername", null) == null) status = 1;
				else status = 0;
			}

			return status;
		}

		@Override
		protected void onPostExecute(Integer result)
		{
			if (result == 0)
				startActivity(new Intent().setClass(getApplicationContext(), MainMenu.class));
			else if (result == 1)
				startActivity(new Intent().setClass(getApplicationContext(), Login.class));
			else if (result == 2)
			{
				Intent intent =
					new Intent().setClass(getApplicationContext(), ReleaseNotes.class);
				intent.putExtra("show", "next button");
				startActivity(intent);
			}

			// Finished in every case, so pressing back on the next screen does not return here.
			finish();
		}
	}
}
