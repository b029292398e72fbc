package app.helpers;

/**
 * Holds the selected payment method as shared static state.
 */
public class PaymentConfig {
    /**
     * Null until a payment method is chosen.
     */
    public static String paymentMethod = null;
    public enum PaymentType {
        FUEL_CARD_PAYMENT,
        OTHER_PAYMENT
    }
}
