/*
 * Process-wide entry point for server requests and for the shared news dialog. Most request
 * methods wrap their arguments in a job and queue it with addJobInBackground, so they return at
 * once and the work runs later. Two RestClient instances, one without credentials and one with
 * them, are built on first use and cached until reset clears them. initInstance must run before
 * getInstance is used, and the application must already exist because the job manager is read when
 * the singleton is constructed.
 */
package com.cynovel.videapp.tool;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.rest.RestClient;
import com.cynovel.videapp.rest.service.AuthRequestInterceptorHashContacts;
import com.cynovel.videapp.rest.service.NonAuthRequestInterceptor;
import com.cynovel.videapp.tool.job.ReceiveOptionListJob2;
import com.cynovel.videapp.tool.job.network.AddCurentFeedJob;
import com.cynovel.videapp.tool.job.network.AddOptionJob;
import com.cynovel.videapp.tool.job.network.CheckUserExistsJob;
import com.cynovel.videapp.tool.job.network.ConfirmOptionJob;
import com.cynovel.videapp.tool.job.network.ConfirmRegisterNewUserJob;
import com.cynovel.videapp.tool.job.network.CreateEmptyContact;
import com.cynovel.videapp.tool.job.network.DeleteProfileOptionJob;
import com.cynovel.videapp.tool.job.network.EditContactJob;
import com.cynovel.videapp.tool.job.network.GetAgreementJob;
import com.cynovel.videapp.tool.job.network.GetCurrentProfileJob;
import com.cynovel.videapp.tool.job.network.GetNewsJob;
import com.cynovel.videapp.tool.job.network.GetNewsWithIdJob;
import com.cynovel.videapp.tool.job.network.ReceiveOptionListJob;
import com.cynovel.videapp.tool.job.network.ReceiveProfileJob;
import com.cynovel.videapp.tool.job.network.RegisterGcmJob;
import com.cynovel.videapp.tool.job.network.RegisterNewUserJob;
import com.cynovel.videapp.tool.job.network.ResendSmsJob;
import com.cynovel.videapp.tool.job.network.SendContactListJob;
import com.cynovel.videapp.tool.job.network.SendFeedbackJob;
import com.cynovel.videapp.tool.job.network.SendProfileOptionListJob;
import com.cynovel.videapp.tool.job.network.SetAvatarJob;
import com.cynovel.videapp.ui.NewsDialog;
import com.cynovel.videapp.ui.fragment.AgreementFragment;
import com.path.android.jobqueue.JobManager;

import java.util.List;

import retrofit.RequestInterceptor;

public class ConnectionManager {
    private static final String LOG_TAG = ConnectionManager.class.getSimpleName();
    /**
     * Null until initInstance runs; volatile together with the synchronized accessors makes the
     * one instance visible across threads.
     */
    private static volatile ConnectionManager sInstance = null;
    /**
     * Read once at construction, so VideApplication.getInstance() must already return the
     * application when initInstance is called.
     */
    private JobManager mJobManager = VideApplication.getInstance().getJobManager();
    /**
     * Both clients are built by their getters on first request and dropped by reset, always under
     * this object's lock.
     */
    private RestClient mNonAuthRestClient = null;
    private RestClient mAuthRestClient = null;
    /**
     * Becomes true each time an authorized client is built; read and written through isShowAlert
     * and setShowAlert.
     */
    private boolean mShowAlert = false;

    public boolean isShowDialogContactDetails = false;
    public boolean isShowSearchIcon = false;

    /**
     * Reused by showNewsDialog while the same Context is passed in; replaced when the Context
     * changes.
     */
    public NewsDialog mNewsDialog;
    /**
     * While false, showNewsDialog ignores every request to show news.
     */
    public Boolean accessNewDialog = true;

    private boolean mShowDialog = false;

    /**
     * Returns null until initInstance has run; callers such as NewsBroadcastReceiver dereference
     * the result directly.
     */
    public static synchronized ConnectionManager getInstance() {
        return sInstance;
    }

