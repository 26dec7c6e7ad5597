/*
 * Creates the shared banner container Main.adLayout, bottom-centered and hidden, adds it over the
 * activity content and passes it to MiterixAd.displayAd; later code hides it through
 * Main.adLayout.
 */
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.herocraft.sdk.android.AppCtrl;
import com.miterix.api.ads.MiterixAd;

final class AdBannerSetup implements Runnable {
    public void run() {
        Main.adLayout = new LinearLayout(AppCtrl.context);
        Main.adLayout.setOrientation(LinearLayout.HORIZONTAL);
        Main.adLayout.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Left padding is half the screen width minus 150, e.g. 480 gives 90, each value converted
        // by dpToPx.
        Main.adLayout.setPadding(GameController.dpToPx(GameController.screenWidth / 2 - 150), GameController.dpToPx(5), GameController.dpToPx(80), GameController.dpToPx(5));
        Main.adLayout.setVisibility(View.INVISIBLE);
        AppCtrl.context.addContentView(Main.adLayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));
        MiterixAd.displayAd(AppCtrl.context, Main.adLayout, "YOUR_MITERIX_APP_ID", MiterixAd.IaAdType.Banner, 90);
    }
}
