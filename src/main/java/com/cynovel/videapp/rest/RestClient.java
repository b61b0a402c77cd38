/*
 * Builds a Retrofit RestAdapter and creates a RestApiService proxy from it, which every method
 * then calls synchronously. Gson serializes only @Expose fields. The endpoint comes from the
 * vide.base_url system property and falls back to a built-in default. Failures go through
 * NetworkErrorHandler, whose returned exception is what each call throws. The Profile-based
 * methods choose an endpoint from the runtime type. A User whose id matches the stored user id
 * uses the current-user endpoints, any other User uses the by-id endpoints, a Contact uses the
 * contact endpoints, and any other Profile gets null.
 */
package com.cynovel.videapp.rest;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.exception.NetworkErrorHandler;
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
import com.cynovel.videapp.rest.service.RestApiService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.newrelic.agent.android.instrumentation.retrofit.RetrofitInstrumentation;

import java.util.List;

import retrofit.RequestInterceptor;
import retrofit.RestAdapter;
import retrofit.client.OkClient;
import retrofit.client.Response;
import retrofit.converter.GsonConverter;

public class RestClient {
    /**
     * Sent as query values. getOptions always passes RELATION_OFF (0) and POSITIONING (1).
     */
    public final static int RELATION_OFF = 0;
    public final static int RELATION_ON = 1;
    public final static int POSITIONING = 1;
    /**
     * Used only when the vide.base_url system property is not set.
     */
    private static final String BASE_URL = "https://203.0.113.50/vide/v1.0";
    private RestApiService mRestApiService;

    public RestClient() {
        // excludeFieldsWithoutExposeAnnotation keeps fields such as Profile.mContactBookId and
        // isCheck out of request and response JSON.
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
        RestAdapter.Builder builder = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.FULL).setEndpoint(System.getProperty("vide.base_url", BASE_URL));
        // builder was just created as a RestAdapter.Builder, so it passes the instanceof test and
        // the OkClient is installed through RetrofitInstrumentation.setClient.
        RestAdapter restAdapter = (!(builder instanceof RestAdapter.Builder) ? builder.setClient(new OkClient()) : RetrofitInstrumentation.setClient((RestAdapter.Builder) builder, new OkClient()))
                .setConverter(new GsonConverter(gson))
                .setErrorHandler(new NetworkErrorHandler())
                .build();

