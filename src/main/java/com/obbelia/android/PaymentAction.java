package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

/**
 * Keeps the status as raw text. It is parsed only when the action runs, and the parsed value is
 * then set on the request.
 */
public final class PaymentAction implements Action {
	private String name;
	private String status;

	public PaymentAction(Bundle bundle) {
		this(bundle.getString("com.obbelia.android.bundle.NAME"), bundle.getString("com.obbelia.android.bundle.STATUS"));
	}

	public PaymentAction(String _name, String _status) {
		name = _name;
		status = _status;
	}

	@Override
	public final Bundle toBundle() {
		Bundle obj = new Bundle();
		obj.putString("com.obbelia.android.bundle.NAME", name);
		obj.putString("com.obbelia.android.bundle.STATUS", status);
		obj.putString("com.obbelia.android.bundle.TYPE", "payment");

		return obj;
	}

	/**
	 * Params do not apply to this action and are ignored.
	 */
	@Override
	public final void addParam(Param param) {
	}

	@Override
	public final void execute(ServiceDetails service, BillingMessage context, DialogListener actionHandler) {
		context.setStatus(ResponseParser.parseStatus(status));
	}

	@Override
	public final String getName() {
		return name;
	}
}
