package com.obbelia.android.lib.model;

/**
 * GetJar payments: the service's actions (the purchase request carrying the offer's app_id) run as
 * in carrier billing.
 */
public class GetJarProcessor extends DcbBillingProcessor {
}
