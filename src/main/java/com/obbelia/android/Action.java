package com.obbelia.android;

import android.os.Bundle;

import com.obbelia.android.lib.model.DialogListener;
import com.obbelia.android.lib.model.BillingMessage;
import com.obbelia.android.lib.model.ServiceDetails;

/**
 * Each action writes itself to a Bundle with a TYPE string, and SmsAction.fromBundle uses that
 * TYPE to pick the class that restores it.
 */
public abstract interface Action {
	public abstract Bundle toBundle();

	public abstract void addParam(Param param);

	public abstract void execute(ServiceDetails service, BillingMessage message, DialogListener handler) throws ActionException ;

	public abstract String getName();
}