        mRestApiService = restAdapter.create(RestApiService.class);
    }

    /**
     * Same setup as the no-argument constructor, but the interceptor runs on every outgoing
     * request, for example to add headers or parameters.
     */
    public RestClient(RequestInterceptor interceptor) {
        Gson gson = new GsonBuilder().excludeFieldsWithoutExposeAnnotation().setPrettyPrinting().create();
        RestAdapter.Builder builder = new RestAdapter.Builder().setLogLevel(RestAdapter.LogLevel.FULL).setEndpoint(System.getProperty("vide.base_url", BASE_URL));
        RestAdapter restAdapter = (!(builder instanceof RestAdapter.Builder) ? builder.setClient(new OkClient()) : RetrofitInstrumentation.setClient((RestAdapter.Builder) builder, new OkClient()))
                .setConverter(new GsonConverter(gson))
                .setRequestInterceptor(interceptor)
                .setErrorHandler(new NetworkErrorHandler())
                .build();

        mRestApiService = restAdapter.create(RestApiService.class);
    }

    public Sms registerUserRequest(String phone) {
        return mRestApiService.signinUser(phone);
    }

    public CurrentUser confirmRegisterUserRequest(String phone, String sms_code) {
        return mRestApiService.confirmSigninUser(phone, sms_code);
    }

    /**
     * Returns the raw Response, so the caller reads the status and body itself.
     */
    public Response isUserExist(String phone) {
        return mRestApiService.checkUser(phone);
    }

    public Sms resendSmsCode(String phone) {
        return mRestApiService.resendSmsCode(phone);
    }

    @Deprecated
    public User deleteCurrentUserOption(long optionId) {
        return mRestApiService.deleteCurrentUserOption(optionId);
    }

    public DownloadedObjectList<Option> getOptions(int limit, int offset, String query, String type) {
        return mRestApiService.getOptions(limit, offset, query, type, RELATION_OFF, POSITIONING);
    }

    public DownloadedObjectList<FriendOption> getFriendsOptions(int limit, int offset, String query, String type) {
        return mRestApiService.getFriendsOptions(limit, offset, query, type, POSITIONING);
    }

    /**
     * For a User, the stored id decides between the current-user endpoint and the by-id endpoint.
     * A Contact with a null id, or any other Profile subtype, makes no request and returns null.
     */
    public Profile setProfileOption(Profile profile, Option option) {
        Profile p = null;
        if (profile instanceof User) {
            // getUserId() must be non-null, because equals is called on it.
            if (!((User) profile).getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId())) {
                p = mRestApiService.setUserOption(((User) profile).getUserId(), option.getOptionId());
            } else {
                p = mRestApiService.setCurrentUserOption(option.getOptionId());
            }
        } else if (profile instanceof Contact) {
            if (((Contact) profile).getContactId() != null) {
                long conId = ((Contact) profile).getContactId();
                p = mRestApiService.setContactOption(conId, option.getOptionId());
            }
        }
        return p;
    }

    /**
     * Always calls the current-user endpoint, and only the option's id is sent.
     */
    public User setCurrentUserOption(User user, Option option) {
        return mRestApiService.setCurrentUserOption(option.getOptionId());
    }


    /**
     * Uses the same dispatch as setProfileOption, but the Contact branch calls the service without
     * checking the contact id first.
     */
    public Profile deleteProfileOption(Profile profile, Option option) {
        Profile p = null;
        if (profile instanceof User) {
            if (!((User) profile).getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId())) {
                p = mRestApiService.deleteUserOption(((User) profile).getUserId(), option.getOptionId());
            } else {
                p = mRestApiService.deleteCurrentUserOption(option.getOptionId());
            }
        } else if (profile instanceof Contact) {
            p = mRestApiService.deleteContactOption(((Contact) profile).getContactId(), option.getOptionId());
        }
        return p;
    }

    public ContactList setCurrentUserContacts(List<? extends Profile> profiles) {
        return mRestApiService.setCurrentUserContactList(profiles);
    }

    public List<Option> getNewOption() {
        return mRestApiService.getNewOptions();
    }

    /**
     * true calls the confirm endpoint and false calls the decline endpoint. Both return the
     * resulting User.
     */
    public User confirmOption(long optionId, boolean isConfirm) {
        if (isConfirm) {
            return mRestApiService.confirmOption(optionId);
        } else {
            return mRestApiService.declineOption(optionId);
        }
    }

    /**
     * Fetches a fresh copy of the given profile. It returns null for a Profile that is neither a
     * User nor a Contact.
     */
    public Profile getProfile(Profile profile) {
        Profile p = null;
        if (profile instanceof User) {
            if (!((User) profile).getUserId().equals(VideApplication.getInstance().getPreferenceHelper().restoreUserId())) {
                p = mRestApiService.getUserProfile(((User) profile).getUserId());
            } else {
                p = mRestApiService.getCurrentProfile();
            }
        } else if (profile instanceof Contact) {
            p = mRestApiService.getContactProfile(((Contact) profile).getContactId());
        }
        return p;
    }

    /**
     * getContactBookId may be parsed from internal_id, and getLastName sends "" rather than null.
     */
    public Contact createEmptyContact(Profile profile) {
        return mRestApiService.createEmptyContact(profile.getContactBookId(), profile.getPhone(), profile.getFirstName(),
                profile.getLastName());
    }

    public RestApiService getRestApiService() {
        return mRestApiService;
    }

    /**
     * Overload chosen by argument type: a long argument returns a list of News, while an int
     * argument resolves to getNews(int) and returns a single item.
     */
    public List<News> getNews(long fromTime) {
        return mRestApiService.getNews(fromTime);
    }

    public News getNews(int news_id) {
        return mRestApiService.getNews(news_id);
    }

    public List<Option> addOption(String option, String type) {
        return mRestApiService.addOption(option, type);
    }

    public FeedResponse getFeed(Integer limit, Integer offset, String q, String type) {
        return mRestApiService.getFeed(limit, offset, q, type);
    }

    /**
     * Both avatar calls return the raw Response, leaving status and body handling to the caller.
     */
    public Response setAvatar(String path) {
        return mRestApiService.setAvatar(path);
    }

    public Response getAvatar(Integer userId) {
        return mRestApiService.getAvatar(userId);
    }

    public Response sendFeedback(String emailTo, String title, String message) {
        return mRestApiService.sendFeedback(emailTo, title, message);
    }

    /**
     * internal_id is a long here, unlike the String field in Profile.
     */
    public Contact editContact(long contact_id, String phone, String first_name, String last_name, long internal_id) {
        return mRestApiService.editContact(contact_id, phone, first_name, last_name, internal_id);
    }

    public User getCurrentProfile() {
        return mRestApiService.getCurrentProfile();
    }

    public Response getAgreement() {
        return mRestApiService.getAgreement();
    }
}
