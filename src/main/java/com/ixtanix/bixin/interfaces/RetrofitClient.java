package com.ixtanix.bixin.interfaces;

import android.os.Handler;
import android.os.Looper;

import com.example.dengxiaoqing.hydrologyweather.MyApp.MyAppliction;

import okhttp3.OkHttpClient;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.converter.scalars.ScalarsConverterFactory;

/**
 * The app's Retrofit clients: the main API and the rain report service. The stored token goes
 * with every request in the header "token".
 */
public class RetrofitClient {

    /** Enqueued calls answer on the main thread, as Retrofit does on a device. */
    private static final Handler MAIN_THREAD = new Handler(Looper.getMainLooper());
    private static String builtRoot;
    private static Retrofit retrofit;
    private static Retrofit rainRetrofit;

    /** The server root: system property hydro.server, else the fixed address. */
    public static String serverRoot() {
        String root = System.getProperty("hydro.server", "http://203.0.113.10:8088/");
        return root.endsWith("/") ? root : root + "/";
    }

    public static synchronized Retrofit getRetrofit() {
        build();
        return retrofit;
    }

    public static synchronized Retrofit getRainRetrofit() {
        build();
        return rainRetrofit;
    }

    private static void build() {
        String root = serverRoot();
        if (root.equals(builtRoot)) {
            return;
        }
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(chain -> chain.proceed(chain.request().newBuilder()
                        .header("token", SharedStore.getString(MyAppliction.appContext, "USERTABLE", "TOKEN"))
                        .build()))
                .build();
        retrofit = create(client, root + "hydro/");
        rainRetrofit = create(client, root + "rain/");
        builtRoot = root;
    }

    private static Retrofit create(OkHttpClient client, String baseUrl) {
        return new Retrofit.Builder()
                .baseUrl(baseUrl)
                .client(client)
                .callbackExecutor(MAIN_THREAD::post)
                .addCallAdapterFactory(RxJava2CallAdapterFactory.create())
                .addConverterFactory(ScalarsConverterFactory.create())
                .addConverterFactory(GsonConverterFactory.create())
                .build();
    }
}
