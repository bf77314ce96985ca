/*
 * Hosts one of three invite lists, email contacts, Facebook friends or friends already on the app,
 * chosen by the "fragment" argument. It sets a matching heading and a fixed footer, and tells the
 * child list it was opened from the welcome screen. The child goes into editQuestionHolder through
 * this fragment's own child manager.
 */
package com.bralevia.slam.book.welcome;

import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevia.slam.book.EmailInviteFragment;
import com.bralevia.slam.book.R;
import com.bralevia.slam.book.SlambookFriendsTab;
import com.bralevia.slam.book.tabs.InviteFriendsTab;

public class InviteFriendsHolder extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.invite_friends_holder, container, false);
        // The list sits in this fragment's view, so this fragment's own manager holds it, and
        // drops it with the holder.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        // setStatusBarColor exists only from Lollipop, so older devices keep their status bar
        // colour.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) getActivity().getWindow().setStatusBarColor(getResources().getColor(R.color.primaryDark));
        // The arguments must be present and hold "fragment"; a null name would throw on the equals
        // check.
        String fragment_name = getArguments().getString("fragment");
        TextView tvSelQuestion = (TextView) V.findViewById(R.id.tvSelQuestion);
        TextView tvFooter = (TextView) V.findViewById(R.id.tvFooter);
        tvFooter.setText("Select friends and press Invite button to continue");
        Bundle b = new Bundle();
        b.putString("from", "welcomeScreen");
        // An empty or unrecognised name commits nothing, so the holder shows only its heading and
        // footer.
        if (!fragment_name.equals("")) {
            switch (fragment_name) {
                case "email_friends":
                    tvSelQuestion.setText("Here are your email contacts");
                    EmailInviteFragment emailInviteFragment = new EmailInviteFragment();
                    emailInviteFragment.setArguments(b);
                    // Each case commits its own replace, so exactly one list is placed for a known
                    // name.
                    transaction.replace(R.id.editQuestionHolder, emailInviteFragment);
                    transaction.commit();
                    break;
                case "facebook_friends":
                    tvSelQuestion.setText("Here are your Facebook friends");
                    InviteFriendsTab inviteFriendsTab = new InviteFriendsTab();
                    inviteFriendsTab.setArguments(b);
                    transaction.replace(R.id.editQuestionHolder, inviteFriendsTab);
                    transaction.commit();
                    break;
                case "slambook_friends":
                    tvSelQuestion.setText("Here are your friends who are already using slambook");
                    SlambookFriendsTab slambookFriendsTab = new SlambookFriendsTab();
                    slambookFriendsTab.setArguments(b);
                    transaction.replace(R.id.editQuestionHolder, slambookFriendsTab);
                    transaction.commit();
                    break;
            }
        }
        return V;
    }

}
