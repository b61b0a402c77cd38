/*
 * Event types declared as static nested classes. Most extend Event<T> and pass it a payload and a
 * success flag; some also carry a count, a query, an option list or a feed type next to that
 * payload. Three classes extend ErrorEvent and hold no data, so only their type tells them apart.
 * SaveProfileEvent and OnContactClickEvent stand outside both hierarchies. Values are set in
 * constructors; only CheckUserExistsEvent, GetOptionsForChoiceEvent and OnContactClickEvent offer
 * setters.
 */
package com.cynovel.videapp.tool;

import android.database.Cursor;

import com.cynovel.videapp.model.Contact;
import com.cynovel.videapp.model.DownloadedObjectList;
import com.cynovel.videapp.model.FeedResponse;
import com.cynovel.videapp.model.News;
import com.cynovel.videapp.model.Option;
import com.cynovel.videapp.model.Profile;
import com.cynovel.videapp.model.User;

import java.util.List;

public class Events {

    public static class CheckUserExistsEvent extends Event<String> {
        /**
         * Stays 0 when the two-argument constructor is used, because it is a primitive int with no
         * initializer.
         */
        private int content;

        public CheckUserExistsEvent(final String response, final boolean isSuccess) {
            super(response, isSuccess);
        }

        public CheckUserExistsEvent(final String response, final boolean isSuccess, final int content) {
            super(response, isSuccess);
            this.content = content;
        }

        public int getContent() {
            return content;
        }

        public void setContent(final int content) {
            this.content = content;
        }
    }

    public static class ResendSmsEvent extends Event<String> {
        public ResendSmsEvent(final String response, final boolean isSuccess) {
            super(response, isSuccess);
        }
    }

    public static class GetUsersOptionListEvent extends Event<List<Option>> {
        public GetUsersOptionListEvent(final List<Option> optionList, final boolean isSuccess) {
            super(optionList, isSuccess);
        }
    }

    public static class GetNewOptionEvent extends Event<List<Option>> {
        public GetNewOptionEvent(final List<Option> optionList, final boolean isSuccess) {
            super(optionList, isSuccess);
        }
    }

    public static class GetProfile extends Event<Profile> {
        public GetProfile(final Profile profile, final boolean isSuccess) {
            super(profile, isSuccess);
        }
    }

    public static class ConfirmRegisterNewUserEvent extends Event<User> {
        public ConfirmRegisterNewUserEvent(final User user, final boolean isSuccess) {
            super(user, isSuccess);
        }
    }

    /**
     * Not an Event subclass: it carries only a success flag and no payload.
     */
    public static class SaveProfileEvent {

        private boolean mIsSuccess;

        public SaveProfileEvent(boolean success) {
            mIsSuccess = success;
        }

        public boolean isSuccess() {
            return mIsSuccess;
        }
    }

    /**
     * The cursor is the Event payload; the downloaded option list travels beside it and can be
     * replaced with setOptions.
     */
    public static class GetOptionsForChoiceEvent extends Event<Cursor> {
        private DownloadedObjectList<Option> mOptions;

        public GetOptionsForChoiceEvent(final DownloadedObjectList<Option> downloadedObjectList, Cursor optionCursor, final boolean isSuccess) {
            super(optionCursor, isSuccess);
            mOptions = downloadedObjectList;
        }

        public DownloadedObjectList<Option> getOptions() {
            return mOptions;
        }

        public void setOptions(DownloadedObjectList<Option> optionList) {
            mOptions = optionList;
        }
    }

    public static class GetRelatedSkillsEvent extends Event<Cursor> {
        /**
         * The count is supplied by the creator and stored apart from the cursor; nothing here
         * derives it from the cursor's rows.
         */
        private int mCount;

