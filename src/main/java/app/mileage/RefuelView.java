/*
 * Callbacks for reporting authorization results, readiness and PIN code navigation.
 */
package app.mileage;

public interface RefuelView {
    void showResult(String result, boolean isLocalError);

    boolean isReady();

    void openPinCode(int mileageNumber);

}