    /**
     * Only the first call creates the instance; later calls keep it along with its cached clients.
     */
    public static synchronized void initInstance() {
        if (sInstance == null) {
            sInstance = new ConnectionManager();
        }
    }

    private ConnectionManager() {
        sInstance = this;
    }

    /**
     * Clears both cached clients so the next getter call rebuilds one from the values stored in
     * preferences at that moment, for example after the stored token changes.
     */
    public synchronized void reset() {
        mNonAuthRestClient = null;
        mAuthRestClient = null;
    }

    /**
     * Synchronized so two threads making the first call cannot build two clients; the interceptor
     * sends only the stored device id.
     */
    public synchronized RestClient getNonAuthRestClient() {
        if (mNonAuthRestClient == null) {
            String deviceId = VideApplication.getInstance().getPreferenceHelper().restoreDeviceId();
            mNonAuthRestClient = new RestClient(new NonAuthRequestInterceptor(deviceId));
        }
        return mNonAuthRestClient;
    }

    /**
     * The user id and token are read only when the client is first built; later calls return that
     * same client even if preferences change, until reset is called.
     */
    public synchronized RestClient getRestClientWithAutorization() {
        if (mAuthRestClient == null) {
            PreferenceHelper prefsHelper = VideApplication.getInstance().getPreferenceHelper();
            Long userId = prefsHelper.restoreUserId();
            String token = prefsHelper.restoreToken();
            // Only the user id is logged; the token is left out of the log.
            Log.i(LOG_TAG, "Autorization data: id = " + userId);
            RequestInterceptor requestInterceptor = new AuthRequestInterceptorHashContacts(userId, token);
            mAuthRestClient = new RestClient(requestInterceptor);
            // Goes through getInstance, which is this object once initInstance has run.
            getInstance().setShowAlert(true);
        }
        return mAuthRestClient;
    }

    /**
     * Queues the job and returns nothing, so any result has to come from the job itself; the
     * request methods below follow the same pattern.
     */
    public void checkUserExists(String phone) {
        mJobManager.addJobInBackground(new CheckUserExistsJob(phone));
    }

    public void registerNewUser(String phone) {
        mJobManager.addJobInBackground(new RegisterNewUserJob(phone));
    }

    public void confirmRegisterNewUser(String phone, String key) {
        mJobManager.addJobInBackground(new ConfirmRegisterNewUserJob(phone, key));
    }

    public void resendSms(String phone) {
        mJobManager.addJobInBackground(new ResendSmsJob(phone));
    }

    public void receiveProfile(Profile profile) {
        mJobManager.addJobInBackground(new ReceiveProfileJob(profile));
    }

    public void confirmCurrentUserOption(Option option, boolean add) {
        mJobManager.addJobInBackground(new ConfirmOptionJob(option, add));
    }

    public void deleteProfileOption(Profile profile, Option option) {
        mJobManager.addJobInBackground(new DeleteProfileOptionJob(profile, option));
    }

    /**
     * The status filters a choice list; receiveRelationOptionList passes an option type and an
     * extra true flag to the same job class instead.
     */
    public void receiveChoiceOptionList(int limit, int offset, String query, String status) {
        mJobManager.addJobInBackground(new ReceiveOptionListJob(limit, offset, query, status));
    }

    public void receiveRelationOptionList(int limit, int offset, String query, String optionType) {
        mJobManager.addJobInBackground(new ReceiveOptionListJob(limit, offset, query, optionType, true));
    }

    public void receiveRelationOptionList2(int limit, int offset, String query, String optionType) {
        mJobManager.addJobInBackground(new ReceiveOptionListJob2(limit, offset, query, optionType, true));
    }

    public void sendContactList(List<? extends Profile> contactList) {
        mJobManager.addJobInBackground(new SendContactListJob(contactList));
    }

    public void createEmptyContact(Profile contact) {
        mJobManager.addJobInBackground(new CreateEmptyContact(contact));
    }

    /**
     * Overload that always passes true for saveToDB.
     */
    public void sendProfileOptionList(Profile profile, List<Option> optionList, String optionType, Boolean sendEvent) {
        this.sendProfileOptionList(profile, optionList, optionType, sendEvent, true);
    }

