/*
 * Subclassing fixes the type argument ArrayList<PaymentCard>, whose getType result CardsApi passes
 * to Gson.
 */
package app.api;

import app.model.PaymentCard;

import java.util.ArrayList;

import typetoken.TypeToken;

class CardListType extends TypeToken<ArrayList<PaymentCard>> {
}