        public GetRelatedSkillsEvent(Cursor cursor, int count, boolean isSuccess) {
            super(cursor, isSuccess);
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    /**
     * Same fields and constructor as GetRelatedSkillsEvent, but a separate class, so code that
     * dispatches on the event's class treats them as different events.
     */
    public static class GetRelatedSkillsEvent2 extends Event<Cursor> {
        private int mCount;

        public GetRelatedSkillsEvent2(Cursor cursor, int count, boolean isSuccess) {
            super(cursor, isSuccess);
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    public static class GetRelatedDiscountsEvent extends Event<Cursor> {
        private int mCount;

        public GetRelatedDiscountsEvent(Cursor cursor, int count, boolean isSuccess) {
            super(cursor, isSuccess);
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    /**
     * Mirrors GetRelatedDiscountsEvent under a distinct type, in the same way.
     */
    public static class GetRelatedDiscountsEvent2 extends Event<Cursor> {
        private int mCount;

        public GetRelatedDiscountsEvent2(Cursor cursor, int count, boolean isSuccess) {
            super(cursor, isSuccess);
            mCount = count;
        }

        public int getCount() {
            return mCount;
        }
    }

    public static class GetRelatedSkillDetailsEvent extends Event<Cursor> {

        public GetRelatedSkillDetailsEvent(Cursor cursor, boolean isSuccess) {
            super(cursor, isSuccess);
        }
    }

    public static class GetRelatedDiscountDetailsEvent extends Event<Cursor> {

        public GetRelatedDiscountDetailsEvent(Cursor cursor, boolean isSuccess) {
            super(cursor, isSuccess);
        }
    }

    /**
     * The string payload is the registration id.
     */
    public static class GcmEvent extends Event<String> {

        public GcmEvent(String registrationId, boolean isSuccess) {
            super(registrationId, isSuccess);
        }
    }

    public static class GetUsersCursorEvent extends Event<Cursor> {
        /**
         * The query travels with the cursor, so a receiver can relate the result to the query that
         * produced it.
         */
        private String mQuery;

        public GetUsersCursorEvent(Cursor cursor, String query, boolean isSuccess) {
            super(cursor, isSuccess);
            mQuery = query;
        }

        public String getQuery() {
            return mQuery;
        }
    }

    public static class GetUserEvent extends Event<User> {

        public GetUserEvent(final User user, final boolean isSuccess) {
            super(user, isSuccess);
        }
    }

    public static class GetNewsEvent extends Event<News> {
        public GetNewsEvent(News news, boolean isSuccess) {
            super(news, isSuccess);
        }
    }

    /**
     * Same News payload as GetNewsEvent; only the class differs.
     */
    public static class NewsLoadEvent extends Event<News> {
        public NewsLoadEvent(News news, boolean isSuccess) {
            super(news, isSuccess);
        }
    }

    public static class GetContactEvent extends Event<Contact> {

        public GetContactEvent(final Contact contact, final boolean isSuccess) {
            super(contact, isSuccess);
        }
    }

    /**
     * Here the string payload is the search query; SearchSkillsEvent and SearchDiscountsEvent
     * below have the same shape.
     */
    public static class SearchContactsEvent extends Event<String> {

        public SearchContactsEvent(final String query, final boolean isSuccess) {
            super(query, isSuccess);
        }
    }

    public static class SearchSkillsEvent extends Event<String> {

        public SearchSkillsEvent(final String query, final boolean isSuccess) {
            super(query, isSuccess);
        }
    }

    public static class SearchDiscountsEvent extends Event<String> {

        public SearchDiscountsEvent(final String query, final boolean isSuccess) {
            super(query, isSuccess);
        }
    }

    public static class GetCurrentUserSkillsTextEvent extends Event<String> {

        public GetCurrentUserSkillsTextEvent(final String query, final boolean isSuccess) {
            super(query, isSuccess);
        }
    }

    public static class GetCurrentUserDiscountsTextEvent extends Event<String> {

        public GetCurrentUserDiscountsTextEvent(final String query, final boolean isSuccess) {
            super(query, isSuccess);
        }
    }

    public static class AddOption extends Event<Option> {
        public AddOption(final Option option, final boolean isSuccess) {
            super(option, isSuccess);
        }
    }

    /**
     * No fields: the class alone signals the condition, and the two classes below are built the
     * same way.
     */
    public static class InternalServerErrorEvent extends ErrorEvent {
    }

    public static class UnauthorizedUserEvent extends ErrorEvent {
    }

    public static class TooMuchAttemptsEvent extends ErrorEvent {
    }

    /**
     * The payload is a boxed Integer count.
     */
    public static class TagFoundCount extends Event<Integer> {


        public TagFoundCount(Integer count, boolean isSuccess) {
            super(count, isSuccess);
        }
    }

    public static class MainMenuItem extends Event<Boolean> {
        /**
         * Stored in their own fields so the getters return the Booleans exactly as passed.
         */
        private Boolean isSearch, isAdd;

        public MainMenuItem(Boolean isSearch, Boolean isAdd) {
            // isSearch becomes the Event payload and isAdd fills the second constructor argument;
            // both are also kept below for the typed getters.
            super(isSearch, isAdd);
            this.isSearch = isSearch;
            this.isAdd = isAdd;
        }

        public Boolean getIsAdd() {
            return isAdd;
        }

        public Boolean getIsSearch() {
            return isSearch;
        }

    }


    public static class AddContact extends Event<Contact> {
        public AddContact(final Contact contact, final boolean isSuccess) {
            super(contact, isSuccess);
        }
    }

    public static class EditContact extends Event<Contact> {

        public EditContact(Contact contact, boolean isSuccess) {
            super(contact, isSuccess);
        }
    }

    /**
     * A plain holder for the clicked Profile, outside the Event hierarchy; setProfile can replace
     * it.
     */
    public static class OnContactClickEvent {
        private Profile mProfile;

        public OnContactClickEvent(final Profile profile) {
            mProfile = profile;
        }

        public Profile getProfile() {
            return mProfile;
        }

        public void setProfile(Profile profile) {
            mProfile = profile;
        }
    }

    /**
     * The success flag is always true; only the Boolean payload varies.
     */
    public static class GetCountNewOption extends Event<Boolean> {
        public GetCountNewOption(final Boolean countNewOption) {
            super(countNewOption, true);
        }
    }

    /**
     * ******FEED****
     */
    public static class GetFeedResponse extends Event<FeedResponse> {
        /**
         * Package-private, so code in this package can read it directly as well as through
         * isFullRefresh.
         */
        Boolean mFullRefresh;
        String type;

        /**
         * fullRefresh and type ride alongside the FeedResponse payload; fullRefresh is a Boolean,
         * so it may be null, and isFullRefresh returns it unchanged.
         */
        public GetFeedResponse(FeedResponse result, boolean isSuccess, Boolean fullRefresh, String type) {
            super(result, isSuccess);
            mFullRefresh = fullRefresh;
            this.type = type;
        }

        public Boolean isFullRefresh() {
            return mFullRefresh;
        }

        public String getType() {
            return type;
        }
    }

    public static class GetFeedFromDB extends Event<Cursor> {
        public GetFeedFromDB(Cursor cursor, boolean isSuccess) {
            super(cursor, isSuccess);
        }
    }

    // * SEARCH FEED* //
    public static class SearchFeedEvent extends Event<String> {
        public SearchFeedEvent(final String status, final boolean isSuccess) {
            super(status, isSuccess);
        }
    }

    /**
     * The payload is a User rather than a feed object.
     */
    public static class AddCurrentFeed extends Event<User> {
        public AddCurrentFeed(final User response, final boolean isSuccess) {
            super(response, isSuccess);
        }
    }

}
