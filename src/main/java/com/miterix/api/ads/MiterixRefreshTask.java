/*
 * Timer task that asks its ad view to build a new request and then fetch an ad.
 */
package com.miterix.api.ads;

import java.util.TimerTask;

class MiterixRefreshTask extends TimerTask {
  private MiterixAdView iaView;

  public MiterixRefreshTask( MiterixAdView miterixAdView) {
      iaView = miterixAdView;
  }

  public void run() {
	  iaView.createAdRequest();
	  iaView.requestAd();
  }
}
