/*
 * Runnable that sends one offer request through hr.a with the app context, Main.offerConfig and
 * ShopScreen.tiles, registering a VitaminsPurchaseListener for the same screen. Runtime failures
 * are only printed.
 */
import com.herocraft.sdk.android.AppCtrl;
import com.herocraft.sdk.android.hr;

class OfferRequestTask implements java.lang.Runnable {
    final ShopScreen handler;
    OfferRequestTask(ShopScreen handler) {
        this.handler = handler;
    }
    public void run() {
        try {
            hr.a(AppCtrl.context, Main.offerConfig, ShopScreen.tiles, new VitaminsPurchaseListener(handler), "token", "YOUR_APP_ID");
			System.out.println("GOOD OFFER REQUEST");
        } catch (RuntimeException e) {
			System.out.println("ERROR OFFER REQUEST " + e);
        }
    }
}
