/*
 * Tip page that congratulates the user by the first name stored in LoginSlambook on finishing
 * setup.
 */
package com.bralevia.slam.book.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bralevia.common.LoginSlambook;
import com.bralevia.slam.book.R;

public class InviteFriendsTipFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View V = inflater.inflate(R.layout.select_friend_tip_fragment, container, false);
        // Built from the hosting activity, so this needs the fragment to be attached.
        LoginSlambook mLogin = new LoginSlambook(getActivity());
        TextView tvUser = (TextView) V.findViewById(R.id.tvUser);
        tvUser.setText("Hurray " + mLogin.getUserFirstName() + "!, You've just set up your slambook");
        return V;
    }
}