    public void sendProfileOptionList(Profile profile, List<Option> optionList, String optionType, Boolean sendEvent, Boolean saveToDB) {
        mJobManager.addJobInBackground(new SendProfileOptionListJob(profile, optionList, optionType, sendEvent, saveToDB));
    }

    public void registerGcm() {
        mJobManager.addJobInBackground(new RegisterGcmJob());
    }

    public void getNews() {
        mJobManager.addJobInBackground(new GetNewsJob());
    }

    @Deprecated
    public long getCurrentUserId() {
        return VideApplication.getInstance().getPreferenceHelper().restoreUserId();
    }

    public boolean isShowAlert() {
        return mShowAlert;
    }

    public void setShowAlert(boolean showAlert) {
        mShowAlert = showAlert;
    }

    public void addOption(String optionName, String tag) {
        mJobManager.addJobInBackground(new AddOptionJob(optionName, tag));
    }

    public void getFeed(Integer limit, Integer offset) {
    }


    public void setAvatar(Bitmap avatar) {
        mJobManager.addJobInBackground(new SetAvatarJob(avatar));
    }


    public void getAvater(Bitmap avatar) {
        mJobManager.addJobInBackground(new SetAvatarJob(avatar));
    }

    public void sendFeedback(String from, String email, String reason) {
        mJobManager.addJobInBackground(new SendFeedbackJob(from, email, reason));
    }

    public void editContact(Contact contact) {
        mJobManager.addJobInBackground(new EditContactJob(contact));
    }

    /**
     * The callback goes to the job, which is how the profile reaches the caller, since this method
     * returns nothing.
     */
    public void getCurrentProfile(GetCurrentProfileJob.GetCurrentProfileCallBack GetCurrentProfileCallBack) {
        mJobManager.addJobInBackground(new GetCurrentProfileJob(GetCurrentProfileCallBack));
    }

    public void addCurrentFeed(String feedName, String feedState) {
        mJobManager.addJobInBackground(new AddCurentFeedJob(feedName, feedState));
    }

    public void agreement(AgreementFragment.AgreementCallback agreementCallback) {
        mJobManager.addJobInBackground(new GetAgreementJob(agreementCallback));
    }

    public void getNewsWithId(int news_id) {
        mJobManager.addJobInBackground(new GetNewsWithIdJob(news_id));
    }

    /**
     * Fully qualified because the network GetNewsJob is already imported under the same simple
     * name; this is the database job.
     */
    public void getFirstNews() {
        mJobManager.addJobInBackground(new com.cynovel.videapp.tool.job.db.GetNewsJob());
    }

    /**
     * Reuses the dialog when the Context matches, and shows news only if the dialog says it is not
     * already showing, so repeated calls do not show it again.
     */
    public void showNewsDialog(Context context, News news) {
        if (accessNewDialog) {
            // A dialog bound to another context is replaced
            if (mNewsDialog == null || mNewsDialog.getContext() != context) {
                // Hidden before the reference is overwritten, so the old dialog does not stay on
                // screen untracked.
                if (mNewsDialog != null) {
                    mNewsDialog.hide();
                }
                mNewsDialog = new NewsDialog(context);
            }
            if (!mNewsDialog.isShow()) {
              mNewsDialog.show(news);
            }
        }
    }

    /**
     * Returns false when no dialog has been created yet; otherwise returns the dialog's own
     * showing flag.
     */
    public Boolean isShowNewsDialog() {
        return mNewsDialog == null ? Boolean.valueOf(false) : mNewsDialog.isShow();
    }

    /**
     * Forwards the flag to the current dialog; does nothing when none exists yet.
     */
    public void setShowDialog(Boolean isShowDialog) {

        if (mNewsDialog!=null){
            mNewsDialog.setShow(isShowDialog);
        }
    }

    /**
     * Keeps the reference, so a later showNewsDialog with the same Context reuses this dialog.
     */
    public void hideNewsDialog() {

        if (mNewsDialog!=null){
            mNewsDialog.hide();
        }
    }
}
