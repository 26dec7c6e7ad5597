/*
 * Callback through which a shop URL request reports its outcome to whoever asked for it.
 */
package com.evsavio.android;

/**
 * Gets the shop URL with a null error, or a null URL with the error. Both are null when the
 * request produced no response.
 */
public interface ShopInitializationHandler {
    public void onShopInitialized(String shopUrl, Throwable throwable);
}
