/**
 * Runnable that shows a menu with the csh_error_storage property text, passing Integer.MIN_VALUE
 * and -1.
 */
final class StorageErrorTask implements Runnable {
    @Override
    public void run() {
        GameController.showMenu(
                CommonUtils.getStringFromProperties("csh_error_storage"),
                Integer.MIN_VALUE,
                -1);
    }
}
