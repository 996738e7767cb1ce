/*
 * Builds two Retrofit service clients once, when the class is first loaded, and hands out the same
 * instances through static getters. Base URLs come from system properties that have built-in
 * defaults, so a property must be set before first use to take effect. Both clients decode JSON
 * with Jackson.
 */
package com.evrevia.core.network;

import com.evrevia.app.Network;
import com.evrevia.core.services.OpenSeaService;
import com.evrevia.core.services.UnstoppableDomainService;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

public class RetrofitClient {
    private static  OpenSeaService sOpenSeaService = new Retrofit.Builder()
            .baseUrl(System.getProperty("evrevia.opensea.url", "https://api.opensea.io/api/"))
            .client(Network.getInstance().createHttpClient().addInterceptor(
                    new Interceptor() {
                        @Override
                        public Response intercept(Chain chain) throws IOException {
                            Request.Builder ongoing = chain.request().newBuilder();
                            ongoing.addHeader("X-API-KEY", "YOUR_OPENSEA_API_KEY");
                            return chain.proceed(ongoing.build());
                        }
                    }).build())
            .addConverterFactory(JacksonConverterFactory.create())
            .build()
            .create(OpenSeaService.class);

    public static OpenSeaService getOpenSeaService(){
        return sOpenSeaService;
    }

    /**
     * Unlike the OpenSea client, this one takes Retrofit's default HTTP client, with no extra
     * header.
     */
    private static UnstoppableDomainService sUnstoppableDomainService = new Retrofit.Builder()
            .baseUrl(System.getProperty("evrevia.unstoppabledomains.url", "https://unstoppabledomains.com/api/"))
            .addConverterFactory(JacksonConverterFactory.create())
            .build()
            .create(UnstoppableDomainService.class);

    public static UnstoppableDomainService getUnstoppableDomainService(){
        return sUnstoppableDomainService;
    }
}
