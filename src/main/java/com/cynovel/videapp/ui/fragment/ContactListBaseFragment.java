package com.cynovel.videapp.ui.fragment;

import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.cynovel.videapp.R;
import com.cynovel.videapp.tool.DbManager;
import com.cynovel.videapp.tool.Events;
import com.cynovel.videapp.view.adapter.ContactSectionCursorAdapter;

import de.greenrobot.event.EventBus;

/**
 * Contact list in sections by initial, loaded from the local database. The view holds an
 * uninflated stub_toolbar that subclasses may inflate. The cursor arrives as a sticky
 * GetUsersCursorEvent; only the cursor that answers the current query is shown.
 */
public abstract class ContactListBaseFragment extends BaseFragment {

    private static final String LOG_TAG = ContactListBaseFragment.class.getSimpleName();

    /**
     * Tap gate of the subclasses' listeners. A tap that leaves the list clears it, and it is set
     * again each time the list is resumed.
     */
    protected boolean isClick = true;
    protected ListView mContactsListView;
    protected ContactSectionCursorAdapter mContactSectionCursorAdapter;
    private View mEmptyView;
    /**
     * Query of the contacts shown, "" for all of them.
     */
    private String mQuery = "";

    public abstract ContactSectionCursorAdapter.onContactClickListener setItemListener();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContactSectionCursorAdapter = new ContactSectionCursorAdapter(getActivity(), null, 0,
                R.layout.view_contact_section, R.id.section_title, setItemListener());
        DbManager.getInstance().getUserCursor(mQuery);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_contact_list, container, false);
        mContactsListView = (ListView) rootView.findViewById(R.id.contacts_list);
        mEmptyView = rootView.findViewById(R.id.empty_contacts);
        mContactsListView.setAdapter(mContactSectionCursorAdapter);
        // The empty text is shown only once a cursor has come, not while the first one loads.
        if (mContactSectionCursorAdapter.getCursor() != null)
            mContactsListView.setEmptyView(mEmptyView);
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Sticky, so a cursor posted while the list was stopped is shown when it starts again.
        EventBus.getDefault().registerSticky(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        isClick = true;
    }

    @Override
    public void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public void onDestroy() {
        // Closes the cursor shown.
        mContactSectionCursorAdapter.changeCursor(null);
        super.onDestroy();
    }

    /**
     * Loads the contacts that match the query; null or "" loads all of them.
     */
    protected void searchContacts(String query) {
        mQuery = query == null ? "" : query;
        DbManager.getInstance().getUserCursor(mQuery);
    }

    /**
     * A cursor without a query holds all contacts after they changed. It is shown when no search
     * is active; otherwise the search is run again. A cursor for another query is dropped.
     */
    public void onEventMainThread(Events.GetUsersCursorEvent event) {
        Cursor cursor = event.getResult();
        if (event.isSuccess() && cursor != null && !cursor.isClosed()) {
            String query = event.getQuery() == null ? "" : event.getQuery();
            if (query.equals(mQuery)) {
                // changeCursor closes the cursor shown before.
                mContactSectionCursorAdapter.changeCursor(cursor);
                if (mContactsListView != null)
                    mContactsListView.setEmptyView(mEmptyView);
            } else if (event.getQuery() == null) {
                searchContacts(mQuery);
            }
        }
        // The event is taken off the sticky store so that its cursor has one owner.
        EventBus.getDefault().removeStickyEvent(event);
    }
}
