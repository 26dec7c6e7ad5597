/*
 * Fetches the translation zip for one version through BaseAction's request handling. onResponse
 * overwrites that version's file with the body when there is a body and no error, then calls
 * ResourceManager.switchToVersion, which opens the zip if the file now exists. A write failure
 * throws before that call.
 */
package com.obbelia.android;

import android.content.Context;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;

public final class TranslationDownloader extends BaseAction {
	private int translationVersion;

	public TranslationDownloader(Context c, int version) {
		super(c);
		translationVersion = version;
	}

	public final void download() {
		URI url = URI.create("https://api.payments.example/in-app/android/translations/" + translationVersion + ".zip");

		HttpRequest request = new HttpRequest(url);
		sendRequest(request);
	}

	@Override
	protected final void onResponse(HttpResponse response)
	throws IOException {
		if(response.body != null && response.error == null) {
			FileOutputStream outStream = new FileOutputStream(ResourceManager.getTranslationFile(context, translationVersion), false);
			try {
				writeBody(response.body, outStream);
			} finally {
				outStream.close();
			}
		}
		ResourceManager.switchToVersion(context, translationVersion);
	}
}
