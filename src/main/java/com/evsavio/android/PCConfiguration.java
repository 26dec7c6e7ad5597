/*
 * Builds the SDK settings for one app: forApp merges hard-coded defaults with optional overrides
 * from the pc_settings resource, stores the appId, and derives the active base URL and its
 * versioned prefix. Every endpoint getter appends a fixed path to that stored prefix. The prefix
 * therefore has to be recomputed whenever sandboxMode changes, which setSandboxMode does. The
 * parcel constructor only restores the stored values, derived URLs included, and does not
 * recompute them.
 */
package com.evsavio.android;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.evsavio.android.util.Configuration;
import com.evsavio.android.util.Configuration.ManifestEntry;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;

/**
 * Values come from the defaults in defaultManifestEntries, overridden by the pc_settings
 * properties resource. apiUrl and versionedApiUrl are derived from them.
 */
public class PCConfiguration extends Configuration {
	
	/**
	 * Android reads this static field to rebuild instances from a Parcel, as Parcelable classes
	 * require.
	 */
	public static final Parcelable.Creator<PCConfiguration> CREATOR = new ConfigurationCreator();
	
	/**
	 * Defaults used when no override is present: debug and sandboxMode off, autoLogin on, API
	 * version 1.
	 */
	private static Set<Configuration.ManifestEntry<?>> defaultManifestEntries()
	{
	    // ManifestEntry does not override equals, so this set never merges entries by name. Keep
	    // names unique, or the set's iteration order would decide which default wins.
	    final Set<Configuration.ManifestEntry<?>> manifestEntries = new HashSet<Configuration.ManifestEntry<?>>();
	    
	    manifestEntries.add( new Configuration.ManifestEntry<Boolean>("debug", Boolean.class, false) );
	    manifestEntries.add( new Configuration.ManifestEntry<Boolean>("sandboxMode", Boolean.class, false) );
	    manifestEntries.add( new Configuration.ManifestEntry<Boolean>("autoLogin", Boolean.class, true) );
	    
	    // Kept as a String because it is only ever concatenated into the versioned prefix, as "/v"
	    // plus this value.
	    manifestEntries.add( new Configuration.ManifestEntry<String>("apiVersion", String.class, "1") );
	    
	    /** The base URL for production API requests */
	    manifestEntries.add( new Configuration.ManifestEntry<String>("productionApiUrl", String.class, "https://api.rewardssdk.example") );
	    /** The base URL for testing API requests */
	    manifestEntries.add( new Configuration.ManifestEntry<String>("sandboxApiUrl", String.class, "https://sandbox.rewardssdk.example") );
	    
	    // With this null default, getNullEmailValue returns null unless pc_settings sets the key.
	    manifestEntries.add( new Configuration.ManifestEntry<String>("nullEmailValue", String.class, null) );
	    
	    return manifestEntries;
	}
	
	/**
	 * A missing resource is normal and logged at info level; other read errors are logged as
	 * errors. Both return null, meaning no overrides.
	 */
	private static Properties loadOverrides(Context context)
	{
	    Properties overrides;
        try
        {
            // Any IOException, a missing resource included, is caught below, so loading overrides
            // never makes forApp fail.
            overrides = Util.loadPropertiesFromResource(context.getResources(), context.getPackageName(), "pc_settings");
        }
        catch(IOException ioException)
        {
            overrides = null;

            // FileNotFoundException is a subclass of IOException, so this test separates the
            // expected no-resource case from real read errors.
            if(ioException instanceof FileNotFoundException)
            {
                Log.i("RewardsSdk", "Using default properties, no overrides found");
            }
            else
            {
                Log.e("RewardsSdk", "Error loading properties", ioException);
            }
        }
        
        return overrides;
	}
	
	/* package */ PCConfiguration(Parcel parcel)
	{
		super(parcel);
	}
	
	/* package */ PCConfiguration(Set<Configuration.ManifestEntry<?>> manifestEntries, Properties overrides, String appId)
	{
	    super(manifestEntries, overrides);
	    // Checked after the super call because Java requires that call to come first. appId is not
	    // a manifest entry, so pc_settings can neither supply it nor replace it.
	    if(appId == null)
	    {
	    	throw new NullPointerException("appId cannot be null");
	    }
	    this.putValue("appId", appId);
	    // The derived URLs are computed after appId is set and must be recomputed whenever
	    // sandboxMode changes.
	    this.updateApiUrls();
	}
	
	/* package */ static PCConfiguration forApp(Context context, String appId)
	{
	    // The defaults are built fresh for each call, and a missing or unreadable pc_settings
	    // resource simply leaves them in force.
	    return new PCConfiguration(defaultManifestEntries(), loadOverrides(context), appId);
	}
	
	/**
	 * Example: base B with apiVersion 1 gives versionedApiUrl B/v1, and getEventsURL then returns
	 * B/v1/events.
	 */
	private void updateApiUrls()
	{
	    boolean isTestMode = this.isSandboxMode();
	    String apiUrl = isTestMode ? this.getSandboxApiUrl() : this.getProductionApiUrl();
	    this.putValue("apiUrl", apiUrl);
	     
	    String apiPrefix = apiUrl + "/v" + this.getAPIVersion();
	    this.putValue("versionedApiUrl", apiPrefix);
	}
	
	/* package */ void setSandboxMode(boolean sandboxMode)
	{
	    // Recomputes the URLs so the sandbox base takes effect.
	    this.putValue("sandboxMode", sandboxMode);
	    this.updateApiUrls();
	}
	
	private String getProductionApiUrl()
	{
	    return this.getString("productionApiUrl");
	}
	
	private String getSandboxApiUrl()
	{
	    return this.getString("sandboxApiUrl");
	}
	
	/* package */ String getEventsURL()
	{
	    // Read from the stored prefix at call time, so a later setSandboxMode is reflected here
	    // and in the other endpoint getters.
	    return this.getVersionedAPIURL() + "/events";
	}
	
	/* package */ String getAppsURL()
	{
	    return this.getVersionedAPIURL() + "/apps";
	}
	
	/* package */ String getVouchersURL()
	{
	    return this.getVersionedAPIURL() + "/vouchers";
	}
	
	/* package */ String getRewardsURL()
	{
	    return this.getVersionedAPIURL() + "/rewards";
	}
	
	/* package */ String getNullEmailValue()
	{
	    return this.getString("nullEmailValue");
	}

	public String getAppId()
	{
	    return this.getString("appId");
	}

	public boolean isSandboxMode()
	{
	    // An override such as sandboxMode=yes is parsed by Boolean.valueOf and reads as false;
	    // only "true", in any letter case, turns it on.
	    return this.getBoolean("sandboxMode");
	}
	
	public String getSessionsURL()
	{
	    return this.getVersionedAPIURL() + "/sessions";
	}
	
	public String getLoggingURL()
	{
	    return this.getVersionedAPIURL() + "/log";
	}
	
	public boolean isDebugEnabled()
	{
	    return this.getBoolean("debug");
	}
	
	public boolean isAutoLoginEnabled()
	{
	    return this.getBoolean("autoLogin");
	}
	
	public String getAPIURL()
	{
	    return this.getString("apiUrl");
	}
	
	public String getVersionedAPIURL()
	{
	    return this.getString("versionedApiUrl");
	}
	
	public String getAPIVersion()
	{
	    return this.getString("apiVersion");
	}
}
