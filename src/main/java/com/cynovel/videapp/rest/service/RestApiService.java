/*
 * Declares the server endpoints as a Retrofit interface. Each method is synchronous and blocks its
 * calling thread until the response is converted into a model object. Methods that return Response
 * give back the raw body. Paths are relative to the adapter's endpoint, and form-encoded methods
 * send their @Field values as the POST body.
 */
package com.cynovel.videapp.rest.service;

import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.ContactList;
import com.cynovel.videapp.model.CurrentUser;
import com.cynovel.videapp.model.DownloadedObjectList;
import com.cynovel.videapp.model.FeedResponse;
import com.cynovel.videapp.model.FriendOption;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.Sms;
import com.cynovel.videapp.model.User;

import java.util.List;

import retrofit.client.Response;
import retrofit.http.Body;
import retrofit.http.Field;
import retrofit.http.FormUrlEncoded;
import retrofit.http.GET;
import retrofit.http.POST;
import retrofit.http.Path;
import retrofit.http.Query;

public interface RestApiService {

    /**
     * Returns the raw Response because the caller reads the picture bytes directly rather than a
     * converted model.
     */
    @GET("/user/{id}/picture")
    Response getAvatar(@Path("id") int avaId);

    @GET("/user/check")
    Response checkUser(@Query("phone") String phone);

    @FormUrlEncoded
    @POST("/feedback")
    Response sendFeedback(@Field("dest") String dest, @Field("theme") String theme, @Field("body") String body);

    @GET("/agreement")
    Response getAgreement();

    @GET("/user/{id}")
    User getUserProfile(@Path("id") long id);

    /**
     * The adapter's converter serializes the list as the request body. The wildcard accepts a list
     * of any Profile subtype.
     */
    @POST("/user/current/contacts")
    ContactList setCurrentUserContactList(@Body List<? extends Profile> profiles);

    /**
     * Uses the same path as getFriendsOptions but also sends "positioning" and converts the
     * elements to Option instead of FriendOption. limit and offset page through the results.
     */
    @GET("/user/option")
    DownloadedObjectList<Option> getOptions(@Query("limit") int limit, @Query("offset") int offset, @Query("q") String q,@Query("type") String type, @Query("relations") int relations, @Query("positioning") int positioning);

    @GET("/user/option")
    DownloadedObjectList<FriendOption> getFriendsOptions(@Query("limit") int limit, @Query("offset") int offset, @Query("q") String q,@Query("type") String type, @Query("relations") int relations);

    /**
     * Overloaded with getNews(int). Java picks the overload by argument type: passing 5L calls
     * this query version (/user/news?from=5), while passing 5 calls the path version (/news/5).
     */
    @GET("/user/news")
    List<News> getNews(@Query("from") long newsId);

    @GET("/options/new")
    List<Option> getNewOptions();

    @GET("/user/current")
    User getCurrentProfile();

    @GET("/user/current/feed")
    FeedResponse getFeed(@Query("limit") int limit, @Query("offset") int offset, @Query("q") String q, @Query("type") String type);

    /**
     * Deletion is a POST carrying the option id as a form field. The response is the updated User.
     */
    @FormUrlEncoded
    @POST("/user/current/option/delete")
    User deleteCurrentUserOption(@Field("option") long id);

    @FormUrlEncoded
    @POST("/user/current/options")
    User setCurrentUserOption(@Field("option") long current);

    /**
     * Same form field as setCurrentUserOption, but it targets the user given by {id} rather than
     * the current user.
     */
    @FormUrlEncoded
    @POST("/user/{id}/options")
    User setUserOption(@Path("id") long id, @Field("option") long current);

    @FormUrlEncoded
    @POST("/user/{id}/option/delete")
    User deleteUserOption(@Path("id") long id, @Field("option") long oldOptionId);

    @GET("/contact/{id}")
    Contact getContactProfile(@Path("id") long id);

    /**
     * A POST with no body; the option id travels only in the path.
     */
    @POST("/user/current/option/{id}/confirm")
    User confirmOption(@Path("id") long id);

    @POST("/user/current/option/{id}/decline")
    User declineOption(@Path("id") long id);

    @FormUrlEncoded
    @POST("/contact/{id}/option/delete")
    Contact deleteContactOption(@Path("id") long friendId, @Field("option") long oldOptionId);

    @FormUrlEncoded
    @POST("/contact/{contact_id}/options")
    Contact setContactOption(@Path("contact_id") long friendId, @Field("option") long current);

    /**
     * signinUser and resendSmsCode send only the phone number and return Sms. confirmSigninUser
     * also sends the code and returns CurrentUser.
     */
    @FormUrlEncoded
    @POST("/user/signin")
    Sms signinUser(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("/smscode/resend")
    Sms resendSmsCode(@Field("phone") String phone);

    @FormUrlEncoded
    @POST("/user/signin/confirm")
    CurrentUser confirmSigninUser(@Field("phone") String phone, @Field("code") String code);

    /**
     * The secondName argument is sent as the "last_name" field.
     */
    @FormUrlEncoded
    @POST("/user/current")
    User setUserProfile(@Field("first_name") String firstName, @Field("last_name") String secondName);

    @GET("/news/{id}")
    News getNews(@Path("id") int id);

    @FormUrlEncoded
    @POST("/option/create")
    List<Option> addOption(@Field("title") String title, @Field("type") String type);

    /**
     * The picture is sent as a single string form field, not as a multipart upload.
     */
    @FormUrlEncoded
    @POST("/user/current/picture")
    Response setAvatar(@Field("picture") String avatar);

    /**
     * The contact argument is sent as "internal_id".
     */
    @FormUrlEncoded
    @POST("/user/current/contact")
    Contact createEmptyContact(@Field("internal_id") long contact, @Field("phone") String number, @Field("first_name") String firstName, @Field("last_name") String secondName);

    /**
     * Sends the same fields as createEmptyContact but takes internal_id last, so callers must not
     * reuse that method's argument order.
     */
    @FormUrlEncoded
    @POST("/user/current/contact/{id}")
    Contact editContact(@Path("id") long id,@Field("phone") String number,@Field("first_name") String firstName, @Field("last_name") String secondName, @Field("internal_id") long contact);

}
