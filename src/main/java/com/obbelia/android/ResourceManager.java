/*
 * Loads drawables and localized strings from resource files. Drawables always come from the class
 * path under resourcePath. They are chosen by screen density folder, decoded, wrapped as
 * nine-patch or density-scaled drawables and cached by name. Strings are searched in a list of
 * strings.xml candidates built from the locale and operator code, taken from the class path or
 * from an active translation zip. That list is rebuilt whenever the locale changes, and hits are
 * cached by name. loadResourcePath and a successful zip switch reset currentLocale, so the next
 * getString rebuilds its file list.
 */
package com.obbelia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserFactory;

public class ResourceManager
{
	/**
	 * Must end with '/', since folder and file names are appended directly; loadResourcePath adds
	 * it when missing.
	 */
	private static String resourcePath = "/obbelia_res/";
	private static ZipFile translationZip;
	/**
	 * Locale that loadedStringFiles was built for; null forces a rebuild on the next getString.
	 */
	private static Locale currentLocale;
	/**
	 * The version in use; switchToVersion ignores any request below it.
	 */
	private static int translationVersion = 120413;

	/**
	 * Keys are held weakly, so an entry can vanish once nothing else holds the name string. A miss
	 * just reloads from the files.
	 */
	private static WeakHashMap drawableCache = new WeakHashMap();
	private static WeakHashMap stringCache = new WeakHashMap();

	/**
	 * Candidate strings.xml paths that exist, in search order, most specific first.
	 */
	private static List loadedStringFiles = new ArrayList();

