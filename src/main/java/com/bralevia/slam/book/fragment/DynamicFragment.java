/*
 * Builds one page of a question pager from its fragment arguments: a text field, an image picker
 * or one or more star rating bars, depending on the question type. Each answer view is tagged with
 * the question text, or for multi-rating with each choice, and setAnswer, setUserAnswer,
 * getAnswers and onImageResult all find it again by that tag, so they rely on onCreateView having
 * built the page first. When the page is opened via "myslambook", the saved answer is shown
 * read-only. Picking an image goes through the parent fragment's activity result, and the picked
 * file is then posted to the upload endpoint on a background task. While a text answer has focus,
 * the dashboard header shrinks to zero and the footer is hidden, and both come back when focus is
 * lost or the view is destroyed.
 */
package com.bralevia.slam.book.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bralevia.common.CommonClass;
import com.bralevia.common.FullImageDialog;
import com.bralevia.common.LoginSlambook;
import com.bralevia.common.Utility;
import com.bralevia.common.loader.ImageLoader;
import com.bralevia.slam.book.DashBoardActivity;
import com.bralevia.slam.book.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DynamicFragment extends Fragment {
	private String TAG = "DynamicFragment";
	/**
	 * These keys name the fields of every answer object that getAnswers builds, whatever the
	 * question type.
	 */
	private static final String PARAM_QUE_ID = "qid";
	private static final String PARAM_ANS_TEXT = "ans";
	private static final String PARAM_ANSWER_ID = "ans_id";
	private static final String PARAM_SENDER_ID = "sid";
	private static final String PARAM_USER_ID = "uid";
	/**
	 * Every rating bar built by addRatingBar gets this many stars.
	 */
	private static final int NUM_OF_STARS = 5;
	/**
	 * These start empty so the equals("") checks have a value when no arguments were set. onCreate
	 * overwrites all but fileName, which only onImageResult sets after a picture is picked.
	 */
	public String quesText = "", quesType = "", quesId = "", quesAns = "", userAns = "", quesAnsId = "", senderId = "",
			userId = "", via = "", fileName = "";
	/**
	 * height is the header height to restore after collapsing. position is the page index, and it
	 * is also used as the request code for the image pick.
	 */
	private int height, position;
	private Context context;
	private LinearLayout llContent, mHeaderView, mHeaderTabs, mFooterTabs;
	private View v;
	private TextView tvQuestion;
	private LoginSlambook mLogin;
	private CommonClass CC;
	String imageId = "";
	/**
	 * getAnswers appends to this array on every call, and nothing in this class ever clears it.
	 */
	private JSONArray jaQueAns = new JSONArray();
	private FullImageDialog md;
	/**
	 * Written by onImageResult as tag -> "path,fileName", for example "Fav pic" ->
	 * "/sdcard/DCIM/a.jpg,a.jpg".
	 */
	HashMap<String, String> hmImagePath = new HashMap<>();
	/**
	 * An answer's file name is appended to this base as one path segment when showing an uploaded
	 * picture.
	 */
	String getImageFrom = "http://photos.example/ws/uploadedimages/";
	/**
	 * The upload task posts the Base64 image and its file name here.
	 */
	String upLoadServerUri = "http://photos.example/ws/upload_image2.php";
	private String selectedImagePath = "";
	private Bitmap bitmap;
	/**
	 * Set by the upload thread and returned by uploadImage() once the upload has finished.
	 */
	private boolean isImageUploaded = false;

	/**
	 * Creates a new instance of the fragment for the given question.
	 * 
	 * @return A new instance of DynamicFragment.
	 */
	public static DynamicFragment newInstance(String quesText, String quesType, String quesId, String quesAns,
			String userAns, int pos, String quesAnsId, String senderId, String userId, String via) {
		// These argument keys must match those read in onCreate, or the fields keep their empty
		// defaults.
		DynamicFragment fragmentFirst = new DynamicFragment();
		Bundle args = new Bundle();
		args.putString("ques_text", quesText);
		args.putString("ques_type", quesType);
		args.putString("ques_id", quesId);
		args.putString("answer", quesAns);
		args.putString("uans", userAns);
		args.putInt("position", pos);
		args.putString("ans_id", quesAnsId);
		args.putString("sender_id", senderId);
		args.putString("user_id", userId);
		args.putString("via", via);
		fragmentFirst.setArguments(args);
		return fragmentFirst;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without arguments every field keeps its empty default, so loadQuestion matches no type
		// and builds no answer view.
		if (getArguments() != null) {
			quesText = getArguments().getString("ques_text");
			quesType = getArguments().getString("ques_type");
			quesId = getArguments().getString("ques_id");
			quesAns = getArguments().getString("answer");
			userAns = getArguments().getString("uans");
			position = getArguments().getInt("position");
			quesAnsId = getArguments().getString("ans_id");
			senderId = getArguments().getString("sender_id");
			userId = getArguments().getString("user_id");
			via = getArguments().getString("via");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Inflate the question page layout.
		View vs = inflater.inflate(R.layout.activity_for_pager, null);
		// The root is kept in a field because the later lookups by tag search from it.
		v = vs;
		context = getActivity();
		CC = new CommonClass(context);
		llContent = (LinearLayout) vs.findViewById(R.id.llContent);
		tvQuestion = (TextView) vs.findViewById(R.id.tvQuestion);

		mLogin = new LoginSlambook(context);
		mLogin.refreshToolbarHeight();
		// The host must be DashBoardActivity, or this cast throws ClassCastException. The header,
		// tabs and footer belong to the activity, not to this page.
		DashBoardActivity db = (DashBoardActivity) context;
		mHeaderView = (LinearLayout) db.findViewById(R.id.header);
		mHeaderTabs = (LinearLayout) db.findViewById(R.id.llHeader);
		mFooterTabs = (LinearLayout) db.findViewById(R.id.llFooter);
		// A header still at height 0, for example collapsed by another page's text focus, cannot
		// give its own size. In that case the toolbar height is used, and the header and tabs are
		// animated from 0 up to it.
		if (mHeaderView.getHeight() != 0) {
			height = mHeaderView.getHeight();
		} else {
			height = mLogin.getToolbarHeight();
		}
		if (mHeaderView.getHeight() == 0) {
			Utility.animateHeight(mHeaderView, 0, height, 500);
		}
		if (mHeaderTabs.getHeight() == 0) {
			Utility.animateHeight(mHeaderTabs, 0, height, 500);
		}
		mFooterTabs.setVisibility(View.VISIBLE);
		// The views must exist before setUserAnswer, which finds them by tag. via must not be null
		// for the check below.
		loadQuestion(position);

		if (via.equals("myslambook")) {
			setUserAnswer(userAns);
		}

		return vs;
	}

	private void loadQuestion(int position) {

		// A text question gets a three-line EditText tagged with the question text, so getAnswers
		// can read it back.
		if (quesType.equals("text")) {
			tvQuestion.setText(quesText);
			final EditText etAnswer = new EditText(context);
			etAnswer.setTag(quesText);
			etAnswer.setLines(3);
			etAnswer.setHint("Enter your answer");
			etAnswer.setOnFocusChangeListener(new View.OnFocusChangeListener() {

				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (hasFocus) {
						// ADJUST_RESIZE keeps the field above the keyboard, and collapsing the
						// header and hiding the footer frees more room. Losing focus undoes both,
						// restoring the saved height.
						getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
						Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), 0, 500);
						Utility.animateHeight(mHeaderTabs, mHeaderTabs.getHeight(), 0, 500);
						mFooterTabs.setVisibility(View.GONE);
					} else if (!hasFocus) {
						hideSoftKeyboard((DashBoardActivity) getActivity());
						getActivity().getWindow().setSoftInputMode(
								WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
						Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), height, 500);
						Utility.animateHeight(mHeaderTabs, mHeaderTabs.getHeight(), height, 500);
						mFooterTabs.setVisibility(View.VISIBLE);
						etAnswer.clearFocus();
					}
				}
			});
			if (!userAns.equals("")) {
				etAnswer.setText(userAns);
			}

			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			etAnswer.setGravity(Gravity.TOP);
			lp.setMargins(10, 10, 10, 0);
			etAnswer.setLayoutParams(lp);
			// Clearing the container and re-adding the question label keeps the order
			// label-then-answer when the page is rebuilt.
			llContent.removeAllViews();
			llContent.addView(tvQuestion);
			llContent.addView(etAnswer);
		} else if (quesType.equals("image")) {
			// The image answer is a square of the size given by the dynamic_imageview integer
			// resource.
			Integer imageHeightWidth = getResources().getInteger(R.integer.dynamic_imageview);
			LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(imageHeightWidth, imageHeightWidth);
			lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
			tvQuestion.setText(quesText);
			ImageView imageView = new ImageView(context);
			imageView.setTag(quesText);
			imageView.setLayoutParams(lp);

			if (!userAns.equals("")) {
				ImageLoader mLoader = new ImageLoader(context);
				// A saved answer such as "a.jpg" becomes getImageFrom with "a.jpg" appended as an
				// encoded path segment, loaded by ImageLoader.
				Uri uri = Uri.parse(getImageFrom).buildUpon().appendPath(userAns).build();
				mLoader.DisplayImage(uri.toString(), imageView);
			} else {
				imageView.setImageResource(R.drawable.image_select);

			}
			imageView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View vs) {
					// The tag, which is the question text, is kept so onImageResult can find this
					// ImageView after the pick returns.
					imageId = (vs.getTag()).toString();
					Log.e(TAG, "imageId selected : " + imageId);
					selectImage(v);
				}
			});

			llContent.removeAllViews();
			llContent.addView(tvQuestion);
			llContent.addView(imageView);
		} else if (quesType.equals("radio")) {
			tvQuestion.setText(quesText);
		} else if (quesType.equals("checkbox")) {
			tvQuestion.setText(quesText);
		} else if (quesType.equals("rating")) {
			llContent.removeAllViews();
			tvQuestion.setText(quesText);
			llContent.addView(tvQuestion);
			addRatingBar(quesText, userAns);
		}

		else if (quesType.equals("multirating")) {
			llContent.removeAllViews();
			tvQuestion.setText(quesText);
			llContent.addView(tvQuestion);
			// quesAns holds the comma-separated choices. For example, choices "Looks, Voice" with
			// saved answer "4.0" give Looks 4.0 and Voice "0". Each bar is tagged with the
			// untrimmed choice, which matches the same split done in the other methods.
			String answers[] = quesAns.split(",");
			String uAns[] = null;
			if (!userAns.equals("")) {
				uAns = userAns.split(",");
			}

			for (int i = 0; i < answers.length; i++) {
				addTextView((answers[i].trim()));
				if (uAns != null && uAns.length > i)
					addRatingBar(answers[i], uAns[i]);
				else
					addRatingBar(answers[i], "0");

			}
		}

	}

	/**
	 * Uses the fragment's own view window token, so it needs the fragment view to still exist.
	 */
	public void hideSoftKeyboard(Activity activity) {
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(getView().getWindowToken(), 0);
	}

	/**
	 * Refills the views built by loadQuestion. A non-numeric rating string makes Float.parseFloat
	 * throw NumberFormatException.
	 */
	public void setAnswer(String answer) {

		if (quesType.equals("text")) {
			EditText et = (EditText) v.findViewWithTag(quesText);
			et.setText(answer);
		} else if (quesType.equals("rating")) {
			RatingBar mRatingBar = (RatingBar) v.findViewWithTag(quesText);
			if (!answer.equals("")) {
				mRatingBar.setRating(Float.parseFloat(answer));
			}
		} else if (quesType.equals("image")) {
			// The image comes from the saved answer first, then from a locally picked file, and
			// otherwise the placeholder is shown.
			ImageView ivImage = (ImageView) v.findViewWithTag(quesText);
			if (!userAns.equals("")) {
				Uri uri = Uri.parse(getImageFrom).buildUpon().appendPath(userAns).build();
				ImageLoader mLoader = new ImageLoader(context);
				mLoader.DisplayImage(uri.toString(), ivImage);
			} else {
				if (Utility.isNotNull(selectedImagePath)) {
					Bitmap bitmap = BitmapFactory.decodeFile(selectedImagePath);
					ivImage.setImageBitmap(bitmap);
				} else {
					ivImage.setImageResource(R.drawable.image_select);
				}
			}

		}

		else if (quesType.equals("multirating")) {
			// Ratings are matched to choices by index. A missing or empty entry leaves that bar
			// unchanged, so "3.0" with three choices sets only the first.
			String answers[] = quesAns.split(",");
			String user_answers[] = answer.split(",");
			for (int i = 0; i < answers.length; i++) {
				RatingBar mRatingBar = (RatingBar) v.findViewWithTag(answers[i]);
				if (i < user_answers.length && !user_answers[i].equals(""))
					mRatingBar.setRating(Float.parseFloat(user_answers[i]));
			}

		}

	}

	/**
	 * Read-only display of a friend's answer: each view is filled and then disabled.
	 */
	public void setUserAnswer(String answer) {
		if (quesType.equals("text")) {
			// The answer is wrapped in bold tags and rendered with Html.fromHtml, so any markup
			// inside it is interpreted too.
			String uans = "<b>" + answer + "</b>";
			EditText et = (EditText) v.findViewWithTag(quesText);
			et.setLines(3);
			et.setText(Html.fromHtml(uans));
			et.setTextColor(Color.BLACK);
			if (answer.equals(""))
				et.setHint("friend didn't answered");
			et.setEnabled(false);
		} else if (quesType.equals("image")) {
			ImageView imageView = (ImageView) v.findViewWithTag(quesText);
			if (!answer.equals("")) {
				Uri uri = Uri.parse(getImageFrom).buildUpon().appendPath(answer).build();
				ImageLoader mLoader = new ImageLoader(context);
				mLoader.DisplayImage(uri.toString(), imageView);

				final String imageName = answer;
				imageView.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// A tap opens the local copy under .Slambook/.images in a full-screen
						// dialog. If the name resolves outside that folder, imageFileInside
						// returns null and the tap does nothing.
						File imageFile = imageFileInside(
								new File(Environment.getExternalStorageDirectory(), ".Slambook/.images"), imageName);
						if (imageFile == null) {
							return;
						}
						md = new FullImageDialog(context);
						md.setImagePath(imageFile.getPath());
						md.setCancelable(true);
						md.show();
						md.setOnCancelListener(new DialogInterface.OnCancelListener() {

							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
					}
				});

			} else {
				// With no answer the placeholder is shown and taps are disabled.
				imageView.setEnabled(false);
				imageView.setImageResource(R.drawable.image_select);

			}
		} else if (quesType.equals("rating")) {
			RatingBar mRatingBar = (RatingBar) v.findViewWithTag(quesText);
			if (!answer.equals("")) {
				mRatingBar.setRating(Float.parseFloat(answer));
			}

			// The bar is disabled even when the answer is empty, leaving it at zero stars.
			mRatingBar.setEnabled(false);
		}

		else if (quesType.equals("multirating")) {
			String answers[] = quesAns.split(",");
			String user_answers[] = answer.split(",");
			// An empty answer leaves every bar enabled and unchanged, and empty choice entries are
			// skipped.
			if (!answer.equals("")) {
				for (int i = 0; i < answers.length; i++) {
					if (!answers[i].equals("")) {
						RatingBar mRatingBar = (RatingBar) v.findViewWithTag(answers[i]);
						if (mRatingBar.isEnabled()) {
							mRatingBar.setEnabled(false);
						}

						if (i < user_answers.length && !user_answers[i].equals(""))
							mRatingBar.setRating(Float.parseFloat(user_answers[i]));
					}
				}
			}

		}

	}

	/**
	 * Builds one object with sid, uid, qid, ans and ans_id, appends it to jaQueAns and returns it
	 * as a string. Radio, checkbox or an unknown type return "{}".
	 */
	public String getAnswers() {
		JSONObject joQueAns = new JSONObject();
		if (quesType.equals("text")) {
			try {
				joQueAns.put(PARAM_SENDER_ID, senderId);
				joQueAns.put(PARAM_USER_ID, userId);
				joQueAns.put(PARAM_QUE_ID, quesId);
				joQueAns.put(PARAM_ANS_TEXT, ((EditText) v.findViewWithTag(quesText)).getText().toString());
				joQueAns.put(PARAM_ANSWER_ID, quesAnsId);
				jaQueAns.put(joQueAns);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (quesType.equals("radio") || quesType.equals("checkbox")) {
			// radio and checkbox answers are not collected
		} else if (quesType.equals("image")) {
			try {
				joQueAns.put(PARAM_SENDER_ID, senderId);
				joQueAns.put(PARAM_USER_ID, userId);
				joQueAns.put(PARAM_QUE_ID, quesId);
				String imageName = "";
				// A freshly picked file name wins over the saved answer. With neither, "ans" is
				// empty.
				if (!fileName.equals("")) {
					imageName = fileName;
				} else if (!userAns.equals("")) {
					imageName = userAns;
				}
				joQueAns.put(PARAM_ANS_TEXT, imageName);
				joQueAns.put(PARAM_ANSWER_ID, quesAnsId);
				jaQueAns.put(joQueAns);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		} else if (quesType.equals("rating")) {
			try {
				joQueAns.put(PARAM_SENDER_ID, senderId);
				joQueAns.put(PARAM_USER_ID, userId);
				joQueAns.put(PARAM_QUE_ID, quesId);
				RatingBar mRatingBar = (RatingBar) v.findViewWithTag(quesText);
				// getRating returns a float, so three stars are sent as "3.0".
				joQueAns.put(PARAM_ANS_TEXT, "" + mRatingBar.getRating());
				joQueAns.put(PARAM_ANSWER_ID, quesAnsId);
				jaQueAns.put(joQueAns);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}

		else if (quesType.equals("multirating")) {
			try {
				joQueAns.put(PARAM_SENDER_ID, senderId);
				joQueAns.put(PARAM_USER_ID, userId);
				joQueAns.put(PARAM_QUE_ID, quesId);
				String rates = "";
				String[] answer = quesAns.split(",");
				for (int i = 0; i < answer.length; i++) {
					RatingBar mRatingBar = (RatingBar) v.findViewWithTag(answer[i]);
					// The ratings are joined in choice order with no leading comma. For example,
					// ratings 4 and 0 give "4.0,0.0".
					if (rates.equals("")) {
						rates = "" + mRatingBar.getRating();
					} else {
						rates = rates + "," + mRatingBar.getRating();
					}
				}
				joQueAns.put(PARAM_ANS_TEXT, rates);

				joQueAns.put(PARAM_ANSWER_ID, quesAnsId);
				jaQueAns.put(joQueAns);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return joQueAns.toString();

	}

	/**
	 * Compares canonical paths so that ".." and links are resolved first. Adding the separator
	 * stops "/x/.images" from matching "/x/.images2/...". For example, "../a.jpg" resolves outside
	 * the folder and gives null, and so does an IOException.
	 */
	private File imageFileInside(File baseDir, String name) {
		try {
			File file = new File(baseDir, name);
			String basePath = baseDir.getCanonicalPath() + File.separator;
			if (file.getCanonicalPath().startsWith(basePath)) {
				return file;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The tag lets the answer methods find this bar again. An empty uans leaves the bar at zero
	 * stars.
	 */
	private void addRatingBar(String que, String uans) {
		RatingBar mRatingBar = new RatingBar(context);
		mRatingBar.setTag(que);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
				LinearLayout.LayoutParams.WRAP_CONTENT);
		lp.gravity = Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL;
		mRatingBar.setLayoutParams(lp);
		if (!uans.equals("")) {
			mRatingBar.setRating(Float.parseFloat(uans));
		}

		mRatingBar.setNumStars(NUM_OF_STARS);

		llContent.addView(mRatingBar);
	}

	private void addTextView(String text) {
		TextView textView = new TextView(context);

		// The label is bold, and any markup inside the choice text is rendered as HTML.
		String boldString = "<b>" + text + "</b>";
		textView.setText(Html.fromHtml(boldString));
		llContent.addView(textView);

	}

	/**
	 * The pick is started from the parent fragment with the page position as the request code, so
	 * the result arrives at the parent rather than at this page.
	 */
	private void selectImage(View v) {

		Intent i = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		getParentFragment().startActivityForResult(i, position);
	}

	public void onImageResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "ImageResult");

		// A result is handled only when its request code equals this page's position, so pages do
		// not handle each other's picks.
		if (requestCode == position) {

			Uri selectedImageUri = data.getData();

			selectedImagePath = Utility.getPath(selectedImageUri, context);

			try {
				bitmap = BitmapFactory.decodeFile(selectedImagePath);

				fileName = Utility.getFileNameFromPath(selectedImageUri, context);
				// The upload always compresses to JPEG, so a ".png" name is rewritten to ".jpg".
				if (!fileName.contains(".jpg") || !fileName.contains(".jpeg")) {
					fileName = fileName.replace(".png", ".jpg");
				}

				// The picked bitmap is shown at once. If the upload later fails, the task puts the
				// placeholder back.
				if (imageId != null) {
					Log.e(TAG, "imageview id : " + imageId);
					ImageView mView = (ImageView) v.findViewWithTag(imageId);
					String pathAndName = selectedImagePath + "," + fileName;
					hmImagePath.put(imageId, pathAndName);
					mView.setImageBitmap(bitmap);
					if (CC.isOnline()) {
						new uploadImage(selectedImagePath, fileName, imageId).execute();
					} else {
						Toast.makeText(context, getString(R.string.msg_no_internet), Toast.LENGTH_LONG).show();
					}

				}
			} catch (Exception e) {
				Toast.makeText(context, getString(R.string.msg_unsupported_pic), Toast.LENGTH_LONG).show();
			}
		}

	}

	/**
	 * Uploads one picture behind a non-cancelable progress dialog, which onPostExecute dismisses.
	 */
	private class uploadImage extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mLoader;
		private String FilePath;
		private String FileName, imgViewID;

		public uploadImage(String filePath, String imageName, String imgViewId) {
			this.FilePath = filePath;
			this.FileName = imageName;
			this.imgViewID = imgViewId;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			mLoader = new ProgressDialog(context);
			mLoader.setMessage(context.getString(R.string.msg_uploading));
			mLoader.setCancelable(false);
			mLoader.show();
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			mLoader.dismiss();
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				// Because of the join, doInBackground returns only after the upload thread ends,
				// so the dialog stays up for the whole request.
				Thread th = new Thread(new Runnable() {
					@Override
					public void run() {
						try {

							Bitmap bitmap = BitmapFactory.decodeFile(FilePath);
							ByteArrayOutputStream stream = new ByteArrayOutputStream();
							// The image is re-encoded as JPEG at quality 50, Base64-encoded and
							// sent as the form fields "image" and "file_name".
							bitmap.compress(Bitmap.CompressFormat.JPEG, 50, stream);
							byte[] byte_arr = stream.toByteArray();
							String image_str = Base64.encodeToString(byte_arr, Base64.DEFAULT);

							ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
							nameValuePairs.add(new BasicNameValuePair("image", image_str));
							nameValuePairs.add(new BasicNameValuePair("file_name", FileName));
							HttpClient httpclient = new DefaultHttpClient();
							HttpPost httppost = new HttpPost(upLoadServerUri);
							httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
							HttpResponse response = httpclient.execute(httppost);
							String responseStr = EntityUtils.toString(response.getEntity());
							httpclient.getConnectionManager().shutdown();
							// Any response containing "Success" counts as uploaded. Otherwise a
							// toast is shown on the UI thread and the view is reset to the
							// placeholder.
							if (responseStr.trim().contains("Success")
									|| responseStr.trim().equalsIgnoreCase("Success")) {
								isImageUploaded = true;

								Log.e(TAG, getString(R.string.msg_pic_upload_success));
							} else {
								isImageUploaded = false;
								Activity act = (Activity) context;
								act.runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(context, getString(R.string.msg_pic_upload_fail),
												Toast.LENGTH_SHORT).show();
										((ImageView) v.findViewWithTag(imgViewID)).setImageResource(
												R.drawable.image_select);
									}
								});

							}
						} catch (Exception e) {

							e.printStackTrace();
							isImageUploaded = false;
							// getActivity() returns null once the fragment is detached. This inner
							// try keeps that failure inside the thread.
							try {
								getActivity().runOnUiThread(new Runnable() {

									@Override
									public void run() {
										Toast.makeText(context, context.getString(R.string.msg_pic_upload_fail),
												Toast.LENGTH_SHORT).show();
										((ImageView) v.findViewWithTag(imgViewID)).setImageResource(
												R.drawable.image_select);
									}
								});
							} catch (Exception se) {
								se.printStackTrace();
							}
						}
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
	 * Uploads the picked picture and waits for the upload, so the result is this upload's.
	 */
	public boolean uploadImage() {
		try {
			new uploadImage(selectedImagePath, fileName, imageId).execute().get();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isImageUploaded;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The header and tabs are restored to this page's saved height, so a header collapsed by
		// text focus does not stay hidden.
		Utility.animateHeight(mHeaderView, mHeaderView.getHeight(), height, 500);
		Utility.animateHeight(mHeaderTabs, mHeaderTabs.getHeight(), height, 500);
	}

}
