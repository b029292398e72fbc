package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras

/**
 * Factory that creates ViewModels from their class.
 */
object ViewModelFactory : ViewModelProvider.Factory {

    /**
     * Hands the requested class to ViewModelProvider.NewInstanceFactory, which builds the instance.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return ViewModelProvider.NewInstanceFactory().create(modelClass)
    }
}
