/*
 * Builds Retrofit clients that use RxJava2 call adapters and Gson conversion, one on the main base
 * URL and one on the console URL. Both read URLs from the URLConfig singleton and call
 * configureURL first if the URL they need is still null. Both append "/" because Retrofit requires
 * a base URL ending in a slash. Each call builds a new Retrofit instance, and nothing is cached.
 */
package com.pelrerix.network;

import com.jakewharton.retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import com.pelrerix.database.Database;
import com.pelrerix.misc.URLConfig;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public final class ServiceFactory {

    public static final ServiceFactory INSTANCE = new ServiceFactory();

    private ServiceFactory() {
    }

    public static Retrofit provideRetrofit() {
        String baseURL = URLConfig.Companion.getInstance().getBaseURL();

        // Configures URLs lazily on first use and then reads the base URL again.
        if (baseURL == null) {
            URLConfig.Companion.getInstance().configureURL();
            baseURL = URLConfig.Companion.getInstance().getBaseURL();
        }


        Retrofit retrofit = new Retrofit.Builder()
                .baseUrl(baseURL+"/")
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();

        return retrofit;
    }

    public static Retrofit provideRetrofitLogin() {
        // Only the console URL is checked, since this builder never uses the main base URL.
        if (URLConfig.Companion.getInstance().getConsoleBaseURL() == null) {
            URLConfig.Companion.getInstance().configureURL();
        }

        // a stored console API URL takes precedence over the configured one
        String consoleAPIURL;
        // An empty stored string counts as absent, so it falls back to the configured console URL.
        if (Database.Companion.getConsoleAPIURL() != null && Database.Companion.getConsoleAPIURL().length() > 0) {
            consoleAPIURL = Database.Companion.getConsoleAPIURL();
        } else {
            consoleAPIURL = URLConfig.Companion.getInstance().getConsoleBaseURL();
        }

        Retrofit.Builder builder = new Retrofit.Builder().baseUrl(consoleAPIURL + "/").addCallAdapterFactory(RxJava2CallAdapterFactory.create()).addConverterFactory(GsonConverterFactory.create());
        return builder.build();
    }
}
