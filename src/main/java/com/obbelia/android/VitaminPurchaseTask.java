/*
 * A one-shot thread that reads the activity's service, product name, service id and app secret
 * when it runs, not when it is created. If the service field is null at that moment, it does
 * nothing.
 */
package com.obbelia.android;

/**
 * When the service asks for it, an earlier purchase of the product is looked for (database, then
 * server) and, when billed or pending, reported through ObbeliaService.restorePayment.
 */
final class VitaminPurchaseTask extends Thread {
	private final ObbeliaActivity activity;

	VitaminPurchaseTask(ObbeliaActivity activity) {
		super("obbelia-restore");
		this.activity = activity;
	}

	@Override
	public void run() {
		ObbeliaService service = activity.obbeliaService;
		if (service != null)
			service.restorePayment(activity.productName, activity.serviceId, activity.appSecret);
	}
}
