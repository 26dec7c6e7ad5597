final class StorageErrorTask implements Runnable {
    @Override
    public void run() {
        if (GameController.screenWidth <= 500
                || GameController.screenWidth <= 860) {
        }
        GameController.showMenu(
                CommonUtils.getStringFromProperties("csh_error_storage"),
                Integer.MIN_VALUE,
                -1);
    }
}
