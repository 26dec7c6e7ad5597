/**
 * The SMS offer for locked minigames: its code ("-1" when none is available) and prices.
 */
class PlayerAd {
    private final Offer offer;

    PlayerAd(String code, String[] prices) {
        offer = new Offer(code, prices);
    }

    Offer getOffer() {
        return offer;
    }

    static class Offer {
        private final String code;
        private final String[] prices;

        Offer(String code, String[] prices) {
            this.code = code;
            this.prices = prices;
        }

        String getCode() {
            return code;
        }

        // price of n items
        String getPrice(int n) {
            // n is 1-based and capped at the number of prices: with three prices, n 1 gives
            // prices[0] and n 5 gives prices[2]; n has to be at least 1.
            return prices[Math.min(n, prices.length) - 1];
        }
    }
}
