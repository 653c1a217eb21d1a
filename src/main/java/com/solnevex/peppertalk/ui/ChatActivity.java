/*
 * Hosts one conversation: a chat fragment does the messaging, while this activity fills the
 * toolbar with the participant and topic, slides in an error bar for network problems and routes
 * back navigation. Startup data comes from the launching intent's extras or, on recreation, from
 * the copy of those extras saved under the "bundle" key. getDataFromBundle binds the toolbar
 * views, points the fragment at the conversation and only then sets up the toolbar, because the
 * toolbar reads names from the fragment. The activity stays on the event bus from onCreate to
 * onDestroy and reacts to connection and network state events.
 */
package com.solnevex.peppertalk.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.NavUtils;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.ConnectionStateEvent;
import com.solnevex.peppertalk.events.NetworkStateEvent;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.util.Utils;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

public class ChatActivity extends AppCompatActivity
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    private final String TAG =
            "ChatActivity.class";
    /**
     * Values of the CHAT_DO_TEXT extra as read by doText: SEND_TEXT sends the CHAT_TEXT extra,
     * POPULATE_TEXT only pre-fills it, and any other value, including the default 0, does neither.
     */
    public static final int SEND_TEXT = 1;
    public static final int POPULATE_TEXT = 2;

    /**
     * Keys of the extras read by getDataFromBundle.
     */
    public static final String CHAT_USER_ID = "chat_user_id";
    public static final String CHAT_TEXT = "chat_text";
    public static final String CHAT_DO_TEXT = "chat_do_text";
    public static final String CHAT_TOPIC_ID = "chat_topic_id";
    public static final String CHAT_TOPIC_TITLE = "chat_topic_title";
    public static final int REQUEST_LOCATION_CODE = 1001;

    public static final int NOTIFICATION_REQUEST_CODE = 9001;
    ChatPepperFragment mChatPepperFragment;
    TextView mTextUserName;
    TextView mTextTitle;
    TextView mTextConnecting;
    /**
     * Text and action taken from the latest bundle and consumed by doText.
     */
    private String mText;
    private int mDoText;
    /**
     * The error bar's visibility is the flag showTopBarError and hideTopBarError test, so the same
     * bar is not animated in twice.
     */
    View mViewError;
    TextView mTextError;
    ImageButton mButtonBack;

    /**
     * Keeps the toolbar name in step with participant info the fragment reports after the first
     * setupToolbar.
     */
    private final ChatPepperFragment.ChatFragmentListener mChatListener =
            new ChatPepperFragment.ChatFragmentListener() {
                @Override
                void onParticipantInfo(Participant participant) {
                    super.onParticipantInfo(participant);
                    updateParticipant(participant);
                }
            };

    /**
     * Expects a non-null bundle: an intent started without extras makes getExtras return null, and
     * the first getString call then fails.
     */
    private void getDataFromBundle(Bundle extras) {
        String withId = extras.getString(CHAT_USER_ID);
        String topicId = extras.getString(CHAT_TOPIC_ID);
        String topicTitle = extras.getString(CHAT_TOPIC_TITLE);
        mText = extras.getString(CHAT_TEXT);
        // A missing CHAT_DO_TEXT extra reads as 0, which matches neither action in doText.
        mDoText = extras.getInt(CHAT_DO_TEXT, 0);
        loadViews();

        // The fragment is declared in the layout set in onCreate, so this lookup needs
        // setContentView to have run; chatWith must come before setupToolbar, which reads the
        // topic and participant from it.
        mChatPepperFragment = (ChatPepperFragment)
                getSupportFragmentManager().findFragmentById(R.id.pt_fragment_chat);
        mChatPepperFragment.setChatFragmentListener(mChatListener);
        mChatPepperFragment.chatWith(this, withId, topicId, topicTitle);
        setupToolbar();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be applied before super.onCreate and setContentView so the inflated
        // views use it.
        setTheme(Utils.getSettings().getTheme(this));
        super.onCreate(savedInstanceState);
        // Registration lasts until onDestroy, so events also arrive while the activity is stopped.
        BusProvider.getEventBus().register(this);
        setContentView(R.layout.pt_activity_chat);
        // Bound before getDataFromBundle and checkForNetwork, which both reach the error views.
        mViewError =  findViewById(R.id.pt_layout_error);
        mTextError = (TextView) findViewById(R.id.pt_textView_error);

        // Restored state holds the extras that onSaveInstanceState stored, so the same
        // conversation is reopened.
        if (savedInstanceState != null) {
            Bundle bundle = savedInstanceState.getBundle("bundle");
            getDataFromBundle(bundle);

        } else {
            Bundle extras = getIntent().getExtras();
            getDataFromBundle(extras);
            doText();
        }

        // Sets the bar for the network state at startup; later changes arrive as
        // NetworkStateEvent.
        checkForNetwork();

    }

    private void loadViews() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.pt_toolbar_chat);
        mTextUserName = (TextView) toolbar.findViewById(R.id.pt_textView_user_name);
        mTextTitle = (TextView) toolbar.findViewById(R.id.pt_textView_topic_title);
        mTextConnecting = (TextView) toolbar.findViewById(R.id.pt_textView_connecting);
        mButtonBack = (ImageButton)toolbar.findViewById(R.id.pt_button_back);

    }

    //Set the values of the toolbar.
    private void setupToolbar() {
        String title = mChatPepperFragment.getTopicTitle();
        String user = mChatPepperFragment.getParticipantName();
        // Falls back to the participant id while the fragment has no name; updateParticipant
        // applies the same rule.
        if (TextUtils.isEmpty(user)) {
            user = mChatPepperFragment.getParticipantId();
        }
        mTextUserName.setText(user);
        // With no topic the title row is removed and the user name is enlarged to fill the
        // toolbar. A later intent with a topic brings both back.
        if (TextUtils.isEmpty(title)) {
            mTextUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_size_xmedium));
            mTextTitle.setVisibility(View.GONE);
        }else{
            mTextUserName.setTextSize(TypedValue.COMPLEX_UNIT_PX,
                    getResources().getDimension(R.dimen.text_size_medium));
            mTextTitle.setVisibility(View.VISIBLE);
            mTextTitle.setText(title);
        }
        // Toolbar text and back arrow are white on a dark primary color and black on a light one,
        // so they contrast with it.
        int themeColor = Utils.getThemePrimaryColor(this);
        if (Utils.isColorDark(themeColor)) {
            mTextUserName.setTextColor(Color.WHITE);
            mTextConnecting.setTextColor(Color.WHITE);
            // The icon is wrapped, tinted, unwrapped and set back on the button to recolor it.
            Drawable normalDrawable = DrawableCompat.wrap(mButtonBack.getDrawable());
            DrawableCompat.setTint(normalDrawable, Color.WHITE);
            DrawableCompat.unwrap(normalDrawable);
            mButtonBack.setImageDrawable(normalDrawable);

        } else {
            mTextUserName.setTextColor(Color.BLACK);
            mTextConnecting.setTextColor(Color.BLACK);
            Drawable normalDrawable = DrawableCompat.wrap(mButtonBack.getDrawable());
            DrawableCompat.setTint(normalDrawable, Color.BLACK);
            DrawableCompat.unwrap(normalDrawable);
            mButtonBack.setImageDrawable(normalDrawable);

        }
        // The toolbar button behaves like the system back key, including the up-intent handling in
        // onBackPressed.
        mButtonBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the intent makes onSaveInstanceState and onBackPressed see the new extras
        // instead of the ones the activity started with.
        setIntent(intent);
        Bundle extras = intent.getExtras();
        getDataFromBundle(extras);
        doText();
    }

    /**
     * Sends or pre-fills the text the intent carries. Not called on a restore from saved state,
     * so a text is sent only once.
     */
    private void doText() {
        if (mDoText == SEND_TEXT) {
            mChatPepperFragment.sendText(mText);
        } else if (mDoText == POPULATE_TEXT) {
            mChatPepperFragment.populateText(mText);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Saves the current intent's extras, not view state; onCreate feeds them back through
        // getDataFromBundle.
        outState.putBundle("bundle",getIntent().getExtras());
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Passes null as the active conversation while this screen is paused.
        Utils.setActiveConversation(this, null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BusProvider.getEventBus().unregister(this);

    }

    @Override
    public void onBackPressed() {
        // Hides the keyboard of the focused view before leaving.
        Utils.setImeVisibility(getCurrentFocus(), false);
        // An intent parcelled under EXTRA_INTENT is where back leads: it is navigated up to when a
        // new task must be built, otherwise started directly, and this activity then finishes
        // through the default handling. Without it back behaves as usual.
        Intent upIntent = getIntent().getParcelableExtra(Intent.EXTRA_INTENT);
        if(upIntent == null){
            super.onBackPressed();
        } else{
            if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
                NavUtils.navigateUpTo(this, upIntent);
            }else{
                startActivity(upIntent);
            }
            super.onBackPressed();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }


    /***Validates conversation data***/
    private void validateData(String to, String from) {
        if (to == null) {
            showTopBarError(getString(R.string.pt_error_invalid_user));
        } else if (from == null) {
            showTopBarError(getString(R.string.pt_error_invalid_user));
        } else {
            hideTopBarError(getString(R.string.pt_error_invalid_user));

        }
    }

    private void checkForNetwork() {
        // Checked once at startup; the bar text tells hideTopBarError which error it may remove.
        if (!IOUtils.isNetworkAvailable(this)){
            showTopBarError(getString(R.string.pt_error_no_internet));
        }else{
            hideTopBarError(getString(R.string.pt_error_no_internet));
        }
    }

    private void showTopBarError(final String error) {
        // While the bar is shown, a second error keeps the current text and no new animation
        // starts; otherwise the fragment is told there is no network first.
        if (mViewError.getVisibility() == View.VISIBLE) return;
        mChatPepperFragment.noNetwork();
        mTextError.setText(error);
        // Moves the bar from 0 to 1 pixel over 800 ms; the bar appears when the animation starts
        // because visibility is switched in onAnimationStart.
        ObjectAnimator animator = ObjectAnimator.ofFloat(mViewError,"translationY",0,1);
        animator.setDuration(800);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
                mViewError.setVisibility(View.VISIBLE);

            }

            @Override
            public void onAnimationEnd(Animator animator) {

            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }

    private void hideTopBarError(final String error) {
        // The fragment is told the network is back whenever the bar is visible, but the bar only
        // hides when it shows this same text, so a different error stays on screen.
        if (mViewError.getVisibility() != View.VISIBLE) return;
        mChatPepperFragment.networkAvailable();
        if (!mTextError.getText().toString().equals(error)) return;
        ObjectAnimator animator = ObjectAnimator.ofFloat(mViewError,"translationY",1,0);
        animator.setDuration(800);
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animator) {
            }

            @Override
            public void onAnimationEnd(Animator animator) {
                // The bar becomes GONE only when the 800 ms animation ends, so until then it still
                // counts as visible.
                mViewError.setVisibility(View.GONE);

            }

            @Override
            public void onAnimationCancel(Animator animator) {
            }

            @Override
            public void onAnimationRepeat(Animator animator) {

            }
        });
        animator.start();
    }


    /**
     * Ignored until loadViews has bound the toolbar; the view work is posted with runOnUiThread so
     * the bus may deliver from another thread.
     */
    public void onEvent(final ConnectionStateEvent event) {
        if (mTextConnecting == null) return;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The label is visible only in state 1; states 0 and 2 set a text and hide it, and
                // other values change nothing.
                switch (event.getState()) {
                    case 0: // connection failed
                        mTextConnecting.setVisibility(View.GONE);
                        mTextConnecting.setText("Connection Failed");
                        break;
                    case 1: // connecting
                        mTextConnecting.setVisibility(View.VISIBLE);
                        mTextConnecting.setText(R.string.pt_connecting);
                        break;
                    case 2: // connected
                        mTextConnecting.setVisibility(View.GONE);
                        mTextConnecting.setText("Connected");

                        break;
                }
            }
        });
    }

    public void onEvent(NetworkStateEvent event) {
        // No connection shows the no-internet bar; wifi or mobile hides it only if that bar shows
        // the no-internet text. Other statuses are ignored.
        switch (event.getStatus()) {
            case TYPE_NOT_CONNECTED:
                showTopBarError(getString(R.string.pt_error_no_internet));
                break;
            case TYPE_WIFI:
            case TYPE_MOBILE:
                hideTopBarError(getString(R.string.pt_error_no_internet));
                break;
        }
    }

    /**Google api callback**/
    @Override
    public void onConnected(Bundle bundle) {}

    /**Google api callback**/
    @Override
    public void onConnectionSuspended(int cause) {}

    /**Google api callback**/
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {}

    public void updateParticipant(Participant participant) {
        // Skipped before the toolbar views are bound; otherwise the name falls back to the id as
        // in setupToolbar.
        if (mTextUserName == null) return;
        String user = participant.getName();
        if (TextUtils.isEmpty(user)) user = participant.getId();
        mTextUserName.setText(user);
    }


}
