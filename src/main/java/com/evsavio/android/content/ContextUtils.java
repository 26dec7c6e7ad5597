/*
 * Static helpers for an Android Context: package and component lookups, service binding,
 * system-service getters, device and account identifiers, and broadcasts limited to the app's own
 * package. Most methods are independent one-shot calls. sendLocalBroadcast chains
 * queryLocalBroadcastReceivers and filterByPackageName. getLegacyDeviceId keeps a process-wide
 * cached value guarded by a flag and lock.
 */
package com.evsavio.android.content;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlarmManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageItemInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;

import com.evsavio.android.Util;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

public class ContextUtils {

  /**
   * Returns only entries whose activityInfo, or else serviceInfo, belongs to packageName. If every
   * entry matches, the same list object is returned, not a copy. At the first mismatch a new list
   * is started from the entries before it, and later matches are appended. For example, with
   * [A(pkg), B(other), C(pkg)], B at index 1 starts a new list [A], then C is added, giving [A,
   * C]. An entry with neither info field throws IllegalArgumentException.
   */
  static List<ResolveInfo> filterByPackageName(List<ResolveInfo> target, String packageName) {
    List<ResolveInfo> result = target;
    int index = 0;
    for (ResolveInfo info : target) {
      PackageItemInfo componentInfo = info.activityInfo;
      if (componentInfo == null) {
        componentInfo = info.serviceInfo;
      }
      if (componentInfo == null) {
        throw new IllegalArgumentException("ResolveInfo at index [" + index + "] missing" +
            " both activityInfo and serviceInfo fields");
      }
      if (componentInfo.packageName.equals(packageName)) {
        // While result is still target, a match needs no copying because it is already in target.
        if (result != target) {
          result.add(info);
        }
      }
      else if (result == target) {
        result = new ArrayList<ResolveInfo>(target.subList(0, index));
      }
      
      index++;
    }
    
    return result;
  }
  
