package app.helpers;

import androidx.lifecycle.LiveData;

/**
 * A LiveData that holds null: what a switchMap answers while there is nothing to load.
 */
public class AbsentLiveData<T> extends LiveData<T> {

    private AbsentLiveData() {
        // Posted so that observers receive null once rather than never.
        postValue(null);
    }

    public static <T> LiveData<T> create() {
        return new AbsentLiveData<>();
    }
}
