package callbacks;

import java.util.ArrayList;

import app.model.ApiResult;
import app.model.PaymentCard;

/**
 * Receives the user's cards from CardsApi: the list, or null and the error.
 */
public interface CardsCallback {

    /**
     * False when the receiver can no longer take the cards.
     */
    boolean isReady();

    void deliverCards(ArrayList<PaymentCard> cards, ApiResult error);
}
