/*
 * Welcome page that shows the user's full name. When a Facebook id is stored, it also loads the
 * round profile picture through CustomFbRound, behind a loading dialog that cannot be cancelled.
 * Once the loader reports the picture ready, the dialog closes and the picture pops in with an
 * overshooting scale animation.
 */
package com.bralevia.slam.book.welcome;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.OvershootInterpolator;
import android.view.animation.ScaleAnimation;
import android.widget.TextView;

import com.bralevia.common.LoginSlambook;
import com.bralevia.common.loader.CustomFbRound;
import com.bralevia.slam.book.R;

public class WelcomeUserFragment extends Fragment {
    private CustomFbRound mView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View V = inflater.inflate(R.layout.welcome_user_fragment, container, false);

        final ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.msg_loading));
        dialog.setCancelable(false);

        LoginSlambook mLogin = new LoginSlambook(getActivity());
        mView = (CustomFbRound) V.findViewById(R.id.selection_profile_pic);
        // With no Facebook id, no dialog is shown and the picture view keeps its layout state.
        if (!mLogin.getFacebookId().equals("")) {
            dialog.show();
            mView.setProfileId(mLogin.getFacebookId());
            // Hidden until loaded, so the picture first appears through the scale animation.
            mView.setVisibility(View.INVISIBLE);
            mView.setOnProfilePicLoaderListener(new CustomFbRound.OnProfilePicLoaderListener() {
                @Override
                public void onProfilePicLoaded() {
                    if (mView != null) {
                        dialog.dismiss();
                        // Scales both axes from 0 to full size around the view's centre, with 0.5
                        // of its own width and height as the pivot, and overshoots before
                        // settling.
                        ScaleAnimation scale = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        scale.setDuration(300);
                        scale.setInterpolator(new OvershootInterpolator());
                        mView.startAnimation(scale);
                        mView.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
        TextView tvUserName = (TextView) V.findViewById(R.id.tvUserName);
        tvUserName.setText("Welcome " + mLogin.getUserFirstName() + " " + mLogin.getUserLastName());
        return V;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
    }
}
