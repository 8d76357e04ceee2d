/*
 * Reacts to system clock, time zone and date change broadcasts by clearing the badge count and
 * forcing accounts to resynchronise. On Android O and later it zeroes each root account's
 * last-sync value directly through the account database. On older releases it hands the same job
 * to AccountService through a command extra. When the platform is EGood and CompatibilityHelper
 * reports no support, it only records a preference flag so the reset can happen later.
 */
package com.ixreto.msa.v3.broadcast.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import com.ixreto.AppConstants;
import com.ixreto.core.compat.CompatibilityHelper;
import com.ixreto.android.uem2.model.account.Entity;
import com.ixreto.device.DevicePlatform;
import com.ixreto.android.uem2.session.AuthRegistry;
import com.ixreto.android.uem2.session.MailAccount;
import com.ixreto.account.database.UserAccountDatabase;
import com.ixreto.msa.v3.service.AccountService;
import com.ixreto.msa.v3.service.BundleKey;
import com.ixreto.msa.v3.service.ServiceCommand;

import java.util.ArrayList;
import java.util.List;

public class DeviceTimeBroadcastReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent) 
	{
		// A null intent carries no action to test, so the receiver does nothing.
		if(intent == null)
			return;
		
		// Only these three actions trigger any work; every other action is ignored.
		if((Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) || 
		   (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) ||
		   (Intent.ACTION_DATE_CHANGED.equals(intent.getAction())))
		{
			// Runs for all three actions before the platform check, so the badge is cleared even
			// when the reset is deferred.
			AuthRegistry.getInstance().clearBadgeCount();
			
			if (AppConstants.platform != DevicePlatform.EGood)
			{
				Intent accountServiceIntent = new Intent(context, AccountService.class);
				// The command travels as the enum ordinal, so reordering the ServiceCommand
				// constants changes which command AccountService reads.
				accountServiceIntent.putExtra(BundleKey.EBundleKeyCommand.toString(), ServiceCommand.EResetAllRegistrationTime.ordinal());
				
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) 
				{
					// Background services cannot be started here, so reset the accounts directly
					List<Entity> rootAccounts = new ArrayList<>(); 
					
					try
					{
						UserAccountDatabase db = UserAccountDatabase.getInstance(context);
						db.loadRootAccounts(rootAccounts);

						// Each root account must be a MailAccount; a failed cast throws, lands in
						// the catch below, and leaves the later accounts unreset.
						for(Entity rootAccount : rootAccounts)
						{
							Entity account = rootAccount;
							((MailAccount) account).setLastSync(0);

							db.getLastUpdatedMillis(account);
						}
					} 
					catch(Throwable throwable)
					{
						//This broadcast receiver must never fail, errors are ignored
					}
				}
				else
				{
					context.startService(accountServiceIntent);
				}
			}
			else if(CompatibilityHelper.isSupported(context))
			{
				Intent accountServiceIntent = new Intent(context, AccountService.class);
				accountServiceIntent.putExtra(BundleKey.EBundleKeyCommand.toString(), ServiceCommand.EResetAllRegistrationTime.ordinal());

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
				{
					// Background services cannot be started here, so reset the accounts directly
					List<Entity> rootAccounts = new ArrayList<>();

					try
					{
						UserAccountDatabase db = UserAccountDatabase.getInstance(context);
						db.loadRootAccounts(rootAccounts);

						for(Entity rootAccount : rootAccounts)
						{
							Entity account = rootAccount;
							((MailAccount) account).setLastSync(0);

							db.getLastUpdatedMillis(account);
						}
					}
					catch(Throwable throwable)
					{
						//This broadcast receiver must never fail, errors are ignored
					}
				}
				else
				{
					context.startService(accountServiceIntent);
				}
			}
			else
			{
				// Remember that the registration time must be reset later
				SharedPreferences sharedPreferenceResetRegistration = context.getSharedPreferences("RESET_DATABASE",		
						Context.MODE_PRIVATE);
				
				if(sharedPreferenceResetRegistration != null)
				{
					// commit writes synchronously, so the flag is stored before onReceive returns.
					sharedPreferenceResetRegistration.edit().
					   putBoolean("IS_RESETTING_REGISTRATION_TIME_NEEDED", true).commit();
				}
			}
		}
	}
}
