/*
 * Shows the signed-in user's own profile on top of a shared detail screen. It hides the contact
 * buttons and adds four things: a section where the user accepts or rejects suggested new skills,
 * an invite-sharing button, avatar replacement and taps that jump to related tags. On every resume
 * the current profile is fetched, and refreshProfile runs twice: once from onPre with hideProgress
 * false and once from onPost with true. Avatar changes go from camera or gallery to a 400x400 crop
 * and then to an upload, with the request codes steering each step through onActivityResult. A tag
 * tap sets mThisReques and asks for related options of the opposite type, and the EventBus
 * handlers consume the matching sticky event to open DetailsActivity or show a toast.
 */
package com.cynovel.videapp.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.camera.CropImageIntentBuilder;
import com.cynovel.videapp.R;
import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.User;
import com.cynovel.videapp.tool.AvatarGenerator;
import com.cynovel.videapp.tool.ConnectionManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.tool.Utils;
import com.cynovel.videapp.tool.job.network.GetCurrentProfileJob;
import com.cynovel.videapp.ui.activity.DetailsActivity;
import com.cynovel.videapp.view.CloudTag;
import com.cynovel.videapp.view.adapter.CloudTagDiscountArrayAdapter;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.parceler.Parcels;

public class CurrentUserDetailFragment extends DetailBaseFragment {
    private static final String LOG_TAG = CurrentUserDetailFragment.class.getSimpleName();

    /**
     * Adapter for the suggested-skill cloud. Its confirm and decline actions report the user's
     * choice to the server and lower the stored new-option count.
     */
    protected CloudTagDiscountArrayAdapter mNewSkillAdapter;
    private CloudTag mNewSkillCloud;
    private LinearLayout mNewSkillsContainer;
    /**
     * Starts empty. refreshProfile replaces it with the "NEW_SKILL" entry of the split options,
     * which can be null.
     */
    private List<Option> mNewSkills = new ArrayList<>();

    private View mInvite;

    /**
     * Request codes shared by startActivityForResult and requestPermissions. onActivityResult
     * dispatches on them, so they must stay distinct. WRITE_EXTERNAL_STORAGE is used only as a
     * permission request code.
     */
    protected static final int OPEN_CAMERA= 0;
    protected static final int OPEN_GALLERY = 1;
    protected static final int PICK_CROUP = 2;
    protected static final int SEND_INVITE = 3;
    protected static final int WRITE_EXTERNAL_STORAGE = 4;
    /**
     * MediaStore entry created just before the camera starts. The camera writes the photo into it,
     * and the OPEN_CAMERA result hands it to the crop step.
     */
    Uri mCapturedImageURI;


