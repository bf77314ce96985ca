package com.bralevia.slam.book.welcome;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bralevia.slam.book.InviteFragment;
import com.bralevia.slam.book.R;

@SuppressWarnings("ConstantConditions")
public class InviteFragmentWrapper extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.invite_fragment_wrapper, null);
        // commit() runs later, after this view holding framelayout_wrapper has been returned and
        // attached. The hub is nested in this page, so this fragment's own manager keeps it, with
        // the screens it opens; a page built again starts again at a new hub.
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        InviteFragment fragment = new InviteFragment();
        Bundle b = new Bundle();
        b.putString("from", "welcomeActivity");
        fragment.setArguments(b);
        transaction.replace(R.id.framelayout_wrapper, fragment);
        transaction.commit();
        return v;
    }
}
