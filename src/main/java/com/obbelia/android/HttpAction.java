package com.obbelia.android;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

import java.io.IOException;
import java.net.URI;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * An HTTP call whose query is built from declared params plus values filled in from the request.
 * It is optionally signed, and its reply is parsed when responseType is 1.
 */
public final class HttpAction extends BaseAction implements Action {
	private String url;

	private String method;
	private Context context;
	private String name;
	private int responseType;
	private boolean signed;
	/**
	 * Param names are case-insensitive keys. "User_Id" and "user_id" are the same entry, and
	 * iteration is in case-insensitive alphabetical order, which fixes both the query order and
	 * the signed string.
	 */
	private TreeMap<String, Param> params;

	private volatile boolean running;

	public HttpAction(Context context, Bundle bundle) {
		this(context, bundle.getString("com.obbelia.android.bundle.URL"), bundle.getString("com.obbelia.android.bundle.METHOD"), bundle
				.getString("com.obbelia.android.bundle.NAME"), bundle.getInt("com.obbelia.android.bundle.RESPONSE_TYPE", 1));

		this.signed = bundle.getBoolean("com.obbelia.android.bundle.SIGNATURE", false);

		@SuppressWarnings("unchecked")
		HashMap<String, Param> paramsBundle = (HashMap<String, Param>) bundle.getSerializable("com.obbelia.android.bundle.PARAMS");

		for (String paramName : paramsBundle.keySet()) {
			params.put(paramName, paramsBundle.get(paramName));
		}
	}

	public HttpAction(Context context, String url, String method, String name, int responseType) {
		super(context);
		signed = false;
		params = new TreeMap<String, Param>(String.CASE_INSENSITIVE_ORDER);
		String.format("New httpAction[%s, %s]", method, url);
		this.url = url;
		this.method = method;
		this.context = context;
		this.name = name;
		this.responseType = responseType;
	}

	/**
	 * Joins name=value for each non-empty param in map order, with no separators, then appends the
	 * secret and hashes the result. For a=1, b empty, C=x and secret S, the string is "a=1C=xS".
	 * "sig" is never among the params, because addParam only sets a flag for it.
	 */
	private String computeSignature(ServiceDetails application) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, Param> entry : params.entrySet()) {
			Param param = entry.getValue();
			if (!TextUtils.isEmpty(param.getValue()))
				sb.append(param.getName()).append('=').append(param.getValue());
		}

		sb.append(application.getSecret());

		String result = StringUtils.hash(sb.toString());

		String.format("hashed string: %s", sb.toString());
		String.format("hash: %s", result);
		return result;
	}

	/**
	 * Only params already declared are filled, so the caller's param list decides what is sent.
	 * Values that were given explicitly win over these defaults.
	 */
	private void setParamIfEmpty(String name, String value) {
		Param param = params.get(name);
		if (param == null)
			return;
		if (TextUtils.isEmpty(param.getValue()))
			param.setValue(value);
	}

	@Override
	public final Bundle toBundle() {
		Bundle bundle = new Bundle();
		bundle.putString("com.obbelia.android.bundle.URL", url);
		bundle.putString("com.obbelia.android.bundle.METHOD", method);
		bundle.putString("com.obbelia.android.bundle.NAME", name);
		bundle.putString("com.obbelia.android.bundle.TYPE", "http_request");
		bundle.putInt("com.obbelia.android.bundle.RESPONSE_TYPE", responseType);
		bundle.putBoolean("com.obbelia.android.bundle.SIGNATURE", signed);

		// params are stored in the bundle as a plain HashMap
		HashMap<String, Param> paramsBundle = new HashMap<String, Param>(params.size());
		for (String key : params.keySet()) {
			paramsBundle.put(key, params.get(key));
		}

		bundle.putSerializable("com.obbelia.android.bundle.PARAMS", paramsBundle);

		return bundle;
	}

	public final Param getParam(String name) {
		return params.get(name);
	}

	@Override
	public final void addParam(Param param) {
		// A "sig" param carries no value of its own. It only asks execute to append a computed
		// signature.
		if ("sig".equalsIgnoreCase(param.getName())) {
			signed = true;
		} else {
			String.format("Added param %s = %s", param.getName(), param.getValue());
			params.put(param.getName(), param);
		}
	}

	@Override
	public final void execute(ServiceDetails service, BillingMessage message, DialogListener actionHandler) throws ActionException {
		// Defaults must be filled before the query and the signature are built, so that both
		// contain them.
		setParamIfEmpty("network_type", DeviceUtils.getNetworkType(this.context));
		setParamIfEmpty("service_id", message.getServiceId());
		setParamIfEmpty("payment_code", message.getPaymentCode());
		setParamIfEmpty("price_code", message.getPriceCode());
		setParamIfEmpty("product_name", message.getProductName());
		setParamIfEmpty("service_name", service.getServiceName());
		setParamIfEmpty("user_id", message.getUserId());
		// Locale.ENGLISH keeps a dot as the decimal mark, so 1.5 becomes "1.50" on every device.
		setParamIfEmpty("multiplier", String.format(Locale.ENGLISH, "%.2f", message.getMultiplier()));
		setParamIfEmpty("sku", message.getSku());

		Uri.Builder queryBuilder = Uri.parse(url).buildUpon();
		for (Param p : params.values()) {
			String value = p.getValue();
			if (!TextUtils.isEmpty(value)) {
				p.setValue(value);
				queryBuilder.appendQueryParameter(p.getName(), value);
			} else {
				if (p.isRequired())
					String.format("Required param(%s left empty.", p.getName());
			}
		}

		// sig is appended last and does not take part in its own hash.
		if (signed)
			queryBuilder.appendQueryParameter("sig", computeSignature(service));

		URI uri = URI.create(queryBuilder.build().toString());
		HttpRequest httpGet = new HttpRequest(uri, 0x1, 20000, 0x1, (byte) 0);

		// running tells cancel whether a request is in progress to cancel.
		running = true;
		HttpResponse httpResponse = performRequest(httpGet);
		running = false;
		String.format("response received, statusCode" + httpResponse.statusCode);
		// With any other responseType, the reply is read for its status and then ignored.
		if (responseType == 1) {
			ResponseParser dcbResponseParser = new ResponseParser(this.context, service, message);

			try {
				if (httpResponse.error != null)
					throw httpResponse.error;

				if (httpResponse.statusCode == 200 && httpResponse.body != null) {
					dcbResponseParser.parse(httpResponse.body);
				} else {
					DebugLog.debug("Server didn't returned code 200 OK.");
					throw new ActionException(true, 8, "Server didn't returned code 200 OK");
				}
			} catch (IOException ioex) {
				// Every IOException, including the one carried in httpResponse.error, is reported
				// as a timeout.
				throw new ActionException(true, 8, "Timeout");
			}
		}
	}

	@Override
	public final String getName() {
		return name;
	}

	public final void setXmlResponse() {
		responseType = 1;
	}

	@Override
	public synchronized final void cancel() {
        if(running) super.cancel();
    }
}
