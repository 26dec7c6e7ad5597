// Stand-in for the maker's SDK offer result: the amount credited.
package com.herocraft.sdk.android;

public class hg {
    private final double amount;

    public hg(double amount) {
        this.amount = amount;
    }

    public double c() {
        return amount;
    }
}
