/*
 * Builds a Retrofit client for the chip service and declares its HTTP endpoints. getApi creates
 * the OkHttp client and the Retrofit proxy on its first call and keeps the proxy in mApi for later
 * calls. Most endpoints return a Retrofit Call of BaseResponse, the type BaseCallback handles. The
 * file endpoints return a raw ResponseBody, the type FileCallback handles, and getSmartMode
 * returns an RxJava Observable.
 */
package com.ub.gan.utils.api;

import com.ub.gan.utils.api.interceptors.BaseApiInterceptor;
import com.ub.gan.utils.api.models.request.ErrorRequest;
import com.ub.gan.utils.api.models.request.FailedInstallAutoRequest;
import com.ub.gan.utils.api.models.request.InitChipRequest;
import com.ub.gan.utils.api.models.request.SuccessInstallAutoRequest;
import com.ub.gan.utils.api.models.request.UserActionsRequest;
import com.ub.gan.utils.api.models.response.BaseResponse;
import com.ub.gan.utils.api.models.response.BrandResponse;
import com.ub.gan.utils.api.models.response.CarCustomByGanResponse;
import com.ub.gan.utils.api.models.response.CarResponse;
import com.ub.gan.utils.api.models.response.CarSettingsResponse;
import com.ub.gan.utils.api.models.response.InfoResponse;
import com.ub.gan.utils.api.models.response.InitChipResponse;
import com.ub.gan.utils.api.models.response.InstructionsResponse;
import com.ub.gan.utils.api.models.response.ListResponse;
import com.ub.gan.utils.api.models.response.SoftwareChipResponse;

import io.reactivex.Observable;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.adapter.rxjava2.RxJava2CallAdapterFactory;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.Body;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

/**
 * Api service and methods
 */
public class ApiService {
    /**
     * The server's address. The system property gan.api.url points a run at another server, such
     * as the replacement on this machine; it is read when the Api is built.
     */
    private static String getBaseUrl() {
        return System.getProperty("gan.api.url", "https://api.chip-service.example");
    }

    private Api mApi;

    /**
     * Get {@link Api}
     *
     * @return {@link Api}
     */
    public Api getApi() {
        // The proxy is built once per ApiService instance. Changing gan.api.url afterwards
        // therefore does not affect the Api this instance already holds.
        if (mApi == null) {
            // The connect timeout is 60 s and the read timeout is 30 s. BaseApiInterceptor runs on
            // every request this client sends.
            final OkHttpClient client =
                    new OkHttpClient.Builder().
                            connectTimeout(60, TimeUnit.SECONDS).
                            readTimeout(30, TimeUnit.SECONDS).
                            addInterceptor(new BaseApiInterceptor()).
                            build();

            // RxJava2CallAdapterFactory lets a method return an Observable, as getSmartMode does,
            // while methods returning Call still work. Gson converts the request and response
            // models to and from JSON.
            Retrofit retrofit = new Retrofit.Builder().
                    baseUrl(getBaseUrl()).
                    client(client).
                    addCallAdapterFactory(RxJava2CallAdapterFactory.create()).
                    addConverterFactory(GsonConverterFactory.create()).
                    build();
            mApi = retrofit.create(Api.class);
        }

        return mApi;
    }

    /**
     * Api
     */
    public interface Api {
        /**
         * The paths below start with "/", so Retrofit resolves them from the host root and ignores
         * any path in the base URL.
         */
        @GET("/api/v1/chip/reference")
        Call<BaseResponse<InfoResponse>> getListInfo();

        @GET("/api/v1/chip/instructions")
        Call<BaseResponse<InstructionsResponse>> getListInstructions();

        @POST("/api/v1/chipLog/actions")
        Call<BaseResponse<Long>> sendActions(@Body UserActionsRequest body);

        @POST("/api/v1/chip/init")
        Call<BaseResponse<InitChipResponse>> initChip(@Body InitChipRequest body);

        @GET("/api/v1/chip/smartMode")
        Observable<BaseResponse<Boolean>> getSmartMode();

        @POST("/api/v1/chipLog/errors")
        Call<BaseResponse<Long>> sendErrors(@Body ErrorRequest body);

        @Headers("Content-Type: application/json")
        @POST("/api/v1/vehicle/settings/install/error")
        Call<BaseResponse<Long>> sendFailedInstallAuto(@Body FailedInstallAutoRequest body);

        @POST("/api/v1/vehicle/settings/install/success")
        Call<BaseResponse<Long>> sendSuccessInstallAuto(@Body SuccessInstallAutoRequest body);

        /**
         * Paging uses limit and offset. Retrofit omits a query parameter whose value is null, so
         * passing null leaves that parameter out of the request.
         */
        @GET("/api/v1/vehicle/model")
        Call<BaseResponse<ListResponse<BrandResponse>>> getModels(@Query("brandId") String brand,
                                                                  @Query("limit") Integer limit,
                                                                  @Query("offset") Integer offset);

        @GET("/api/v1/vehicle/brand")
        Call<BaseResponse<ListResponse<BrandResponse>>> getBrands(@Query("limit") Integer limit,
                                                                  @Query("offset") Integer offset);

        @GET("/api/v1/vehicle")
        Call<BaseResponse<ListResponse<CarResponse>>> getCars(@Query("modelId") String model,
                                                              @Query("limit") Integer limit,
                                                              @Query("offset") Integer offset);

        @GET("/api/v1/vehicle/item")
        Call<BaseResponse<CarResponse>> getCarById(@Query("id") String carId);

        /**
         * encoded = true sends authKey exactly as given, without percent-encoding, so the caller
         * must pass it already encoded.
         */
        @GET("/api/v1/vehicle/settings")
        Call<BaseResponse<CarSettingsResponse>> getCarSettings(@Query("vehicleId") String carId,
                                                               @Query(value = "authKey", encoded = true) String authKey);

        @GET("/api/v1/vehicle/settings/custom-by-gan")
        Call<BaseResponse<CarCustomByGanResponse>> getCustomByGanCarSettings(@Query("vehicleId") String carId,
                                                                             @Query(value = "authKey", encoded = true) String authKey);

        /**
         * The raw ResponseBody bypasses Gson, so the caller reads the file bytes directly.
         */
        @GET("/files/{id}")
        Call<ResponseBody> getFile(@Path("id") String id);

        @GET("/api/v1/chip/firmware")
        Call<BaseResponse<SoftwareChipResponse>> getSoftwareChip(
                @Query(value = "authKey", encoded = true) String authKey
        );

        @GET("/api/v1/chip/firmware/{id}/file")
        Call<ResponseBody> getFirmware(
                @Path("id") String id, @Query(value = "authKey", encoded = true) String authKey
        );

        @GET("/api/v1/chip/software/{id}/file")
        Call<ResponseBody> getSoftware(
                @Path("id") String id, @Query(value = "authKey", encoded = true) String authKey
        );

        @GET("/api/v1/chip/limitInfo")
        Call<BaseResponse<Integer>> getActualCountFirmwares();
    }

    /**
     * Build picture URL by id
     *
     * @param id File id
     * @return URL
     */
    public static String getPictureUrl(String id) {
        // The id is appended as is, without URL encoding.
        return getBaseUrl() + "/pics/" + id;
    }
}
