/*
 * Lists the device's contacts that have email addresses, lets the user tick some, and sends them
 * an invitation through a REST call. onCreateView wires the buttons, the select-all header, row
 * taps and a scroll-driven header animation, then starts GetEmail, which reads the contacts
 * provider off the UI thread, drops repeated addresses and the user's own, sorts by name and binds
 * a ContactAdapter. Selection lives on the EMAILContacts objects in emailContacts, which the
 * adapter, select-all and the invite button all share. The search box filters that same list by
 * name, and mCalledFrom picks between the onboarding and the dashboard paths after inviting or
 * skipping.
 */
package com.bralevia.slam.book;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.SearchView;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevia.common.CommonClass;
import com.bralevia.common.ErrorCode;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.MessageDialog;
import com.bralevia.common.RestApi;
import com.bralevia.common.Utility;
import com.bralevia.common.listview.CustomListView;
import com.bralevia.common.listview.CustomScrollViewCallbacks;
import com.bralevia.common.listview.ScrollState;
import com.bralevia.common.objects.EMAILContacts;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONObject;

/**
 * Expects to be hosted by DashBoardActivity: context is cast to it for the action bar, the header
 * view and the searchable info.
 */
public class EmailInviteFragment extends Fragment {

    /**
     * The one list behind every row. Each element carries its own selected flag, so checkbox
     * changes, select-all and the invite button read and write the same objects. GetEmail fills it
     * and then sorts it by name.
     */
    ArrayList<EMAILContacts> emailContacts = new ArrayList<EMAILContacts>();
    /**
     * Rebuilt from the contact names on each search query in loadHistory.
     */
    List<String> items;
    CustomListView lvContactList;
    Context context;
    ArrayList<String> contact;
    private static final String TAG = "EMAILInviteActivity";
    private CheckBox mCheckAll;
    private LoginSlambook mLogin;
    private RelativeLayout mMainLayout;
    private LinearLayout mHeaderView;
    /**
     * Height the header grows back to. It is the header's measured height if it is already laid
     * out, otherwise the toolbar height from LoginSlambook.
     */
    private int height;
    private RelativeLayout mHeaderLayout;
    private Button mInviteButton, mLaterButton;
    /**
     * Stays empty unless a "from" argument is supplied. Any non-empty value selects the onboarding
     * paths in nextScreen and SendEmail.onPostExecute.
     */
    private String mCalledFrom = "";
    /**
     * Addresses already added during one load, used to show each address once. For example, the
     * same address on two contacts appears only under the first contact read.
     */
    private ArrayList<String> mEmailholder = new ArrayList<String>();

    private CommonClass CC;
    private static final boolean DEBUG = true;


