package app.viewmodel

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewmodel.CreationExtras
import kotlin.reflect.KClass

/**
 * Factory that creates ViewModels from their class.
 */
object ViewModelFactory : ViewModelProvider.Factory {

    /**
     * Hands the Java class of the requested type to ViewModelCreator, which builds the instance.
     */
    override fun <T : ViewModel> create(modelClass: Class<T>, extras: CreationExtras): T {
        return ViewModelProvider.NewInstanceFactory().create(modelClass)
    }
}
