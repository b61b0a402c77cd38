package com.cynovel.videapp.view;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;

import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.Utils;

/**
 * Click listener of the contact screen's messenger and invite buttons. The type names the action:
 * VIBER and WHATSAPP open a chat with the phone in that app, VIBER_INVITE and WHATSAPP_INVITE share
 * the invite text through that app, sms sends the invite text to the phone by SMS and email opens a
 * mail app with it. Without a context the clicked view's context is used.
 */
public class OnClickSocialListener implements View.OnClickListener {

    private static final String LOG_TAG = OnClickSocialListener.class.getSimpleName();

    public static final String VIBER_PACKAGE = "com.viber.voip";
    public static final String WHATSAPP_PACKAGE = "com.whatsapp";

    private Context mContext;
    private String mType;
    private String mPhone;

    public OnClickSocialListener(Context context, String type, String phone) {
        mContext = context;
        mType = type;
        mPhone = phone;
    }

    public OnClickSocialListener(String type) {
        mType = type;
    }

    @Override
    public void onClick(View v) {
        Context context = mContext != null ? mContext : v.getContext();
        String inviteText = context.getString(R.string.tell_friends_text) + " "
                + context.getString(R.string.link_vide);
        Intent intent;
        switch (mType) {
            case "VIBER":
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse("tel:" + Uri.encode(mPhone)));
                intent.setPackage(VIBER_PACKAGE);
                break;
            case "WHATSAPP":
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mPhone));
                intent.setPackage(WHATSAPP_PACKAGE);
                break;
            case "VIBER_INVITE":
                intent = getShareIntent(inviteText, VIBER_PACKAGE);
                break;
            case "WHATSAPP_INVITE":
                intent = getShareIntent(inviteText, WHATSAPP_PACKAGE);
                break;
            case "sms":
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + mPhone));
                intent.putExtra("sms_body", inviteText);
                break;
            case "email":
                intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
                intent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.invite_to_Vide));
                intent.putExtra(Intent.EXTRA_TEXT, inviteText);
                break;
            default:
                Log.w(LOG_TAG, "Unknown type: " + mType);
                return;
        }
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Utils.showToast(context.getString(R.string.unknownError));
        }
    }

    private Intent getShareIntent(String text, String packageName) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        intent.setPackage(packageName);
        return intent;
    }
}
