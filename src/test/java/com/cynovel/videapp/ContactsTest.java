package com.cynovel.videapp;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;

import stubs.host.PhoneBook;

public class ContactsTest extends AppTestCase {

    static void dump(View v, String ind) {
        String s = ind + v.getClass().getSimpleName() + " id=" + (v.getId() > 0 ? v.getResources().getResourceEntryName(v.getId()) : "-") + " shown=" + v.isShown();
        if (v instanceof TextView) s += " text=" + ((TextView) v).getText();
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), ind + "  ");
    }

    @Test
    public void probe() throws Exception {
        PhoneBook book = PhoneBook.install();
        long me = signIn("+79001112233");
        long bob = sServer.addUser("+79002223344", "d2", "Boris", "Petrov");
        long sk = sServer.addOption("Guitar", "SKILL");
        sServer.giveOption(bob, sk, null);
        book.add("Boris", "Petrov", "+79002223344");
        book.add("Vera", "Orlova", "+79003334455");
        Activity a = follow(launch());
        System.out.println("ACT " + a);
        Thread.sleep(3000);
        idle();
        dump(a.getWindow().getDecorView(), "");
        System.out.println("contacts on server " + sServer.contacts(me));
    }
}