    /**
     * Wraps the user with Parceler under "user" and marks the screen as not a new-contact flow.
     * SET_TOOLBAR is left unset here, unlike the three-argument overload.
     */
    public static CurrentUserDetailFragment newInstance(User user, boolean isPushStart) {
        Bundle args = new Bundle();
        args.putParcelable("user", Parcels.wrap(user));
        args.putBoolean("new_contact_action", false);
        args.putBoolean("push_start", isPushStart);
        CurrentUserDetailFragment fragment = new CurrentUserDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    public static CurrentUserDetailFragment newInstance(User user, boolean isPushStart, boolean isSetToolbar) {
        Bundle args = new Bundle();
        args.putParcelable("user", Parcels.wrap(user));
        args.putBoolean("new_contact_action", false);
        args.putBoolean("push_start", isPushStart);
        args.putBoolean("SET_TOOLBAR", isSetToolbar);
        CurrentUserDetailFragment fragment = new CurrentUserDetailFragment();
        fragment.setArguments(args);

        return fragment;
    }

    /**
     * Reads the stored id of the signed-in user and loads that User from the local database, then
     * builds the fragment as not started from a push.
     */
    public static CurrentUserDetailFragment newInstance() {
        long currentId = VideApplication.getInstance().getPreferenceHelper()
                .restoreUserId();

        return newInstance(VideApplication.getInstance().getDatabaseManager()
                .getDatabaseConnection()
                .getDbHandler()
                .getUser(currentId), false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Posts a sticky count request so subscribers recount pending new options when the profile
        // opens.
        EventBus.getDefault().postSticky(new Events.GetCountNewOption(true));
        VideApplication.getInstance().screenTracker("my-profile");
    }

    /**
     * After the base class refreshes its views, shows the new-skills section only when the
     * "NEW_SKILL" list has entries. For example, a list of 3 makes the container visible and
     * redraws the cloud. A null or empty list hides it, stores 0 as the new-option count and
     * reposts the count event so listeners see zero.
     */
    @Override
    protected void refreshProfile(HashMap<String, List<Option>> splitOptions, Boolean hideProgress) {
        super.refreshProfile(splitOptions, hideProgress);
        mNewSkills = splitOptions.get("NEW_SKILL");
        if (mNewSkills != null && mNewSkills.size() > 0) {
            mNewSkillsContainer.setVisibility(View.VISIBLE);
            mNewSkillAdapter.setOptions(mNewSkills);
            mNewSkillCloud.draw();
            mNewSkillCloud.hideProgress();
            fillNewSkillsLayout(getLinearLayoutParams());
        } else {
            mNewSkillsContainer.setVisibility(View.GONE);
            VideApplication.getInstance().getPreferenceHelper().storeNewOption(0);
            EventBus.getDefault().postSticky(new Events.GetCountNewOption(true));
        }
    }

    /**
     * Only the split options reach refreshProfile; the profile argument of both callbacks is not
     * used. The false and true flags let the base class keep its progress showing until the onPost
     * call.
     */
    private void getCurrentProfile() {
        ConnectionManager.getInstance().getCurrentProfile(new GetCurrentProfileJob.GetCurrentProfileCallBack() {
            @Override
            public void onPre(User profile, HashMap<String, List<Option>> splitOptions) {
                refreshProfile(splitOptions, false);
            }

            @Override
            public void onPost(User profile, HashMap<String, List<Option>> splitOptions) {
                refreshProfile(splitOptions, true);
            }
        });
    }

    @Override
    public void onResume() {
        // Refetches each time the fragment returns to the front, for example after the crop screen
        // or DetailsActivity closes.
        super.onResume();

        getCurrentProfile();
    }

    /**
     * Listener for the skill and discount clouds built by the base class. Decline removes the
     * option from mProfile through ConnectionManager, and click looks up options of the opposite
     * type.
     */
    @Override
    protected CloudTagDiscountArrayAdapter.OptionClickListener setItemListener() {
        return new CloudTagDiscountArrayAdapter.OptionClickListener() {
            @Override
            public void confirm(Option option) {
                //Нет кнопки необходимо реализовать для множественного выбора в диалоге
            }

            @Override
            public void decline(Option option) {
                ConnectionManager.getInstance().deleteProfileOption(mProfile, option);
            }

            @Override
            public void click(Option option) {
                // Opens the card of the related option of the other type
                String type = "DISCOUNT";
                if(option.getType().equals("DISCOUNT")){
                    type = "SKILL";
                }
                // The progress dialog stays open until an event handler or showCardTag hides it.
                // mThisReques marks the next related-option event as answering this tap, and
                // tagNameCard supplies the name for the empty-result toast.
                mProgressDialog.show();
                mThisReques = true;
                tagNameCard = option.getTitle();
                ConnectionManager.getInstance().receiveRelationOptionList2(1,0,option.getTitle(),type);
            }
        };
    }


    /**
     * Locale of the current configuration, used to choose the invite image.
     */
    public Locale getCurrentLocale(){
        return getResources().getConfiguration().locale;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);

        // The toolbar stub is inflated only when mIsSetToolbar is set. When the screen was opened
        // as a new contact or from a push, navigation goes to startMainActivity instead of the
        // normal back press.
        if (mIsSetToolbar) {
            ViewStub toolBarStab = (ViewStub) rootView
                    .findViewById(R.id.stub_toolbar_details_contact);
            mToolbar = (Toolbar) toolBarStab.inflate().findViewById(R.id.toolbar_contact_details);

            ((ActionBarActivity) getActivity()).setSupportActionBar(mToolbar);

            mToolbar.setNavigationIcon(R.drawable.ic_ab_up_compat);
            mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!mIsNewContact && !mIsPushStart) {
                        getActivity().onBackPressed();
                    } else {
                        startMainActivity();
                    }
                }
            });
        }

        mInvite = rootView.findViewById(R.id.invite_global);
        mInvite.setVisibility(View.VISIBLE);
        mInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The progress stays up until a SEND_INVITE result arrives in onActivityResult or
                // the chooser fails to launch.
                showGlobalProgress();

                String invite_image = "vide_priglos_mini.jpg";
                // Only the ISO3 code "eng" selects the English image. Every other language gets
                // the default file.
                if(getCurrentLocale().getISO3Language().equals("eng")){
                    invite_image = "vide_priglos_mini_eng.jpg";
                }

                // The asset is copied to the app's external files dir so Uri.fromFile can point
                // the receiving app at a real file. The copy happens once and later taps reuse it.
                // A failed copy is removed and ends in a RuntimeException.
                File f = new File(getActivity().getExternalFilesDir(null), invite_image);
                if (!f.exists()) try {

                    Utils.copyAsset(getActivity(), invite_image, f);

                } catch (Exception e) {
                    // A partial copy is removed, so the next tap copies the asset again.
                    f.delete();
                    throw new RuntimeException(e);
                }



                // Puts the same invite text in both "sms_body", which SMS apps read, and
                // EXTRA_TEXT, and attaches the copied image as EXTRA_STREAM.
                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("image/*");
                i.putExtra("sms_body", getActivity().getResources().getString(R.string.tell_friends_text) +" "+ getActivity().getResources().getString(R.string.link_vide));
                i.putExtra(Intent.EXTRA_TEXT, getActivity().getResources().getString(R.string.tell_friends_text) + " "+ getActivity().getResources().getString(R.string.link_vide));
                i.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(f));
                // If the chooser cannot be started, the progress is hidden and a generic error
                // toast replaces the share.
                try {
                    startActivityForResult(Intent.createChooser(i, getString(R.string.invite_to_Vide)), SEND_INVITE);
                } catch (Exception e){
                    hideGlobalProgress();
                    Utils.showToast(getActivity().getResources().getString(R.string.unknownError));
                }
            }
        });

        // Call, message, Viber and WhatsApp actions make no sense on one's own profile, so they
        // are hidden along with the add-skills sub-button.
        mSubBtnAddSkills.setVisibility(View.GONE);
        mCallView.setVisibility(View.GONE);
        mMessageView.setVisibility(View.GONE);
        mViberView.setVisibility(View.GONE);
        mWhatsappView.setVisibility(View.GONE);

        // The new-skills stub is inflated here before refreshProfile can touch its views. The
        // adapter gets the profile only when mProfile is a User, and null otherwise.
        ViewStub newSkillStub = (ViewStub) rootView.findViewById(R.id.stub_new_skills);
        View newSkillView = newSkillStub.inflate();
        mNewSkillsContainer = (LinearLayout) newSkillView.findViewById(R.id.container_new_skills_layout);
        mNewSkillCloud = (CloudTag) newSkillView.findViewById(R.id.cloud_new_skills);
        User user = null;
        if (mProfile instanceof User) {
            user = (User) mProfile;
        }
        mNewSkillAdapter = new CloudTagDiscountArrayAdapter(getActivity(), R.layout.view_select_option_item, user, true);
        // Confirm and decline send the choice, lower the stored new-option count by 1 and repost
        // the count event to refresh any badge. Click does nothing in this cloud.
        mNewSkillAdapter.setOnTagButtonAction(new CloudTagDiscountArrayAdapter.OptionClickListener() {
            @Override
            public void confirm(Option option) {
                ConnectionManager.getInstance().confirmCurrentUserOption(option, true);
                VideApplication.getInstance().getPreferenceHelper().minusNewOption(1);
                EventBus.getDefault().postSticky(new Events.GetCountNewOption(true));
            }

            @Override
            public void decline(Option option) {
                ConnectionManager.getInstance().confirmCurrentUserOption(option, false);
                VideApplication.getInstance().getPreferenceHelper().minusNewOption(1);
                EventBus.getDefault().postSticky(new Events.GetCountNewOption(true));
            }

            @Override
            public void click(Option option) {

            }
        });
        mNewSkillCloud.setAdapter(mNewSkillAdapter);
        // fillNewSkillsLayout has an empty body, so this call changes nothing.
        fillNewSkillsLayout(getLinearLayoutParams());

        mFullNameView.setText(getResources().getString(R.string.label_my_profile));
        mLastNameView.setVisibility(View.GONE);
        // Dialog item 0 is the camera and any other item is the gallery. The camera needs
        // WRITE_EXTERNAL_STORAGE. If it is missing, the permission is requested and the camera
        // starts from onRequestPermissionsResult instead.
        mAvatar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                new MaterialDialog.Builder(getActivity())
                        .contentColor(Color.BLACK)
                        .items(R.array.dlg_avatar)
                        .itemsCallback(new MaterialDialog.ListCallback() {
                            @Override
                            public void onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                if (which==0){
                                    try {
                                        int permissionCheck = ContextCompat.checkSelfPermission(getActivity(),
                                                Manifest.permission.WRITE_EXTERNAL_STORAGE);
                                        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
                                            requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                    WRITE_EXTERNAL_STORAGE);
                                        }else{
                                            startCamActivity();
                                        }
                                    }catch (ActivityNotFoundException anfe){
                                        // Toast telling the user the device cannot take photos.
                                        Utils.showToast("Ваше устройство не поддерживает съемку");
                                    }
                                }else{
                                    try {
                                        // When no gallery app is found the exception is caught and
                                        // nothing is shown.
                                        startActivityForResult(getPickImageIntent(getActivity()),OPEN_GALLERY);
                                    }catch (ActivityNotFoundException anfe){
                                    }
                                }
                            }
                        })
                        .show();
            }
        });

        mTalkAboutSkills.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VideApplication.getInstance().showDialogAddSkills(getActivity());
            }
        });

        return rootView;
    }

    /**
     * Inserts a MediaStore row titled temp.jpg and passes its uri as EXTRA_OUTPUT, so the camera
     * saves the full image there. Each call inserts a new row.
     */
    private void startCamActivity() {
        String fileName = "temp.jpg";
        ContentValues values = new ContentValues();
        values.put(MediaStore.Images.Media.TITLE, fileName);
        mCapturedImageURI = getActivity().getContentResolver()
                .insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mCapturedImageURI);
        startActivityForResult(intent, OPEN_CAMERA);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // The camera starts only after a grant for request code 4. A denial or an empty result
        // does nothing.
        if (requestCode == WRITE_EXTERNAL_STORAGE) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamActivity();
            }
        }
    }

    /**
     * Builds a chooser over ACTION_GET_CONTENT for any image type.
     */
    public Intent getPickImageIntent(Context context) {
        Intent chooserIntent = null;
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        chooserIntent = Intent.createChooser(intent,
                "Select picture");


        return chooserIntent;
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Uri outputUri;
        // The crop target is computed on every result because the crop request writes into it and
        // the PICK_CROUP result reads the same file back.
        File croppedImageFile = new File(AvatarGenerator.getUriAvaFromCam(getActivity()).getPath());
        outputUri = Uri.fromFile(croppedImageFile);
        CropImageIntentBuilder cropImage = new CropImageIntentBuilder(400, 400, outputUri);


        if(requestCode==OPEN_CAMERA && resultCode==Activity.RESULT_OK)
        {
            cropImage.setOutlineColor(0xFF03A9F4);
            cropImage.setSourceImage(mCapturedImageURI);
            startActivityForResult(cropImage.getIntent(getActivity()), PICK_CROUP);

        }else if (requestCode==OPEN_GALLERY) {
            if (data == null) return;
            if (data.getData() == null) return;

            cropImage.setOutlineColor(0xFF03A9F4);
            cropImage.setSourceImage(data.getData());


            startActivityForResult(cropImage.getIntent(getActivity()), PICK_CROUP);
        } else if(requestCode == PICK_CROUP && resultCode==Activity.RESULT_OK){
            // decodeFile gives null when the cropped file is missing or cannot be decoded, and
            // nothing is uploaded then. Otherwise the bitmap is uploaded and the avatar view
            // reloads from the cache.
            Bitmap bitmap = BitmapFactory.decodeFile(croppedImageFile.getAbsolutePath());
            if(bitmap==null) return;
            ConnectionManager.getInstance().setAvatar(bitmap);
            AvatarGenerator.setPictureFromCache(getActivity(),mAvatar, new CallbackSendAva());
        } else if (requestCode == SEND_INVITE) {
            hideGlobalProgress();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected String getLabelDiscount() {
        return getResources().getString(R.string.label_discounts);
    }

    @Override
    protected String getLabelSkill() {
        return getResources().getString(R.string.label_skills);
    }

    @Override
    protected void initTopButtons(View rootView) {

    }

    @Override
    protected String getToolBarTitle() {
        return getResources().getString(R.string.label_my_profile);
    }



    @Override
    protected String setDescrAddSkillText() {
        return getString(R.string.add_skill_descr_current);
    }

    private void fillNewSkillsLayout(LinearLayout.LayoutParams layoutParams) {
    }

    /**
     * Reloads the profile after a successful save. The sticky event is removed in every case so it
     * is not delivered again when the fragment registers later.
     */
    public void onEventMainThread(Events.SaveProfileEvent event) {
        if (event != null && event.isSuccess()) {
            getCurrentProfile();
        }
        EventBus.getDefault().removeStickyEvent(event);
    }
    /**
     * Set by a tag tap and cleared by the handlers and by showCardTag. Related-option events that
     * arrive while it is false are ignored.
     */
    private Boolean mThisReques = false;
    String tagNameCard;

    /**
     * Acts only for a request made by this fragment. With a positive count, the first cursor row
     * becomes an Option and its card opens. With a count of 0, the progress is hidden and a toast
     * names the tapped tag. The flag is cleared on every successful event.
     */
    public void onEventMainThread(Events.GetRelatedSkillsEvent2 event) {
        if (event != null && event.isSuccess()) {
            if(mThisReques) {
                if(event.getCount()>0){
                    Cursor cursor = event.getResult();
                    if (cursor.moveToFirst()) {
                        Option opt = new Option(event.getResult());

                        showCardTag(opt);
                    }
                }else{
                    mProgressDialog.hide();
                    Utils.showToast(String.format(getString(R.string.empty_skill),tagNameCard));
                }

            }
            mThisReques = false;

        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Same flow as the skills handler, but the count is read from the result cursor, and
     * moveToFirst is checked in the same condition.
     */
    public void onEventMainThread(Events.GetRelatedDiscountsEvent2 event) {
        if (event != null && event.isSuccess()) {

            if(mThisReques) {
                if(event.getResult().getCount()>0 && event.getResult().moveToFirst()){
                    Option opt = new Option(event.getResult());
                    showCardTag(opt);
                }else{
                    mProgressDialog.hide();
                    Utils.showToast(String.format(getString(R.string.empty_discount),tagNameCard));
                }

            }
            mThisReques = false;
        }
        EventBus.getDefault().removeStickyEvent(event);
    }

    /**
     * Picks the detail fragment from the option type. Types other than SKILL and DISCOUNT get no
     * "fragment_show" extra. The option is passed as a Parceler-wrapped extra, and the tap's
     * progress dialog is hidden once the activity is started.
     */
    private void showCardTag(Option option){
        mThisReques = false;
        Intent intent = new Intent(getActivity(), DetailsActivity.class);
        switch (option.getType()) {
            case "SKILL":
                intent.putExtra("fragment_show", "details_skill");
                break;
            case "DISCOUNT":
                intent.putExtra("fragment_show", "details_discount");
                break;
        }
        intent.putExtra("option_sent", Parcels.wrap(option));
        getActivity().startActivity(intent);
        mProgressDialog.hide();
    }


}
