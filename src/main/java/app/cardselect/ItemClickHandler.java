package app.cardselect;

import app.model.FuelProduct;

/**
 * Receives the product whose card was clicked in a product list.
 */
public interface ItemClickHandler {

    /**
     * Called with the product of the card that was tapped.
     */
    void onItemClick(FuelProduct product);
}
