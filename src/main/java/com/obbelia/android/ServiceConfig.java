/*
 * Reads service-id and app-secret from values/service.properties on the class path, under the
 * current resource path, so ResourceManager.loadResourcePath must run first for an override path
 * to take effect. load returns null when the file is missing, either key is absent or reading
 * fails; otherwise it returns a new instance holding both values.
 */
package com.obbelia.android;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class ServiceConfig
{
	public String appSecret;
	public String serviceId;
	/** The WebView user agent, sent with every request to the payments server. */
	public static String userAgent;
	
	private ServiceConfig()
	{}
	
	public static ServiceConfig load()
	{
		final String filePath = ResourceManager.getResourcePath() + "values/service.properties";
		InputStream is = ServiceConfig.class.getResourceAsStream(ResourceManager.getResourcePath() + "values/service.properties");
		ServiceConfig result = null;

		if(is != null)
		{
	        try
			{
				Properties p = new Properties();
				p.load(is);
				
				if(p.containsKey("service-id") && p.containsKey("app-secret"))
				{
					result = new ServiceConfig();
					result.appSecret = p.getProperty("app-secret");
					result.serviceId = p.getProperty("service-id");
				}
			}
			catch(IOException e)
			{
				DebugLog.logException(e);
			}
	        finally
			{
	            // Closes the stream even after a failed load; a close error is only logged.
	            if (is != null) {
	                try {
	                    is.close();
	                } catch (IOException e) {
	                    DebugLog.logException(e);
	                }
	            }
	        }
		}
		
		return result;
	}
}
