/*
 * Retrofit interface that fetches a domain record and maps it to Domain.
 */
package com.evrevia.core.services;

import com.evrevia.core.services.zilliqa.Domain;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Path;

public interface UnstoppableDomainService {
    /**
     * encoded = true inserts the name as already URL-encoded, so Retrofit does not percent-escape
     * it.
     */
    @GET("v1/{domain_name}")
    Call<Domain> getDomain(@Path(value = "domain_name", encoded = true) String domainName);
}
