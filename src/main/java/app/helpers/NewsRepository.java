package app.helpers;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.model.ApiResource;
import app.model.NewsDto;
import app.model.NewsODataResponse;
import app.network.BasicAuth;
import app.viewmodel.ListViewModel;
import res.IntegerIds;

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
        return (T) new ListViewModel(this);
    }

    /**
     * GET {base}/api/controllers/news/GetNews/{page}/{pageSize}; pages count from 1. An answer
     * refused as unauthorized comes as an error whose message is "UNAUTHORIZED".
     */
    public LiveData<ApiResource<List<NewsDto>>> fetchNews(int page, int pageSize) {
        MutableLiveData<ApiResource<List<NewsDto>>> result = new MutableLiveData<>();
        String url = PaymentConfig.paymentMethod + "/api/controllers/news/GetNews/" + page + "/" + pageSize;
        StringRequest request = new StringRequest(Request.Method.GET, url, response -> {
            try {
                NewsODataResponse body = new Gson().fromJson(response, NewsODataResponse.class);
                List<NewsDto> news = body == null || body.getValue() == null ? new ArrayList<>() : body.getValue();
                result.setValue(ApiResource.ResourceFactory.success(news));
            } catch (JsonParseException exc) {
                result.setValue(ApiResource.ResourceFactory.error(String.valueOf(exc.getMessage()), null));
            }
        }, error -> result.setValue(ApiResource.ResourceFactory.error(errorMessage(error), null))) {
            @Override
            public Map<String, String> getHeaders() {
                Map<String, String> headers = new HashMap<>();
                headers.put("Cookie", "ASP_COOKIE=" + PrefsUtils.getStringPref(application, "access_token"));
                return headers;
            }
        };
        request.setRetryPolicy(new DefaultRetryPolicy(application.getResources().getInteger(IntegerIds.timeoutMs), 0, 0f));
        BasicAuth.instance.add(application, request);
        return result;
    }

    /**
     * "UNAUTHORIZED" for a 401 answer, else what Volley tells of the failure.
     */
    static String errorMessage(VolleyError error) {
        if (error.networkResponse != null && error.networkResponse.statusCode == 401) {
            return "UNAUTHORIZED";
        }
        return error.getMessage() != null ? error.getMessage() : error.getClass().getSimpleName();
    }
}