	public static int dpToPx(Context context, float dp)
	{
		// The cast truncates toward zero: for example, 1.5dp at density 1.5 gives 2.25, returned
		// as 2.
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	public static Drawable getDrawable(Context context, String name)
	{
		// A cache hit hands every caller the same Drawable instance, so callers share its state
		// such as bounds and alpha.
		Drawable result = (Drawable) drawableCache.get(name);
		if(result != null)
			return result;
		final Bitmap bmp = loadBitmap(context, name);
		if(bmp == null)
			return null;
		final byte[] chunk = bmp.getNinePatchChunk();

		// A bitmap decoded with a nine-patch chunk becomes a NinePatchDrawable with zero padding.
		// Any other becomes a BitmapDrawable scaled to the screen's density.
		if(NinePatch.isNinePatchChunk(chunk))
		{
			result = new NinePatchDrawable(bmp, chunk, new Rect(), null);
		}
		else
		{
			final BitmapDrawable bmpd = new BitmapDrawable(bmp);
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
			DisplayMetrics dm = new DisplayMetrics();

			display.getMetrics(dm);
			bmpd.setTargetDensity(dm);
			result = bmpd;
		}
		drawableCache.put(name, result);
		return result ;
	}

	/**
	 * Decodes the first name.png found in the density folders, tried in order. Returns null when
	 * no file exists or BitmapFactory cannot decode it.
	 */
	private static Bitmap loadBitmap(Context context, String drawable)
	{
		InputStream is = null;
		if(!TextUtils.isEmpty(""))
		{
			String folders[] = getDensityFolders(context, "");
			for(String f : folders)
			{
				is = ResourceManager.class.getResourceAsStream(resourcePath + f + drawable + ".png");
				if(is != null)
				{
					String loadedMessage = "Loaded image: " + resourcePath + f + drawable + ".png";
					break;
				}
			}
		}
		if(is == null)
		{
			String folders[] = getDensityFolders(context, null);
			for(String f : folders)
			{
				is = ResourceManager.class.getResourceAsStream(resourcePath + f + drawable + ".png");
				if(is != null)
				{
					String loadedMessage = "Loaded image: " + resourcePath + f + drawable + ".png";
					break;
				}
			}
		}
		if(is == null)
			return null;
		Bitmap result = BitmapFactory.decodeStream(is);
		try
		{
			is.close();
		}catch(IOException e)
		{
			//ignore
		}
		return result;
	}


	/**
	 * Lists folders from the screen's density down to mdpi; for example, an hdpi screen gives
	 * drawable-hdpi/ then drawable-mdpi/. The density fields are read by reflection. If any read
	 * fails, or for any density other than low, high or xhigh, only the mdpi folder is tried.
	 */
	private static String[] getDensityFolders(Context context, String qualifier)
	{
		String folder = "drawable";
		if(qualifier != null && !TextUtils.isEmpty(qualifier))
			folder += "-" + qualifier;
		WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		try
		{
			Field field = DisplayMetrics.class.getField("densityDpi");
			int dpi = field.getInt(dm);
			int high = DisplayMetrics.class.getField("DENSITY_HIGH").getInt(null);
			int low = DisplayMetrics.class.getField("DENSITY_LOW").getInt(null);
			int xhigh = DisplayMetrics.class.getField("DENSITY_XHIGH").getInt(null);
			if(dpi == xhigh)
			{
				return new String[]{folder + "-xhdpi/", folder + "-hdpi/", folder + "-mdpi/"};
			}
			else if(dpi == high || dpi == xhigh)
			{
				return new String[]{folder + "-hdpi/", folder + "-mdpi/"};
			}
			else if(dpi == low)
			{
				return new String[]{folder + "-ldpi/", folder + "-mdpi/"};
			}
		}catch(Exception e)
		{
			//ignore
		}
		return new String[]{folder + "-mdpi/"};
	}

	public static String getString(Context context, String stringName, String... params)
	{
		Locale loc = context.getResources().getConfiguration().locale;
		String result = null;
		if(!loc.equals(currentLocale))
		{
			stringCache.clear();
			currentLocale = loc;
			OperatorInfo operator = DeviceUtils.getOperatorInfo(context);
			// Each code is padded to three digits, so mcc 310 and mnc 4 give "310004".
			String mccmnc = String.format("%03d%03d", operator.mcc, operator.mnc);
			loadedStringFiles.clear();
			List candidates = new ArrayList();
			String mccmncModifier = "-oper" + mccmnc;
			String lang = "-" + loc.getLanguage();
			// With no country, this is just "-r", giving paths such as values-fr-r/strings.xml.
			String country = "-r" + loc.getCountry();

			// With a zip active, paths use the fixed prefix that openResource strips to match
			// entry names, rather than resourcePath.
			String basePath = translationZip == null ? resourcePath : "/obbelia_res/";

			// MCC + MNC
			if(!TextUtils.isEmpty(mccmnc))
			{
				candidates.add(basePath + "values" + lang + country + mccmncModifier + "/strings.xml");
				candidates.add(basePath + "values" + lang + mccmncModifier + "/strings.xml");
				candidates.add(basePath + "values-en" + mccmncModifier + "/strings.xml");
			}
			if(!TextUtils.isEmpty(""))
			{
				candidates.add(basePath + "values-" + lang + country + "/strings.xml");
				candidates.add(basePath + "values-" + lang + "/strings.xml");
				candidates.add(basePath + "values--en/strings.xml");
			}

			// For a fr_CA locale and operator 302720, the search order is
			// values-fr-rCA-oper302720, values-fr-oper302720, values-en-oper302720, values-fr-rCA,
			// values-fr and then values-en.
			candidates.add(basePath + "values" + lang + country + "/strings.xml");
			candidates.add(basePath + "values" + lang + "/strings.xml");
			candidates.add(basePath + "values-en/strings.xml");

			// Only existence is checked here; each file is opened and closed again and is read
			// only later, on a cache miss.
			for(String fileName : (List<String>) candidates)
			{
				InputStream is = openResource(fileName);
				if(is != null)
				{
					loadedStringFiles.add(fileName);
					try
					{
						is.close();
					}
					catch(IOException e)
					{
						e.printStackTrace();
					}
				}
			}
		}
		result = (String) stringCache.get(stringName);
		if(result == null)
		{
			// Loaded files are parsed in order until one defines the name, so a more specific file
			// wins over a general one.
			for(String fileName : (List<String>) loadedStringFiles)
			{
				InputStream is = openResource(fileName);
				result = findStringInXml(is, stringName);
				if(result != null)
					break;
			}
		}
		if(result != null)
		{
			// Placeholders are %0%, %1% and so on, by parameter index; "Pay %0% for %1%" with
			// ("5", "gems") gives "Pay 5 for gems". A null parameter, or a placeholder absent from
			// the text, is left alone. The cache keeps the unformatted text.
			for(int i = 0; i < params.length; i++)
			{
				String paramName = "%" + String.valueOf(i) + "%";

				if(result.indexOf(paramName) < 0 || params[i] == null)
				{
					String missingMessage = "Param " + paramName + " isn't found in string " + stringName + ".";
				}
				else
					result = result.replace(paramName, params[i]);
			}
		}
		else
		{
			// An unknown name yields the literal text "NULL" rather than null.
			result = "NULL";
		}
		return result;
	}

	/**
	 * Returns the text of the first string element whose name attribute matches exactly; the tag
	 * itself is matched ignoring case. The hit is cached. Parse errors are swallowed and give
	 * null, and the stream is closed afterwards.
	 */
	private static String findStringInXml(InputStream is, String stringName)
	{
		String result = null;
		try
		{
			XmlPullParser p = XmlPullParserFactory.newInstance().newPullParser();
			p.setInput(is, null);
			for(int e = p.getEventType(); e != XmlPullParser.END_DOCUMENT; e = p.next())
				if(p.getEventType() == XmlPullParser.START_TAG && p.getName().equalsIgnoreCase("string")
						&& stringName.equals(p.getAttributeValue(null, "name")))
				{
					result = p.nextText();
					stringCache.put(stringName, result);
					break;
				}
		}
		catch(Exception e)
		{
			//ignore
		}
		finally
		{
			try
			{
				is.close();
			}
			catch(IOException e)
			{
				e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * An empty or absent preference leaves the current path. A set path clears the string cache
	 * and the locale so that strings reload from it. drawableCache is not cleared, so drawables
	 * loaded earlier stay cached.
	 */
	public static void loadResourcePath(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
		String path = pref.getString("resouce_path", null);

		if(!TextUtils.isEmpty(path))
		{
			if(path.charAt(path.length() - 1) != '/')
			{
				path = path + "/";
			}
			DebugLog.debug("Resource path: " + path);
			stringCache.clear();
			currentLocale = null;
			resourcePath = path;
		}
	}

	public static String getResourcePath()
	{
		return resourcePath;
	}

	/**
	 * Versions below the current one are ignored. Otherwise the saved version is raised if needed
	 * and the version is reported to Analytics. A version differing from the current one then
	 * opens its zip from app files if the file exists, closing the previous zip. If the file is
	 * missing, a download starts, and its response calls this method again.
	 */
	public static void switchToVersion(Context context, int version)
	{

		if(translationVersion > version)
		{
			return;
		}
		String versionMessage = "Resources.switchToVersion  ver = " + version;
		if(translationZip != null)
		{
			String fileMessage = "Resource file: " + translationZip.toString();
		}

		SharedPreferences pref = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);

		// Saved only when higher, so this never lowers the value that restoreTranslationVersion
		// later reads.
		if(pref.getInt("translate_ver", 120413) < version)
		{
			SharedPreferences.Editor editor = pref.edit();
			editor.putInt("translate_ver", version);

			EditorCompat.applyEditor(editor);
		}

		Analytics.track("translation version", Integer.toString(version));

		if(version != translationVersion)
		{
			if(version == 120413)
			{
				translationZip = null;
				stringCache.clear();
			}
			else
			{
				File translationFile = getTranslationFile(context, version);
				if(translationFile.exists())
				{
					// Set before opening the zip. If opening fails, it is reset to 120413 and
					// translationZip keeps its previous value.
					translationVersion = version;
					try
					{
						ZipFile previousZip = translationZip;
						translationZip = new ZipFile(translationFile);
						if(previousZip != null)
							previousZip.close();
						stringCache.clear();
						currentLocale = null;
					}
					catch(IOException e)
					{
						translationVersion = 120413;
					}
				}
				else
					new TranslationDownloader(context, version).download();
			}
		}
	}

	public static void restoreTranslationVersion(Context context)
	{
		SharedPreferences pref = context.getSharedPreferences("com.obbelia.android.PREFS", Context.MODE_PRIVATE);
		int version = pref.getInt("translate_ver", 120413);
		switchToVersion(context, version);
	}

	static File getTranslationFile(Context context, int version)
	{
		// A file in the app's private files directory, named with the version number.
		return context.getFileStreamPath("obbelia_values" + version + ".zip");
	}

	private static InputStream openResource(String fileName)
	{
		// Without a zip, names are class-path resource paths. With a zip, a missing entry or a
		// read failure gives null.
		if(translationZip == null)
		{
			return ResourceManager.class.getResourceAsStream(fileName);
		}
		else
		{
			// Zip entry names have no leading slash, so the first character is dropped. For
			// example, "/obbelia_res/values-en/strings.xml" becomes
			// "obbelia_res/values-en/strings.xml".
			final ZipEntry entry = translationZip.getEntry(fileName.substring(1));
			if(entry == null)
				return null;
			InputStream is = null;
			try
			{
				is = translationZip.getInputStream(entry);
			}
			catch(IOException e)
			{
				return null;
			}
			return is;
		}
	}
}
