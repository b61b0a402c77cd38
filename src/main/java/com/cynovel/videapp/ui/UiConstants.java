/*
 * String keys for Intent extras shared by screens, plus the FRAGMENT values that tell
 * DetailsActivity which fragment to build. The keys and values must match between the code that
 * sends an Intent and the code that reads it.
 */
package com.cynovel.videapp.ui;

/**
 * UI constants.
 */
public class UiConstants {

    /**
     * These are extra names. USER, OPTION and NEWS_OBJ carry Parceler-wrapped objects, while the
     * other extras carry ints, strings or booleans.
     */
    public static final String USER = "user_sent";
    public static final String OPTION = "option_sent";
    public static final String NEWS_OBJ = "news_obj";
    public static final String NEWS_ID = "news_id";
    public static final String NEWS_DETAILS = "news_details";
    public static final String NEWS_DETAILS_PUSH = "news_details_push";
    public static final String OPTION_TYPE = "option_type";
    /**
     * CURRENT_SET_OPTIONS, CONTACT_SELECTED_LIST, PROFILE_DETAILS_WITH_TOOLBAR, NEWS_DETAILS,
     * NEWS_DETAILS_PUSH and SET_OPTIONS are also used as FRAGMENT values in DetailsActivity's
     * switch.
     */
    public static final String CURRENT_SET_OPTIONS = "CURRENT_SET_OPTIONS";
    public static final String CONTACT_SELECTED_LIST = "CONTACT_SELECTED_LIST";
    public static final String PROFILE_DETAILS_WITH_TOOLBAR = "PROFILE_DETAILS_WITH_TOOLBAR";
    public static final String SET_OPTIONS = "set_options";
    public static final String START_FROM_PUSH = "push_start";

    /**
     * Extra name whose value picks the fragment. The constants below it are the accepted values,
     * and they must stay distinct because they are switch case labels.
     */
    public static final String FRAGMENT = "fragment_show";
    public static final String AGREEMENT = "AGREEMENT";
    public static final String CONTACT_DETAILS = "details_contact";
    public static final String ADD_CONTACT = "add_contact";
    public static final String FEEDBACK_DETAILS = "feedback_details";
    public static final String PROFILE_DETAILS = "details_profile";
    public static final String RELATED_SKILL_DETAILS = "details_skill";
    public static final String RELATED_DISCOUNT_DETAILS = "details_discount";

    public static final String PAGE_START = "page_start";


}
