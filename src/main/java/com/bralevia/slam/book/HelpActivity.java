/*
 * Runs a two-step help screen. The first Next tap swaps in the second help image, relabels the
 * button to login and clears the first-time-user flag. The second tap opens DashBoardActivity if
 * the user is logged in, or MainActivity otherwise, and finishes this activity.
 */
package com.bralevia.slam.book;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.facebook.Session;
import com.bralevia.common.CommonClass;
import com.bralevia.common.LoginSlambook;

public class HelpActivity extends FragmentActivity {

	private ImageView imgHelp;
	private Button btnNext;
	/**
	 * Counts Next taps: at 0 a tap advances the image, and from 1 a tap leaves the screen.
	 */
	private int position = 0;
	private Session mSession = null;
	private LoginSlambook mLogin = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_help);
		mLogin = new LoginSlambook(this);
		mSession = Session.openActiveSessionFromCache(this);
		imgHelp = (ImageView) findViewById(R.id.imgHelp);
		btnNext = (Button) findViewById(R.id.btnNext);
		btnNext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				if (position >= 1) {
					if (mLogin.isLoggedIn()) {
						Intent intDashboard = new Intent(getApplicationContext(), DashBoardActivity.class);
						startActivity(intDashboard);
						finish();
					} else {
						Intent intLogin = new Intent(getApplicationContext(), MainActivity.class);
						startActivity(intLogin);
						finish();
					}

				} else {
					imgHelp.setImageResource(R.drawable.help_screen_2);
					btnNext.setText(R.string.login);
					CommonClass.setFirstTimeUser(HelpActivity.this, false);
					position++;
				}
			}
		});

	}

}