  public static boolean appIsInstalled(Context context, String targetPackageName) {
		// Linear scan over every installed application with no extra flags; the package name must
		// match exactly.
		for (ApplicationInfo appInfo : context.getPackageManager().getInstalledApplications(0)) {
			if (appInfo.packageName.equals(targetPackageName)) {
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * BIND_AUTO_CREATE creates the service if it is not running. Both a false return and a
	 * SecurityException become a RuntimeException naming the intent's action and component.
	 */
	public static void bindToService(Intent serviceIntent, Context context, ServiceConnection connection) {
	  try {
  		if (!context.bindService(serviceIntent, connection, Service.BIND_AUTO_CREATE)) {
  			throw new RuntimeException("Unable to bind to service with action [" + serviceIntent.getAction() + "] component [" + serviceIntent.getComponent() + "]");
  		}
	  }
	  catch (SecurityException e) {
      throw new RuntimeException("Unable to bind to service with action [" + serviceIntent.getAction() + "] component [" + serviceIntent.getComponent() + "]", e);
    }
	}
	
	public static void bindToService(Class<? extends Service> serviceClass, Context context, ServiceConnection connection) {
	  Intent serviceIntent = new Intent(context, serviceClass);
	  bindToService(serviceIntent, context, connection);
	}
	
	public static final AccountManager getAccountManager(Context context) {
		return (AccountManager)context.getSystemService(Context.ACCOUNT_SERVICE);
	}
	
	public static final AlarmManager getAlarmManager(Context context) {
		return (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
	}
	
	public static final String getAndroidId(Context context) {
	  return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static final ConnectivityManager getConnectivityManager(Context context) {
		return (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
	}
	
	public static final InputMethodManager getInputMethodManager(Context context) {
		return (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
	}
	
	public static Set<String> getInstalledPackages(Context context) {
	  PackageManager packageManager = context.getPackageManager();
	  List<ApplicationInfo> installedApps = packageManager.getInstalledApplications(0);
	  // Sizing the set to ceil(size / 0.75) at load factor 0.75 lets every name fit without a
	  // rehash; for example, 30 apps give an initial capacity of 40.
	  Set<String> installedPackages = new HashSet<String>((int)Math.ceil(installedApps.size() / 0.75f), 0.75f);
	  for (ApplicationInfo appInfo : installedApps) {
	    installedPackages.add(appInfo.packageName);
	  }
	  
	  return installedPackages;
	}
	
	private static String cachedLegacyDeviceId;
	private static final AtomicBoolean legacyDeviceIdLoaded = new AtomicBoolean();
	
	/**
	 * Double-checked locking: the AtomicBoolean is read without the lock, and the value is
	 * computed once under it. The value is the Util.sha1 result of ANDROID_ID, or of ANDROID_ID
	 * with the telephony device ID appended when the ID is null or equals one fixed value. Null is
	 * returned if there is no ID.
	 */
	public static String getLegacyDeviceId(Context context) {
	  if (!legacyDeviceIdLoaded.get()) {
	    synchronized (legacyDeviceIdLoaded) {
	      if (!legacyDeviceIdLoaded.get()) {
	        try {
                String legacyDeviceId = getAndroidId(context);

          	  // For a missing or known-bogus ANDROID_ID, append the telephony device ID
                if (legacyDeviceId == null || legacyDeviceId.equals("9774d56d682e549c")) {
                  try {
                  	TelephonyManager telephonyManager = getTelephonyManager(context);
                  	if (telephonyManager != null) {
                  		legacyDeviceId += telephonyManager.getDeviceId();
                  	}
                  }
                  catch (Exception e) {
                    // In case getDeviceId throws an exception, log it and continue
                    Log.e("ContextUtils", "Error retrieving device ID from telephony manager", e);
                  }
                }
                cachedLegacyDeviceId = (legacyDeviceId == null ? null : Util.sha1(legacyDeviceId));
	        }
	        finally {
	          // Set in finally, so an exception is raised only to the first caller. Later calls
	          // return the cached value, which stays null if the assignment never ran.
	          legacyDeviceIdLoaded.set(true);
	        }
	      }
	    }
	  }
	  return cachedLegacyDeviceId;
	}

	/**
	 * Returns null when the package has no launch intent or that intent resolves to no activity.
	 */
	public static String getMainActivityClassName(Context context, String packageName) {
		PackageManager packageManager = context.getPackageManager();
		Intent launchIntent = packageManager.getLaunchIntentForPackage(packageName);
		if (launchIntent == null) {
			return null;
		}
		else {
			ComponentName mainComponentName = launchIntent.resolveActivity(packageManager);
			return mainComponentName == null ? null : mainComponentName.getClassName();
		}
	}
	
	/**
	 * Picks the first "com.google" account whose name contains '@'. Failing that, it takes the
	 * first account of any type with '@'. It returns null if there is none or no AccountManager.
	 */
	public static String getPrimaryEmail(Context context) {
		AccountManager accountManager = getAccountManager(context);
		if (accountManager != null) {
			Account[] accounts = accountManager.getAccounts();
			String primaryEmail = null;
			for (Account account : accounts) {
				if (account.type.equalsIgnoreCase("com.google") && (account.name.indexOf('@') != -1)) {
					primaryEmail = account.name;
					break;
				}
			} 
			//Didn't find a Google account, pick the first one with an @ in the username
			if (primaryEmail == null) {
				for (Account account : accounts) {
					if (account.name.indexOf('@') != -1) {
						primaryEmail = account.name;
						break;
					}
				}
			}
			return primaryEmail;
		}
		return null;
	}
	
	public static final String getTelephonyDeviceId(Context context) {
	  TelephonyManager telephonyManager = getTelephonyManager(context);
	  return (telephonyManager == null ? null : telephonyManager.getDeviceId());
	}
	
	public static final TelephonyManager getTelephonyManager(Context context) {
		return (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
	}
	
	public static boolean isDebugBuild(Context context) {
		try {
			// Reads FLAG_DEBUGGABLE from this app's own package info. Any Throwable is logged and
			// treated as a non-debug build.
			return (context.getPackageManager().getPackageInfo(
					context.getPackageName(), 0).applicationInfo.flags & 
					ApplicationInfo.FLAG_DEBUGGABLE) != 0;
		} catch (Throwable t) {
			Log.w("ContextUtils", "Error retrieving debug flag for application", t);
			return false;
		}
	}
	
	public static List<ResolveInfo> queryLocalBroadcastReceivers(Context context, Intent intent, int flags) {
	  String packageName = context.getPackageName();
	  // Mutates the caller's intent by restricting it to this package. The query results are still
	  // filtered by package name afterwards.
	  intent.setPackage(packageName);
	  List<ResolveInfo> receivers = context.getPackageManager().queryBroadcastReceivers(intent, flags);
	  return filterByPackageName(receivers, packageName);
	}
	
	/** Sends the given intent to each {@code BroadcastReceiver} of this application's
	 * package that is registered to receive that intent.
	 */
	public static void sendLocalBroadcast(Context context, Intent intent) {
    List<ResolveInfo> componentsToInvoke = queryLocalBroadcastReceivers(context, intent, 0);
    for (ResolveInfo componentInfo : componentsToInvoke) {
      Intent targetedIntent = new Intent(intent);
      // Each copy targets one receiver class by name, so each receiver gets its own explicit
      // broadcast. For receivers, the ResolveInfo carries the component in activityInfo.
      targetedIntent.setClassName(context, componentInfo.activityInfo.name);
      context.sendBroadcast(targetedIntent);
    }
  }
}
