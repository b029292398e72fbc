package app.helpers;

import android.app.Application;

import androidx.lifecycle.ViewModelProvider;

/**
 * Makes the view models that take the Application, such as the receipt list's.
 */
public class ApplicationsHolder extends ViewModelProvider.AndroidViewModelFactory {

    public ApplicationsHolder(Application application) {
        // Builds view models whose constructor takes the Application.
        super(application);
    }
}
