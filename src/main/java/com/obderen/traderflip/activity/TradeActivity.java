/*
 * Shows one trade with its owner's profile summary and a paged comment thread, and lets the user
 * post comments, edit the trade if they own it, or share a link to it. The trade comes from saved
 * state, a parcel in the launching intent, or a fetch by id. Once it exists, displayTrade renders
 * it, requests the owner and the first comment page, and wires the comment controls. Comments
 * collect in mTradeComments, and populateCommentList rebuilds the whole list from it after each
 * page load or successful post, while mCommentsNext carries the paging cursor between fetches.
 */
package com.obderen.traderflip.activity;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.ShareActionProvider;
import android.text.util.Linkify;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.user.UserProfileActivity;
import com.obderen.traderflip.adapter.TradeAdapter;
import com.obderen.traderflip.lib.CircleTransform;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.Throttle;
import com.obderen.traderflip.lib.ThrottleCallback;
import com.obderen.traderflip.model.TradeCommentModel;
import com.obderen.traderflip.model.TradeModel;
import com.obderen.traderflip.model.UserModel;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TradeActivity extends BaseActivity {
	/**
	 * Intent and saved-state key for a parcelled TradeModel; TRADE_ID is the other intent key,
	 * holding only an id, read when no parcel is supplied.
	 */
	public static final String TRADE_MODEL = "tradeModel";
	public static final String TRADE_ID = "tradeId";
	/**
	 * Saved-state key for the owner profile, which is still null if the owner request had not
	 * answered before saving.
	 */
	public static final String OWNER_PROFILE = "ownerProfile";
	private static final String TAG = "TradeActivity";

	private TradeModel mTrade;
	private UserModel mOwner;
	/**
	 * Every comment loaded or posted so far; it only grows by appending, and it is sorted in place
	 * before each redraw.
	 */
	private List<TradeCommentModel> mTradeComments = new ArrayList<>();
	private Button mMoreComments;
	private EditText mWriteComment;
	private Button mSendButton;
	/**
	 * Paging cursor from the last comment response's next field; it starts null, which requests
	 * the first page, and it is left unchanged when a response has no next value.
	 */
	private String mCommentsNext;
	private String mTradeId;
	private ShareActionProvider mShareActionProvider;
	/**
	 * Comment total taken from the trade, plus one for each comment posted here; it drives the
	 * header text and whether the more button is wired.
	 */
	private int mCommentsCount = 0;
	/**
	 * Limits comment submissions with a window of 5000; prepareComment only sends when attempt
	 * calls back success.
	 */
	Throttle mCommentThrottle = new Throttle(5000);

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		savedInstanceState.putParcelable(TRADE_MODEL, mTrade);
		savedInstanceState.putParcelable(OWNER_PROFILE, mOwner);
		super.onSaveInstanceState(savedInstanceState);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_trade);

		if (savedInstanceState != null && savedInstanceState.getParcelable(TRADE_MODEL) != null) {
			// On recreation, displayTrade fetches the owner and comments again. A trade that had not
			// arrived yet is fetched again from the intent's id below.
			mTrade = savedInstanceState.getParcelable(TRADE_MODEL);
			mOwner = savedInstanceState.getParcelable(OWNER_PROFILE);
			displayTrade();
		} else {
			Bundle bundle = getIntent().getExtras();
			mTrade = bundle.getParcelable(TRADE_MODEL);
			String tradeId = bundle.getString(TRADE_ID);
			if (mTrade != null) {
				displayTrade();
			} else if (tradeId != null) {
				mTradeId = tradeId;
				RestApi.getTrade(this, mTradeId, new RestApiCallback() {
					@Override
					public void success(JSONObject data) {
						mTrade = new TradeModel(data);
						displayTrade();
						// onCreateOptionsMenu inflated nothing while mTrade was null, so
						// invalidating makes it run again and add the edit and share items now.
						invalidateOptionsMenu();
					}
				});
			} else {
				Log.d(TAG, "No trade object or trade ID provided.");
			}
		}
	}

	/**
	 * Requires mTrade to be set. It seeds mCommentsCount before displayComments reads it, so the
	 * header and more button reflect the server count. The owner request and the comment fetch run
	 * side by side, and each redraws only its own section when it answers.
	 */
	private void displayTrade() {
		TradeAdapter.displayTrade(this, mTrade, R.id.trade_view);
		mCommentsCount = mTrade.getCommentCount();

		RestApi.getUser(this, mTrade.getOwner(), new RestApiCallback() {
			@Override
			public void success(JSONObject data) {
				mOwner = new UserModel(data);
				displayOwner();
			}
		});

		displayComments();
		fetchComments();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Until a trade exists the menu stays empty; the fetch-by-id path calls
		// invalidateOptionsMenu to come back here.
		if (null != mTrade) {
			getMenuInflater().inflate(R.menu.menu_trade, menu);

			// Setup the edit trade menu
			MenuItem editTradeMenu = menu.findItem(R.id.action_edit);
			editTradeMenu.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem menuItem) {
					Intent intent = new Intent(TradeActivity.this, EditTradeActivity.class);
					// The id goes under the literal key TRADE_ID, which differs from this class's
					// TRADE_ID constant, whose value is tradeId.
					intent.putExtra("TRADE_ID", mTrade.getId());
					startActivity(intent);
					return false;
				}
			});

			// Setup the share trade menu
			MenuItem menuItem = menu.findItem(R.id.action_share);
			mShareActionProvider = (ShareActionProvider) MenuItemCompat.getActionProvider(menuItem);
			// The share intent is built once, when the menu is created, from the trade id and game
			// label.
			mShareActionProvider.setShareIntent(getShareIntent());
		}
		return true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Only enable options if mTrade has been defined
		if (null != mTrade) {
			super.onPrepareOptionsMenu(menu);
			//Enable edit option if owner	
			if (mTrade.getOwner().equals(TFGlobal.getInstance(getApplicationContext()).getUser().getUserId())) {
				MenuItem item = menu.findItem(R.id.action_edit);
				item.setVisible(true);
			}
			//Enable share option
			MenuItem item = menu.findItem(R.id.action_share);
			item.setVisible(true);
		}
		return true;
	}

	private Intent getShareIntent() {
		// The route helper fills trade/%1$s with the trade id; the same string goes into the share
		// text and is parsed as the originating URI.
		String tradePath = Helper.getRoute("trade/%1$s", mTrade.getId());

		Uri uri = Uri.parse(tradePath);
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/plain");
		String shareBody = getString(R.string.trade_share_message, tradePath);
		shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
		String gameLabel = Helper.getGame(mTrade).getLabel();
		shareIntent.putExtra(Intent.EXTRA_SUBJECT, gameLabel + " trade on Traderflip");
		shareIntent.putExtra(Intent.EXTRA_ORIGINATING_URI, uri);

		return shareIntent;
	}

	private void displayOwner() {
		ImageView avatar = (ImageView) findViewById(R.id.trade_owner_avatar);
		// Picasso is only called when an avatar URL exists, so the placeholder and circle crop
		// apply only then; otherwise the view keeps the layout's image.
		if (Helper.notEmpty(mOwner.getAvatar())) {
			Picasso.with(this)
					.load(mOwner.getAvatar())
					.placeholder(R.drawable.icon_noavatar)
					.transform(new CircleTransform())
					.into(avatar);
		}
		avatar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserProfileActivity.goToProfile(TradeActivity.this, mOwner.getId());
			}
		});

		TextView name = (TextView) findViewById(R.id.trade_owner_name);
		name.setText(mOwner.getPreferredName());
		name.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				UserProfileActivity.goToProfile(TradeActivity.this, mOwner.getId());
			}
		});

		TextView online = (TextView) findViewById(R.id.trade_online);
		online.setText(getString(R.string.profile_online) + ": " + Helper.getOnlineTime(mOwner));

		LinearLayout accountList = (LinearLayout) findViewById(R.id.trade_account_ids);
		// The owner model adds its account id rows into this layout itself.
		mOwner.createAccountIds(this, accountList);
	}

	private void fetchComments() {
		// Passing the cursor fetches the page after the last one loaded; a null cursor asks for
		// the first page.
		RestApi.getTradeComment(this, mTrade.getId(), mCommentsNext, new RestApiCallback() {
			@Override
			public void success(JSONArray data, JSONObject response) {
				mTradeComments.addAll(TradeCommentModel.parseTradeComments(data));

				// optString gives an empty string when next is missing, so a missing or empty
				// cursor hides the more button and keeps the old cursor.
				String next = response.optString("next");
				if (Helper.notEmpty(next)) {
					mCommentsNext = next;
				} else {
					if (mMoreComments != null) {
						mMoreComments.setVisibility(View.GONE);
					}
				}
			}

			@Override
			public void always() {
				populateCommentList();
			}
		});
	}

	/**
	 * Rebuilds the comment views from scratch: it sorts mTradeComments, clears the container, then
	 * inflates one row per comment, so calling it after every page or post never duplicates rows.
	 */
	private void populateCommentList() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout commentList = (LinearLayout) findViewById(R.id.trade_comment_list);
		TradeCommentModel.sort(mTradeComments);
		commentList.removeAllViews();
		for (TradeCommentModel comment : mTradeComments) {
			View commentView = inflater.inflate(R.layout.view_trade_comment, commentList, false);

			UserModel commenter;
			try {
				commenter = new UserModel(comment.getOwner());
			} catch (JSONException e) {
				// If the owner data fails to parse, the comment still renders with an empty
				// UserModel as its commenter.
				commenter = new UserModel();
				e.printStackTrace();
			}
			// The click listeners capture this final copy, because commenter itself is reassigned
			// in the catch.
			final UserModel finalCommenter = commenter;
			ImageView avatar = (ImageView) commentView.findViewById(R.id.trade_comment_avatar);
			if (Helper.notEmpty(commenter.getAvatar())) {
				Picasso.with(this)
						.load(commenter.getAvatar())
						.placeholder(R.drawable.icon_noavatar)
						.transform(new CircleTransform())
						.into(avatar);
			}
			avatar.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserProfileActivity.goToProfile(TradeActivity.this, finalCommenter.getId());
				}
			});

			TextView name = (TextView) commentView.findViewById(R.id.trade_comment_name);
			name.setText(commenter.getPreferredName());
			name.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					UserProfileActivity.goToProfile(TradeActivity.this, finalCommenter.getId());
				}
			});

			// Shows the owner label on comments whose commenter id equals the trade's owner id.
			if (commenter.getId().equals(mTrade.getOwner())) {
				TextView ownerLabel = (TextView) commentView.findViewById(R.id.trade_comment_owner);
				ownerLabel.setVisibility(View.VISIBLE);
			}

			TextView note = (TextView) commentView.findViewById(R.id.trade_comment_note);
			note.setText(comment.getNote());
			// Linkify.ALL makes web addresses, email addresses, phone numbers and map addresses in
			// the note clickable.
			Linkify.addLinks(note, Linkify.ALL);

			TextView time = (TextView) commentView.findViewById(R.id.trade_comment_time);
			time.setText(Helper.timePassed(comment.getUpdated()));

			commentList.addView(commentView);
		}
	}

	/**
	 * Chooses the header by count: 0 shows the bare comments label, 1 shows "1 " plus the singular
	 * string, and any other value, e.g. 7, shows "7 " plus the comments label.
	 */
	private void updateCommentHeader() {
		TextView header = (TextView) findViewById(R.id.trade_comment_header);
		String headerText;
		switch (mCommentsCount) {
			case 0:
				headerText = getString(R.string.trade_comments);
				break;
			case 1:
				headerText = mCommentsCount + " " + getString(R.string.comment);
				break;
			default:
				headerText = mCommentsCount + " " + getString(R.string.trade_comments);
				break;
		}
		header.setText(headerText);
	}

	private void displayComments() {
		updateCommentHeader();

		mMoreComments = (Button) findViewById(R.id.trade_comment_more);
		// The more button is wired only when the count exceeds 5, e.g. 6; with 5 or fewer it keeps
		// its layout visibility. Each tap fetches the page after mCommentsNext.
		if (mCommentsCount > 5) {
			mMoreComments.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					fetchComments();
				}
			});
			mMoreComments.setVisibility(View.VISIBLE);
		}

		mWriteComment = (EditText) findViewById(R.id.trade_comment_write);
		mWriteComment.setOnKeyListener(new View.OnKeyListener() {
			@Override
			public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
				// Submit the comment if the user hits enter
				if (keyEvent.getAction() == KeyEvent.ACTION_DOWN &&
						keyCode == KeyEvent.KEYCODE_ENTER) {
					prepareComment();
					return true;
				}
				return false;
			}
		});

		mSendButton = (Button) findViewById(R.id.trade_comment_send);
		mSendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				prepareComment();
			}
		});
	}

	private void prepareComment() {
		// Input that is only whitespace trims to empty and is dropped without touching the
		// throttle.
		final String note = mWriteComment.getText().toString().trim();
		if (Helper.notEmpty(note)) {
			mCommentThrottle.attempt(this, new ThrottleCallback() {
				@Override
				public void success() {
					// The field is cleared as soon as the throttle allows the send, before the
					// server answers.
					mWriteComment.setText("");
					sendComment(note);
				}
			});
		}
	}

	private void sendComment(String note) {
		JSONObject params = new JSONObject();
		try {
			// The body sends a token from Helper under captcha_token next to the note.
			params.put("captcha_token", Helper.getBypassToken());
			params.put("note", note);

			RestApi.postTradeComment(this, mTrade.getId(), params, new RestApiCallback() {
				@Override
				public void success(JSONObject data) {
					TradeCommentModel newComment = new TradeCommentModel(data);
					// A posted comment raises the local count and is appended, then the list and
					// header are redrawn; e.g. a header reading "1 comment" becomes "2" plus the
					// comments label.
					mCommentsCount += 1;
					mTradeComments.add(newComment);
					populateCommentList();
					updateCommentHeader();
				}
			});
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
