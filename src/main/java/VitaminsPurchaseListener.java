/*
 * Listener passed with the offer request. On a completed debit with a positive c() value, it adds
 * that amount to ProfileStore.instance.vitaminCount, sets ShopScreen.busy, resets pendingMode to 0
 * and calls ProfileStore.instance.g(). Errors are only printed.
 */
import com.herocraft.sdk.android.et;
import com.herocraft.sdk.android.hg;
import com.herocraft.sdk.android.kw;

class VitaminsPurchaseListener implements et {
    final ShopScreen handler;
    VitaminsPurchaseListener(ShopScreen handler) {
        this.handler = handler;
    }
    public void a(hg debit) {
        // completed
		System.out.println("VITAMINS BUY");
        double count = debit.c();
        if (count > 0) {
            ProfileStore.instance.vitaminCount += count;
            ShopScreen.busy = true;
            ShopScreen.pendingMode = 0;
            ProfileStore.instance.g();
        }
    }

    public void a(kw error) {
        // error
		System.out.println("OFFER ERROR");
    }
}
