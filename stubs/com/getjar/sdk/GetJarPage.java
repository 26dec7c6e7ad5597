// Stand-in for GetJar's purchase page (com.getjar.sdk): holds the product offered; nothing is ever bought.
package com.getjar.sdk;

public class GetJarPage {
    final GetJarContext context;
    String productId;
    String productName;
    String productDescription;
    long amount;

    public GetJarPage(GetJarContext context) {
        this.context = context;
    }

    public void setProduct(String productId, String productName, String productDescription, long amount) {
        this.productId = productId;
        this.productName = productName;
        this.productDescription = productDescription;
        this.amount = amount;
    }
}
