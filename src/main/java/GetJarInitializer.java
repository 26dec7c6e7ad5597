/*
 * Creates the GetJar context and page once, only when either GetJar flag is on, and registers one
 * vitamin product with amount 20; if creation throws, getJarPage stays null and a later run tries
 * again.
 */
import com.getjar.sdk.GetJarManager;
import com.getjar.sdk.GetJarPage;
import com.herocraft.sdk.android.AppCtrl;

final class GetJarInitializer implements Runnable {
    public void run() {
        if (Main.getJarPage == null && (GameController.gjEnabled || GameController.gj2Enabled)) {
            try {
                Main.getJarContext = GetJarManager.createContext(Main.getJarKey, AppCtrl.context, null);
                Main.getJarPage = new GetJarPage(Main.getJarContext);
                Main.getJarPage.setProduct("idVits", "30 vitamins", "You can exchange vitamins for bonuses", 20L);
            } catch (Exception ignored) {}
        }
    }
}
