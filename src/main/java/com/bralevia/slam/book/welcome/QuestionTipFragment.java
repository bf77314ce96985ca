/*
 * Tip page that greets the user by the first name stored in LoginSlambook before setup begins.
 */
package com.bralevia.slam.book.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralevia.common.LoginSlambook;
import com.bralevia.common.loader.CustomFbRound;
import com.bralevia.slam.book.R;

public class QuestionTipFragment extends Fragment {
    private CustomFbRound mView;
    private String link;
    private LinearLayout mLayout;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.question_tip_fragment, container, false);
        TextView tvUser = (TextView) V.findViewById(R.id.tvUser);
        // Reads the name through the hosting activity, so the fragment must be attached when its
        // view is created.
        LoginSlambook mLogin = new LoginSlambook(getActivity());
        tvUser.setText("Ok " + mLogin.getUserFirstName() + " Let's Get Started");
        return V;
    }
}
