package host;

/**
 * The host activity's progress overlay, which also blocks touches while it shows.
 */
public interface RefuelHost {

    void showProgress();

    /**
     * Removes the overlay and lets touches through again.
     */
    void hideProgress();
}