    /**
     * Each cast to DashBoardActivity sits in a try block, so a failure there is printed and view
     * setup carries on. The contact load starts at the end, once the list view exists to receive
     * the adapter.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_email_invite, null);
        context = getActivity();
        contact = new ArrayList<String>();
        CC = new CommonClass(context);
        setHasOptionsMenu(true);
        try {
            ((DashBoardActivity) context).getSupportActionBar().setTitle("Invite by Email");

        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            // With no arguments bundle the exception is caught and mCalledFrom keeps its empty
            // value, which selects the dashboard paths.
            mCalledFrom = getArguments().getString("from");
        } catch (Exception e) {
            e.printStackTrace();
        }

        mLogin = new LoginSlambook(context);
        // Refreshed before it is read below as the fallback height.
        mLogin.refreshToolbarHeight();
        try {
            mHeaderView = (LinearLayout) ((DashBoardActivity) context).findViewById(R.id.header);
            // A header of height 0, for example one collapsed by an earlier upward scroll, has no
            // usable measured height. It takes the toolbar height and is animated open over 500
            // ms.
            if (mHeaderView.getHeight() != 0)
                height = mHeaderView.getHeight();
            else
                height = mLogin.getToolbarHeight();

            if (mHeaderView.getHeight() == 0) {
                Utility.animateHeight(mHeaderView, 0, height, 500);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        mMainLayout = (RelativeLayout) v.findViewById(R.id.mainLayout);
        mLaterButton = (Button) v.findViewById(R.id.btnLater);
        // Skips inviting and moves on to InviteFragment.
        mLaterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextScreen();
            }
        });
        mInviteButton = (Button) v.findViewById(R.id.btnInviteFriends);
        mInviteButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Gathers the ticked addresses in list order, which is name order once loading has
                // finished. GetEmail never stores a null address, so none reaches this list.
                final ArrayList<String> selectedEmails = new ArrayList<String>();

                for (int i = 0; i < emailContacts.size(); i++) {
                    if (emailContacts.get(i).isSelected()) {
                        selectedEmails.add("" + emailContacts.get(i).getEmail());
                        if (DEBUG)
                            Log.d(TAG, "size of list : " + selectedEmails.size());
                    }
                }

                // The connection check comes first: offline, only the dialog appears, even if
                // nothing is ticked.
                if (CC.isOnline()) {
                    // checkValidation already shows an alert for an empty selection, so the size
                    // test below only guards the join.
                    if (checkValidation(selectedEmails)) {
                        if (selectedEmails.size() > 0) {
                            // Joins with commas and no trailing comma. For example, "a@x" and
                            // "b@y" become "a@x,b@y".
                            String emailToSend = "";
                            for (int ab = 0; ab < selectedEmails.size(); ab++) {
                                if (emailToSend.equals("")) {
                                    emailToSend = selectedEmails.get(ab);
                                } else {
                                    emailToSend = emailToSend + "," + selectedEmails.get(ab);
                                }
                                Log.d("value is :", selectedEmails.get(ab));
                            }
                            if (!emailToSend.equals(""))
                                sendEmail(emailToSend);
                        }
                    }
                } else {
                    // The dialog only informs; its button does nothing more.
                    new MessageDialog(context, R.string.msg_no_internet).setOnButtonClickListener(new MessageDialog.onButtonClickListener() {
                        @Override
                        public void onClick() {

                        }
                    });
                }
            }
        });

        mHeaderLayout = (RelativeLayout) v.findViewById(R.id.header_buttons);
        // Tapping the header row flips the select-all state. setChecked then changes the checkbox
        // and fires its listener, so selectAll runs a second time with the same value.
        mHeaderLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCheckAll.isChecked()) {
                    selectAll(false);
                    mCheckAll.setChecked(false);
                } else {
                    selectAll(true);
                    mCheckAll.setChecked(true);
                }
            }
        });
        mCheckAll = (CheckBox) v.findViewById(R.id.header_select_all);
        // selectAll walks all of emailContacts, so contacts hidden by an active search change too.
        mCheckAll.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                selectAll(isChecked);
            }
        });
        lvContactList = (CustomListView) v.findViewById(R.id.lvContactList);
        lvContactList.setScrollViewCallbacks(new CustomScrollViewCallbacks() {
            @Override
            public void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging) {

            }

            @Override
            public void onDownMotionEvent() {

            }

            // Upward scrolling collapses the header to 0 and downward scrolling restores it to
            // height, each over 500 ms. Any exception, such as a missing header view, is only
            // printed.
            @Override
            public void onUpOrCancelMotionEvent(ScrollState scrollState) {
                try {
                    if (scrollState == ScrollState.UP) {
                        Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), 0, 500);
                    } else if (scrollState == ScrollState.DOWN) {
                        Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), height, 500);

                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        lvContactList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CheckBox chk = (CheckBox) view.findViewById(R.id.check);
                if (chk.isChecked()) {
                    chk.setChecked(false);
                } else {
                    chk.setChecked(true);
                }
            }
        });

        // Runs on every view creation, so the list is reloaded each time the view is rebuilt.
        new GetEmail().execute();

        return v;
    }

    /**
     * The numeric user id is turned into a string by concatenation. The comma-joined addresses go
     * out in a single request.
     */
    private void sendEmail(String sendTo) {
        new SendEmail("" + mLogin.getUserId(), mLogin.getUserName(), sendTo).execute();
    }

    /**
     * Returns false and shows an alert when nothing is selected, and true otherwise.
     */
    private boolean checkValidation(ArrayList<String> selectedEmails) {
        boolean ret = true;
        if (selectedEmails.size() <= 0) {
            CC.AlertMessage(R.string.val_select_atleast_one_friend);
            ret = false;
        }
        return ret;
    }


    /**
     * Sets every contact's flag, then binds a fresh adapter over the full list so the visible
     * checkboxes redraw. This also replaces any filtered view from a search.
     */
    private void selectAll(boolean select) {
        for (int i = 0; i < emailContacts.size(); i++) {
            emailContacts.get(i).setSelected(select);
        }
        Log.e(TAG, "size=" + emailContacts.size());
        lvContactList.setAdapter(new ContactAdapter(emailContacts));
    }

