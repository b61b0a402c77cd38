package com.cynovel.videapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import stubs.host.PhoneBook;

import static org.robolectric.Shadows.shadowOf;

public class SearchTest extends AppTestCase {

    @Test
    public void explore() throws Exception {
        ShadowLog.stream = System.out;
        long me = signIn("+79001112233");
        PhoneBook book = PhoneBook.install();
        book.add("Boris", "Petrov", "+79001110002");
        long boris = sServer.addUser("+79001110002", "d2", "Boris", "Petrov");
        sServer.addContact(me, "+79001110002", "Boris", "Petrov");
        sServer.giveOption(boris, sServer.addOption("Plumbing", "SKILL"), null);
        sServer.giveOption(boris, sServer.addOption("Painting", "SKILL"), null);
        sServer.giveOption(boris, sServer.addOption("Bakery 10%", "DISCOUNT"), null);
        Activity a = follow(launch());
        System.out.println("ACTIVITY " + a);
        shadowOf(a).clickMenuItem(R.id.action_search);
        idle();
        Thread.sleep(3000);
        idle();
        View cloud = a.findViewById(R.id.cloud_flow_layout);
        System.out.println("CLOUD " + cloud + " " + (cloud == null ? -1 : ((ViewGroup) cloud).getChildCount()));
        android.widget.EditText box = (android.widget.EditText) a.findViewById(R.id.main_search_edit);
        box.setText("Pl");
        Thread.sleep(2000); idle();
        dump(a.findViewById(R.id.search_container), "");
        box.setText("zzz");
        Thread.sleep(2000); idle();
        dump(a.findViewById(R.id.search_container), "");
        box.setText("");
        Thread.sleep(2000); idle();
        ViewGroup flow = (ViewGroup) a.findViewById(R.id.cloud_flow_layout);
        flow.getChildAt(1).performClick();
        idle();
        Activity d = next();
        Thread.sleep(2000); idle();
        dump(d.getWindow().getDecorView(), "");
    }

    static void dump(View v, String ind) {
        if (v == null) return;
        System.out.println("V " + ind + v.getClass().getSimpleName() + " " + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "") + " vis=" + v.getVisibility() + (v instanceof TextView ? " '" + ((TextView) v).getText() + "'" : ""));
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }
}
