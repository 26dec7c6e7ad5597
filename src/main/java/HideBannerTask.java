/*
 * Hides the shared ad banner layout when run, keeping its layout space.
 */
import android.view.View;

final class HideBannerTask implements Runnable {
  @Override
  public void run() {
    Main.adLayout.setVisibility(View.INVISIBLE);
  }
}
