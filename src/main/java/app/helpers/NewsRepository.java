/*
 * Serves the news screens in two roles. As a ViewModelProvider.Factory it builds a ListViewModel
 * that holds this repository, and fetchNews issues one GET per call through
 * ReceiptRepository.send. Each call returns a new LiveData that stays empty until the answer
 * arrives.
 */
package app.helpers;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.List;

import app.data.remote.ReceiptRepository;
import app.model.ApiResource;
import app.model.NewsDto;
import app.model.NewsODataResponse;
import app.viewmodel.ListViewModel;

/**
 * Loads the user's news from the backend page by page, and makes the news screens' view model.
 */
public class NewsRepository implements ViewModelProvider.Factory {

    private final Application application;

    public NewsRepository(Application application) {
        this.application = application;
    }

    @NonNull
    @Override
    @SuppressWarnings("unchecked")
    public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
        // Whatever class is requested, a ListViewModel is returned under an unchecked cast, so
        // asking for any other class fails with ClassCastException where the caller uses the
        // result.
        return (T) new ListViewModel(this);
    }

    /**
     * GET {base}/api/controllers/news/GetNews/{page}/{pageSize}; pages count from 1. An answer
     * refused as unauthorized comes as an error whose message is "UNAUTHORIZED".
     */
    public LiveData<ApiResource<List<NewsDto>>> fetchNews(int page, int pageSize) {
        MutableLiveData<ApiResource<List<NewsDto>>> result = new MutableLiveData<>();
        // For page 2 and pageSize 20, the path ends in /GetNews/2/20.
        String url = PaymentConfig.paymentMethod + "/api/controllers/news/GetNews/" + page + "/" + pageSize;
        ReceiptRepository.send(application, url, response -> {
            try {
                NewsODataResponse body = new Gson().fromJson(response, NewsODataResponse.class);
                // A null body, or a body without a value list, still counts as success and yields
                // an empty list.
                List<NewsDto> news = body == null || body.getValue() == null ? new ArrayList<>() : body.getValue();
                result.setValue(ApiResource.ResourceFactory.success(news));
            } catch (JsonParseException exc) {
                // String.valueOf turns a null parse message into the text "null".
                result.setValue(ApiResource.ResourceFactory.error(String.valueOf(exc.getMessage()), null));
            }
        }, error -> result.setValue(ApiResource.ResourceFactory.error(ReceiptRepository.errorMessage(error), null)));
        return result;
    }
}
