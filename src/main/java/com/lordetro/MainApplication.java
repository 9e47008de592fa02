package com.lordetro;

import android.app.Application;

import com.facebook.react.modules.network.OkHttpClientProvider;

public final class MainApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        // One jar for all clients: one made when the networking module restarts keeps the cookies.
        final AppCookieJar cookieJar = new AppCookieJar(this);
        OkHttpClientProvider.setOkHttpClientFactory(
            () -> OkHttpClientProvider.createClientBuilder(this).cookieJar(cookieJar).build());
    }
}
