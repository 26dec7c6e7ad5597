package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.PaymentRequest;
import com.obbelia.android.lib.model.ServiceConfig;

/**
 * Each action writes itself to a Bundle with a TYPE string, and SmsAction.fromBundle uses that
 * TYPE to pick the class that restores it.
 */
public abstract interface Action {
	public abstract Bundle toBundle();

	public abstract void addParam(Param param);

	public abstract void execute(ServiceConfig service, PaymentRequest context, DialogListener handler) throws ActionException ;

	public abstract String getName();
}
