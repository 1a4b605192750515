/*
 * Hosts a sequence of sharing screens in one container, swapping fragments and keeping the title
 * text and the add-friend button in step with whichever fragment is showing. On create it fetches
 * the user's share items on a background thread and stores them in a field exposed through
 * getSharingItems. Only after that does it place the selection fragment, on the UI thread. The
 * studies, professionals and friends screens are pushed onto the back stack so Back returns to the
 * selection. The gold gate is pushed over the friends screen when a non-gold user taps add friend.
 * Every transaction is committed allowing state loss and then flushed at once.
 */
package com.fenrovo.android.activities;

import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.fenrovo.android.Crondroid;
import com.fenrovo.android.R;
import com.fenrovo.android.fragments.GoldGateFragment;
import com.fenrovo.android.fragments.SharingFriendFragment;
import com.fenrovo.android.fragments.SharingProFragment;
import com.fenrovo.android.fragments.SharingSelectFragment;
import com.fenrovo.android.fragments.SharingStudyFragment;
import com.fenrovo.android.utils.FenrovoQuery;

import org.json.JSONObject;

/**
 * Sharing activity is the host of sharing fragment that contains begin,friend,
 * pro,and study fragments
 */
public class SharingActivity extends AppCompatActivity {

	/**
	 * Used only as the back stack entry name for the studies and professionals screens.
	 */
	private static final String TAG = "Sharing";
	private TextView activityTitle;
	private TextView addFriend;
	/**
	 * Null until the background request returns; written on the worker thread, read and replaced
	 * through the getter and setter.
	 */
	private JSONObject sharingItems;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Crondroid.setScreenOrientation(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sharing);
		activityTitle = (TextView)findViewById(R.id.sharingtitle);
		addFriend = (TextView)findViewById(R.id.tv_add_friend);

		// The fragment container stays empty here; the first fragment is added only after the
		// share items arrive.
		refreshSharingState();

	}

	public void onClickBack(View v) {
		onBackPressed();
	}

	@Override
	public void onBackPressed() {
		// Defaults are set first, and the gold gate is checked before super pops the stack. If the
		// gate is showing, popping it uncovers the friends screen, so the title and button are put
		// back to match. Any other pop, such as studies back to selection, leaves "Sharing" and a
		// hidden button.
		activityTitle.setText("Sharing");
		hideAddFriend();
		if(getSupportFragmentManager().findFragmentByTag("Gold") != null){
			activityTitle.setText("Friends");
			showAddFriend();
		}
		super.onBackPressed();
	}

	/**
	 * The selection fragment is the root and is not added to the back stack, so Back from it
	 * finishes the activity.
	 */
	private void searchSelectTransaction() {
		SharingSelectFragment sharingSelectFragment = new SharingSelectFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.replace(R.id.oracleSearchHolder, sharingSelectFragment);
		fragmentTransaction.commitAllowingStateLoss();
		executeTransaction();
	}
	
	public void studyFragmentTransaction() {
		activityTitle.setText("Studies");
		
		SharingStudyFragment fragment = new SharingStudyFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.replace(R.id.oracleSearchHolder, fragment);
		fragmentTransaction.commitAllowingStateLoss();
		executeTransaction();
	}
	
	public void proSelectTransaction() {
		activityTitle.setText("Professionals");

		SharingProFragment fragment = new SharingProFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack(TAG);
		fragmentTransaction.replace(R.id.oracleSearchHolder, fragment);
		fragmentTransaction.commitAllowingStateLoss();
		executeTransaction();
	}

	public void friendFragmentTransaction() {
		activityTitle.setText("Friends");

		SharingFriendFragment fragment = new SharingFriendFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		// The same "SHARE_FRIEND" name is used for the stack entry and the fragment tag, which is
		// how onClickAddFriend finds this fragment later.
		fragmentTransaction.addToBackStack("SHARE_FRIEND");
		fragmentTransaction.replace(R.id.oracleSearchHolder,fragment, "SHARE_FRIEND");
		fragmentTransaction.commitAllowingStateLoss();
		executeTransaction();
	}


	/**
	 * Hides the add-friend button so it cannot be tapped again while the gate covers the friends
	 * screen.
	 */
	private void goldGateTransaction(){
		activityTitle.setText("This feature requires a Gold subscription");
		hideAddFriend();

		GoldGateFragment frag = new GoldGateFragment();
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		fragmentTransaction.addToBackStack("Gold");
		fragmentTransaction.replace(R.id.oracleSearchHolder, frag, "Gold");
		fragmentTransaction.commitAllowingStateLoss();
		executeTransaction();
	}

	/**
	 * Flushes the commit synchronously so a findFragmentByTag straight after sees the new
	 * fragment. It is skipped once the activity is destroyed.
	 */
	private void executeTransaction(){
		if(!isDestroyed()) {
			getSupportFragmentManager().executePendingTransactions();
		}
	}

	private void refreshSharingState() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Runs off the UI thread and sends an empty JSON object as parameters.
					sharingItems = FenrovoQuery.apiV2("get_user_share_items",new JSONObject());
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							// The request may finish after the user has left, so no fragment is
							// added to a destroyed or finishing activity.
							if(SharingActivity.this != null && !isDestroyed() && !isFinishing()) {
								searchSelectTransaction();
							}
						}
					});

				} catch (Exception e) {
					// On failure no fragment is ever added, so the screen keeps an empty
					// container.
					Crondroid.handleError(SharingActivity.this, "", e);
				}
			}
		}
		).start();
	}

	public JSONObject getSharingItems() {
		return sharingItems;
	}

	public void setSharingItems(JSONObject sharingItems) {
		this.sharingItems = sharingItems;
	}

	public void onClickAddFriend(View v) {

		// Gold users act on the friends fragment looked up by its tag; everyone else is sent to
		// the gold gate instead.
		if(FenrovoQuery.isGold()) {
			SharingFriendFragment fragment = (SharingFriendFragment)getSupportFragmentManager()
					.findFragmentByTag("SHARE_FRIEND");
			fragment.addFriend();
		}
		else {
			goldGateTransaction();
		}
	}

	public void showAddFriend() {
		addFriend.setVisibility(View.VISIBLE);
	}

	public void hideAddFriend() {
		addFriend.setVisibility(View.GONE);
	}

}
