package com.cynovel.videapp;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.cynovel.videapp.app.VideApplication;
import com.cynovel.videapp.tool.PreferenceHelper;
import com.cynovel.videapp.ui.UiConstants;
import com.cynovel.videapp.ui.activity.DetailsActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The news: the dialog on the main screen, its details screen and the news push. The server
 * replacement starts with two news items: "Welcome to Vide" and the newer "Suggest a skill".
 */
public class NewsTest extends AppTestCase {

    private static final String WELCOME = "Welcome to Vide";
    private static final String SUGGEST = "Suggest a skill";

    private static PreferenceHelper prefs() {
        return VideApplication.getInstance().getPreferenceHelper();
    }

    /**
     * Waits for a news dialog other than the one given to show, and returns it.
     */
    private Dialog awaitDialog(final Dialog before, String title) throws Exception {
        waitUntil("the news dialog", () -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(title, ((TextView) dialog.findViewById(R.id.title)).getText().toString());
        return dialog;
    }

    /**
     * "Read" marks the item; its time becomes the last news time.
     */
    private void read(Dialog dialog, long time) throws Exception {
        dialog.findViewById(R.id.close).performClick();
        idle();
        assertFalse(dialog.isShowing());
        waitUntil("the news read", () -> prefs().restoreLastNewsTime() == time);
    }

    @Test
    public void firstNewsShownThenReadAndTheNextShownNextTime() throws Exception {
        long me = signIn("+79001112233");
        follow(launch());
        Dialog first = awaitDialog(null, WELCOME);
        assertEquals("Find skills and discounts among your friends.",
                ((TextView) first.findViewById(R.id.text)).getText().toString());
        read(first, 1450000000L);
        waitUntil("the push registration", () -> !prefs().getRegistrationId().isEmpty());

        follow(launch());
        awaitDialog(first, SUGGEST);
        assertEquals(prefs().getRegistrationId(), sServer.pushId(me));
    }

    @Test
    public void detailsShowTheNewsText() throws Exception {
        signIn("+79001112233");
        follow(launch());
        awaitDialog(null, WELCOME).findViewById(R.id.news).performClick();
        idle();
        Activity details = next();
        assertEquals(WELCOME, ((TextView) details.findViewById(R.id.title)).getText().toString());
        assertTrue(((TextView) details.findViewById(R.id.text)).getText().toString().startsWith("Vide shows what"));

        // A push names the item by its id; one the app has not stored yet comes from the server.
        int id = sServer.addNews("Discount week", "Discounts", "Ten shops give discounts.", 1460000000L);
        Intent push = new Intent(mApp, DetailsActivity.class);
        push.putExtra(UiConstants.FRAGMENT, UiConstants.NEWS_DETAILS_PUSH);
        push.putExtra(UiConstants.NEWS_ID, id);
        final Activity pushed = start(push);
        waitUntil("the pushed news", () -> ((TextView) pushed.findViewById(R.id.text)).getText().toString()
                .equals("Ten shops give discounts."));
        assertEquals("Discount week", ((TextView) pushed.findViewById(R.id.title)).getText().toString());
    }

    /**
     * With both items read, one that the server got after the start comes with the push.
     */
    @Test
    public void pushWithNoDialogUpBringsTheNewItem() throws Exception {
        signIn("+79001112233");
        follow(launch());
        Dialog first = awaitDialog(null, WELCOME);
        read(first, 1450000000L);
        follow(launch());
        Dialog second = awaitDialog(first, SUGGEST);
        read(second, 1450600000L);

        sServer.addNews("Tool library", "Borrow tools", "Neighbours lend their tools.", 1470000000L);
        mApp.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(mApp.getPackageName()));
        awaitDialog(second, "Tool library");
    }
}