    private void nextScreen() {
        // The current entry is popped before the replace. In onboarding, where this list is nested
        // in InviteFriendsHolder, the holder's manager does it: the next screen goes into
        // framelayout_wrapper and gets "from" so it keeps the onboarding flow. Otherwise it goes
        // into framelayout.
        if (!mCalledFrom.equals("")) {
            getParentFragment().getFragmentManager().popBackStack();
            FragmentTransaction transaction = getParentFragment().getFragmentManager().beginTransaction();
            InviteFragment inviteFragment = new InviteFragment();
            Bundle b = new Bundle();
            b.putString("from", "welcomeActivity");
            inviteFragment.setArguments(b);
            transaction.replace(R.id.framelayout_wrapper, inviteFragment);
            transaction.commit();

        } else {
            getFragmentManager().popBackStack();
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            InviteFragment inviteFragment = new InviteFragment();
            transaction.replace(R.id.framelayout, inviteFragment);
            transaction.commit();
        }
    }

    /**
     * Each keystroke re-filters the list through loadHistory. Submit returns false, so the
     * SearchView's default handling still runs.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.menu_search, menu);
        SearchManager manager = (SearchManager) context.getSystemService(Context.SEARCH_SERVICE);
        SearchView search = (SearchView) menu.findItem(R.id.action_search).getActionView();
        search.setSearchableInfo(manager
                .getSearchableInfo(((DashBoardActivity) context).getComponentName()));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                loadHistory(query);
                Log.d("onQueryTextChange", query);
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String arg0) {
                Log.d("onQueryTextSubmit", arg0);
                return false;
            }
        });
    }


    /**
     * Builds a one-column cursor of names, then creates a ContactAdapter over emailContacts and
     * runs its filter with the query. Filter.filter works asynchronously, and publishResults
     * installs a new adapter on the list. An empty query matches every name, because every string
     * contains "".
     */
    private void loadHistory(String query) {

        items = new ArrayList<String>();
        for (int a = 0; a < emailContacts.size(); a++) {
            items.add(emailContacts.get(a).getName());
        }
        // One row per contact, holding its display name in list order.
        String[] columns = new String[]{"_name"};
        Object[] temp = new Object[]{"default"};

        MatrixCursor cursor = new MatrixCursor(columns);

        if (items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                temp[0] = items.get(i);

                cursor.addRow(temp);

            }
        }
        ContactAdapter mContactAdapter = new ContactAdapter(context, cursor, emailContacts);
        mContactAdapter.getFilter().filter(query);

    }


    /**
     * Returns true for the search item with no further action, since the SearchView takes the
     * input itself. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;
        switch (item.getItemId()) {

            case R.id.action_search:

                break;

            default:
                ret = super.onOptionsItemSelected(item);
                break;

        }
        return ret;
    }

    /**
     * data is the list currently shown. orig records the list the first filter run saw. Each row
     * shows the name and address, with a checkbox bound to its contact.
     */
    private class ContactAdapter extends BaseAdapter implements Filterable {
        private LayoutInflater mInflater;
        ArrayList<EMAILContacts> data, orig;

        public ContactAdapter(ArrayList<EMAILContacts> _data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = _data;
        }

        /**
         * Like the first constructor, this keeps only the list and the inflater.
         */
        public ContactAdapter(Context context, Cursor cursor,
                              ArrayList<EMAILContacts> _data) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            data = _data;
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public Object getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it refers to different contacts once the list is
            // filtered.
            return position;
        }

        /**
         * Holds a recycled row's views so getView avoids repeated findViewById calls.
         */
        class ViewHolder {

            TextView contactName;
            CheckBox checkbox;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final ViewHolder h;
            if (v == null) {

                if (DEBUG)
                    Log.d(TAG, "position :" + position);
                v = mInflater.inflate(R.layout.custom_contact_item, parent, false);
                h = new ViewHolder();
                h.contactName = (TextView) v.findViewById(R.id.tvContactName);
                h.checkbox = (CheckBox) v.findViewById(R.id.check);
                h.checkbox.setFocusable(false);
                h.checkbox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                    @Override
                    public void onCheckedChanged(CompoundButton buttonView,
                                                 boolean isChecked) {
                        EMAILContacts element = (EMAILContacts) h.checkbox.getTag();
                        element.setSelected(buttonView.isChecked());

                    }

                });
                v.setTag(h);
                h.checkbox.setTag(data.get(position));
            } else {
                h = (ViewHolder) v.getTag();
                h.checkbox.setTag(data.get(position));
            }

            // When the name equals the address, only the address is shown, in bold. Otherwise the
            // name is bold with the address on the next line; for example, "Ann" and "ann@x" give
            // "<b>Ann</b><br/>ann@x".
            if (data.get(position).getName().equals(data.get(position).getEmail())) {
                String boldString = "<b>" + data.get(position).getEmail() + "</b>";
                h.contactName.setText(Html.fromHtml(boldString));
            } else {
                String boldString = "<b>" + data.get(position).getName() + "</b><br/>" + data.get(position).getEmail();
                h.contactName.setText(Html.fromHtml(boldString));
            }
            h.checkbox.setChecked(data.get(position).isSelected());
            return v;
        }

        @Override
        public Filter getFilter() {
            Log.d("getFilter", "onGetFilters");
            // A new Filter is made on each call; loadHistory creates one per query.
            return new Filter() {

                @Override
                protected FilterResults performFiltering(CharSequence constraint) {

                    final FilterResults oReturn = new FilterResults();
                    final ArrayList<EMAILContacts> results = new ArrayList<EMAILContacts>();
                    if (orig == null)
                        orig = data;
                    if (constraint != null) {

                        if (orig != null && orig.size() > 0) {

                            // Matches a case-insensitive substring of the name over emailContacts,
                            // keeping list order. For example, "an" matches both "Ann" and
                            // "Joanna". When constraint is null, values is left unset.
                            for (int ab = 0; ab < emailContacts.size(); ab++) {
                                if (emailContacts.get(ab).getName().toLowerCase()
                                        .contains(constraint.toString().toLowerCase())) {
                                    results.add(emailContacts.get(ab));
                                }
                            }

                        }
                        oReturn.values = results;

                    }
                    return oReturn;
                }

                @SuppressWarnings("unchecked")
                @Override
                protected void publishResults(CharSequence constraint,
                                              FilterResults results) {
                    Log.d("publishResults", "pnPublishResults");
                    // The filtered list holds the same contact objects, so ticks made while
                    // searching remain after the search is cleared. A new adapter over the results
                    // is bound to the list.
                    data = (ArrayList<EMAILContacts>) results.values;
                    notifyDataSetChanged();

                    lvContactList.setAdapter(new ContactAdapter(data));
                }
            };
        }
    }

    /**
     * Uses String.compareTo on the names, which is case-sensitive, so all uppercase initials sort
     * before lowercase ones. For example, "Zed" comes before "adam".
     */
    public class CustomComparator implements Comparator<EMAILContacts> {
        @Override
        public int compare(EMAILContacts object1, EMAILContacts object2) {
            return object1.getName().compareTo(object2.getName());
        }
    }


    /**
     * Shows a non-cancelable loading dialog, fills emailContacts in the background, then sorts and
     * binds the list on the UI thread.
     */
    private class GetEmail extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The dialog needs an attached fragment for getString. A failure to show it is printed
            // and loading continues.
            if (isAdded()) {
                mLoader = new ProgressDialog(context);
                mLoader.setMessage(getString(R.string.msg_loading));
                mLoader.setCancelable(false);
                if (!isDetached()) {
                    if (!mLoader.isShowing())
                        try {
                            mLoader.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                }
            }
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is closed first; sorting and binding happen here on the UI thread after
            // the background work has ended.
            mLoader.dismiss();
            Collections.sort(emailContacts, new CustomComparator());
            lvContactList.setAdapter(new ContactAdapter(emailContacts));
        }


        @Override
        protected Void doInBackground(Void... arg0) {
            try {
                // The worker thread is started and joined, so doInBackground returns only once
                // every contact has been read. An interrupted join is printed.
                Thread th = new Thread(new Runnable() {


                    @Override
                    public void run() {
                        // A rebuilt view runs this again, so the contacts are read afresh.
                        emailContacts.clear();
                        mEmailholder.clear();
                        ContentResolver cr = context.getContentResolver();
                        Cursor cur = cr
                                .query(ContactsContract.Contacts.CONTENT_URI,
                                        null,
                                        null, null, null);
                        // For each contact id, a second query fetches its email rows. A contact
                        // with several addresses produces one entry per address, all under the
                        // same name.
                        if (cur.getCount() > 0) {
                            while (cur.moveToNext()) {
                                String id = cur.getString(cur
                                        .getColumnIndex(ContactsContract.Contacts._ID));
                                Cursor cur1 = cr
                                        .query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                                                null,
                                                ContactsContract.CommonDataKinds.Email.CONTACT_ID
                                                        + " = ?",
                                                new String[]{id}, null);
                                while (cur1.moveToNext()) {
                                    //to get the contact names
                                    String name = cur1
                                            .getString(cur1
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DISPLAY_NAME));
                                    Log.e("Name :", name);
                                    String email = cur1
                                            .getString(cur1
                                                    .getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
                                    if (email != null) {
                                        // An address is skipped if it was already added, by exact
                                        // case-sensitive match, or if it equals the logged-in
                                        // user's email ignoring case.
                                        if (!mEmailholder.contains(email) && !email.equalsIgnoreCase(mLogin.getUserEmail())) {
                                            emailContacts.add(new EMAILContacts(name, email));
                                            mEmailholder.add(email);
                                        }
                                    }
                                }
                                // Each per-contact cursor is closed before the next contact is
                                // read.
                                cur1.close();
                            }
                        }
                        cur.close();
                    }
                });
                th.start();
                th.join();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * The request URL is built when the task is constructed. The call runs on a worker thread, and
     * its outcome is reported only through errorCode.
     */
    private class SendEmail extends AsyncTask<Void, Void, Void> {
        private ProgressDialog mLoader;
        private String result, dataURL, emailAddresses;
        /**
         * Starts as TRY_AGAIN, which stands when Utility.isNotNull rejects the response. A reply
         * without "errorcode" yields ErrorCode.NULL, which none of the branches in onPostExecute
         * handles.
         */
        private int errorCode = ErrorCode.TRY_AGAIN;

        private SendEmail(String userId, String userName, String emailAddresses) {
            this.emailAddresses = emailAddresses;
            dataURL = RestApi.sendEmail(userId, userName, emailAddresses).toString();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mLoader = new ProgressDialog(context);
            mLoader.setMessage("Sending invite..");
            mLoader.setCancelable(false);
            mLoader.show();
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            mLoader.dismiss();
            // In onboarding, success opens DashBoardActivity and finishes the current activity.
            // Otherwise a toast appears and the back stack is popped at once.
            if (errorCode == ErrorCode.SUCCESS) {
                if (!mCalledFrom.equals("")) {
                    Intent intDash = new Intent(context, DashBoardActivity.class);
                    startActivity(intDash);
                    if (!mCalledFrom.equals("") && getActivity() != null) {
                        getActivity().finish();
                    }

                } else {
                    Toast.makeText(context, "invites sent successfully!", Toast.LENGTH_SHORT).show();
                    getFragmentManager().popBackStackImmediate();
                }
            } else if (errorCode == ErrorCode.INVALID_KEY) {
                // Each failure code maps to its own message dialog.
                new MessageDialog(context, R.string.msg_not_authorize);
            } else if (errorCode == ErrorCode.TRY_AGAIN) {
                new MessageDialog(context, R.string.msg_try_again);
            } else if (errorCode == ErrorCode.REQUEST_TIMEOUT) {
                new MessageDialog(context, R.string.msg_request_timeout);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                Thread th = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        Log.d("URL : ", dataURL);
                        try {

                            // The network read happens on the worker thread, off the UI thread.
                            result = Utility.getDataFromURL(dataURL);
                            Log.e(TAG, "result=> " + result);

                            if (Utility.isNotNull(result)) {
                                JSONObject objRes = new JSONObject(result);
                                errorCode = objRes.optInt("errorcode", ErrorCode.NULL);
                            }
                        } catch (ConnectException e) {
                            errorCode = ErrorCode.REQUEST_TIMEOUT;
                            e.printStackTrace();
                        } catch (Exception e) {
                            errorCode = ErrorCode.TRY_AGAIN;
                            e.printStackTrace();
                        }
                    }
                });

                th.start();
                // Joining keeps errorCode final before onPostExecute reads it.
                th.join();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }
}
