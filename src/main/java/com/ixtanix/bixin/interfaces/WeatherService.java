package com.ixtanix.bixin.interfaces;

import com.example.dengxiaoqing.hydrologyweather.Model.APPVersion;
import com.example.dengxiaoqing.hydrologyweather.Model.Return;

import org.json.JSONObject;

import java.util.Map;

import io.reactivex.Observable;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FieldMap;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

/**
 * The app server's calls. Main API under RetrofitClient.getRetrofit() (root + "hydro/"), rain
 * reports under RetrofitClient.getRainRetrofit() (root + "rain/"). Every request carries the
 * header "token"; raw bodies may instead be "ERROR_TOKEN_INVALID" or "ERROR_TOKEN_REFRESH".
 * Envelopes are {"e":1,"s":msg,"o":payload}.
 */
public interface WeatherService {

    // main: hydro/

    /**
     * Return; o = "{'id':'<role id>','tk':'<token>'}" as a string, or null when not registered.
     * With a user name the account is that user's (e 0 when the password does not match); without
     * one, the device's.
     */
    @FormUrlEncoded
    @POST("login")
    Observable<Return> login(@Field("clientId") String clientId, @Field("userName") String userName,
                             @Field("password") String password);

    /** APPVersion: {"e":1,"o":{"version":"1.0"}}; above the installed versionName prompts an update. */
    @GET("appVersion")
    Observable<APPVersion> getAppVersion();

    /** Return; e 1 ok, 2 user name taken, 4 site unknown, 0 failed. Fields userName, password, trueName, mail, tel, lat, lon, addr. */
    @FormUrlEncoded
    @POST("register")
    Observable<Return> register(@FieldMap Map<String, String> params);

    /** Return; e 1 ok, else s = message. */
    @FormUrlEncoded
    @POST("registerByCode")
    Observable<Return> registerByCode(@Field("code") String code, @Field("clientId") String clientId);

    /** Bare new token as text; "" when the old one is unknown. */
    @FormUrlEncoded
    @POST("refreshToken")
    Observable<String> refreshToken(@Field("token") String token);

    /** SiteListModel: o = [{id, site, siteName, addr, direction, lat, lon, serverType, blank}]. */
    @GET("siteList")
    Observable<ResponseBody> getSiteList();

    /** TownModel: o = ["town name", ...]. */
    @GET("townList")
    Observable<ResponseBody> getTownList();

    /** SiteRainOneModel: o = [{"1h":[{ylHour}],"3h":[..],"6h":[..],"12h":[..]}] at the nearest site. */
    @GET("pointRain")
    Observable<ResponseBody> getPointRain(@Query("lon") String lon, @Query("lat") String lat);

    /** WeatherWarningModel: o = current warnings [{title, warningInfo, defenseS, fb_time, signImg, msg_id, ...}]. */
    @GET("weatherWarning")
    Observable<ResponseBody> getWeatherWarning();

    /** WeatherWarningModel: one page of the user's warnings, msg_id != 0 when unread. */
    @GET("warnings")
    Observable<ResponseBody> getWarnings(@Query("page") String page, @Query("pageSize") String pageSize,
                                         @Query("userRoleId") String userRoleId);

    /** {"e":1}; marks every warning of the user read. */
    @FormUrlEncoded
    @POST("markAllRead")
    Call<JSONObject> markAllRead(@Field("userRoleId") String userRoleId, @Field("msgId") String msgId);

    /** {"e":1}; marks one warning read. */
    @FormUrlEncoded
    @POST("readWarning")
    Call<JSONObject> sendWarningMsgId(@Field("userRoleId") String userRoleId, @Field("msgId") String msgId);

    /** RainWarningModel: o = {list:[{name, timeData, content}]}, newest first, list null past the end. */
    @GET("rainWarnings")
    Observable<ResponseBody> getRainWarnings(@Query("pageSize") String pageSize, @Query("pageNumber") String pageNumber);

    /** UserStatistic: o = {totalNum, addDayNum, addMonthNum, activityMonthNum, near7DayData:[{count, time}] x7, oldest first}. */
    @GET("userStatistic")
    Observable<ResponseBody> getUserStatistic();

    /** rain24: o = [{timeData, ylHour}], the site's last 24 hourly records. */
    @GET("rainData")
    Observable<ResponseBody> getRainData(@Query("site") String site);

    // rain: rain/ (times "yyyy-MM-dd HH:mm:ss", site codes "'A','B'")

    /** Bare JSON array of siteRainModel: [{site, sumYl, ylHour, yuJingStr, firstTime, lastsTime}], sums over [start, end]. */
    @GET("siteRainfall")
    Observable<ResponseBody> getSiteRainfall(@Query("start") String start, @Query("end") String end);

    /** Text: "0" failed, "2" no rain, else the PNG file name served at root + "rain/<name>". */
    @GET("rainImage")
    Observable<String> getRainImage(@Query("sites") String siteCodes, @Query("start") String start,
                                    @Query("end") String end, @Query("userType") String userType);

    /** MessageX: o = {cq_Xz:[{yl}], whlv:[{yl}]}, average rain of the office and the culture areas. */
    @GET("officeCultureRain")
    Observable<ResponseBody> getOfficeCultureRain(@Query("start") String start, @Query("end") String end);

    /** RainCountModel: o = {todayYl, fzx:[{yl}], max:[{siteName, addr, direction, yl}]}. */
    @GET("areaRainReport")
    Observable<ResponseBody> getAreaRainReport(@Query("start") String start, @Query("end") String end);

    /** RainStrongMaxModel: o = [{site, ymMax, mouth, day, hour}], the highest hourly rain, largest first. */
    @GET("hourlyRainMax")
    Observable<ResponseBody> getHourlyRainMax(@Query("start") String start, @Query("end") String end,
                                              @Query("sites") String siteCodes);
}
