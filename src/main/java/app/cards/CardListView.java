/*
 * Callback contract for card requests: each on… method receives the parsed response, or null on
 * failure, plus the raw ApiResult, and isActive reports whether the receiver can still take
 * results.
 */
package app.cards;

import java.util.ArrayList;

import app.model.CardList;
import app.model.FleetCard;
import app.model.ApiResult;
import app.model.RedirectResponse;
import app.model.SimpleResponse;

public interface CardListView {
    void onCardsLoaded(CardList cards, ApiResult response);
    void onCardAdded(ApiResult response);
    void onCardDeleted(SimpleResponse response, ApiResult apiResponse);
    void onDefaultCardSet(SimpleResponse response, ApiResult apiResponse);
    void onAliasInserted(RedirectResponse redirectResponse, ApiResult response);
    void onCardUpdated(SimpleResponse response, ApiResult apiResult);
    boolean isActive();
    void onCardListUpdated(ArrayList<FleetCard> fleetCards, ApiResult apiResult);
}
