package app.payment;

import app.model.ApiResult;
import app.model.SessionPaymentResponse;

/**
 * Callback for the result of a payment method change request.
 */
public interface PaymentMethodListener {
     /**
      * Receives the outcome of a payment method change; a non-null error takes precedence, and a
      * result is acted on only when it reports success.
      */
     void onPaymentMethodResult(SessionPaymentResponse response, ApiResult error);

     /**
      * Reports whether the listener's view can still be touched, so a late response can be dropped
      * instead of updating a gone UI.
      */
     boolean canUpdateUi();
}
