/*
 * Builds the network stack as app-wide singletons in a chain: an OkHttpClient with fixed timeouts,
 * a Retrofit built from that client with Gson and the stored server URL, and the KycApiService
 * created from that Retrofit. Because Retrofit is a singleton, the server URL is read only once,
 * when Retrofit is first built, and a later change to the setting does not reach it.
 */
package com.dratalor.kyc.di

import com.dratalor.kyc.data.api.KycApiService
import com.dratalor.kyc.data.local.PreferencesManager
import dagger.Module
import dagger.Provides
import dagger.hilt.InstallIn
import dagger.hilt.components.SingletonComponent
import java.util.concurrent.TimeUnit
import javax.inject.Singleton
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

@Module
@InstallIn(SingletonComponent::class)
object NetworkModule {

    /**
     * A connection may take up to 30 seconds to open, and each read or write up to 60.
     */
    @Provides
    @Singleton
    fun provideOkHttpClient(): OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * The base URL is the server_url setting of [PreferencesManager]
     */
    @Provides
    @Singleton
    fun provideRetrofit(okHttpClient: OkHttpClient, preferencesManager: PreferencesManager): Retrofit =
        Retrofit.Builder()
            .baseUrl(preferencesManager.serverUrl)
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()

    /**
     * Retrofit builds the implementation from KycApiService's annotated methods, and this one
     * instance serves every request.
     */
    @Provides
    @Singleton
    fun provideKycApiService(retrofit: Retrofit): KycApiService =
        retrofit.create(KycApiService::class.java)
}
