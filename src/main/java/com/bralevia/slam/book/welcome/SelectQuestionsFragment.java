/*
 * Welcome page that greets the user by first name and embeds EditSlambookTab, flagged as opened
 * from the welcome screen, so questions can be picked or added.
 */
package com.bralevia.slam.book.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevia.common.LoginSlambook;
import com.bralevia.slam.book.R;
import com.bralevia.slam.book.tabs.EditSlambookTab;

public class SelectQuestionsFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.select_question_fragment, container, false);
        // editQuestionHolder is inside this fragment's own view, so its own manager holds the list.
        // The commit runs later, once that view has been returned and attached.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        EditSlambookTab fragEditSlambook = new EditSlambookTab();
        LoginSlambook mLogin = new LoginSlambook(getActivity());
        TextView tvSelQuestion = (TextView) V.findViewById(R.id.tvSelQuestion);
        // The first name comes from LoginSlambook through the hosting activity.
        tvSelQuestion.setText("Ok " + mLogin.getUserFirstName() + ", Select questions that you want to ask your friends from list below or Add your own question");
        Bundle b = new Bundle();
        // The same "from" value that InviteFriendsHolder passes to its lists.
        b.putString("from", "welcomeScreen");
        fragEditSlambook.setArguments(b);
        transaction.replace(R.id.editQuestionHolder, fragEditSlambook);
        transaction.commit();
        return V;
    }
}
