/*
 * Hands the whole byte array to fa.a, logging any exception and returning null instead.
 */
import com.herocraft.sdk.android.fa;

class ImageDecoder {
    public static fa decodeImage(byte[] data) {
        try {
            return fa.a(data, 0, data.length);
        } catch (Exception e) {
            GameController.logError(e);
            return null;
        }
    }
}
