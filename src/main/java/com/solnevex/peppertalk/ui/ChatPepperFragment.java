/*
 * Runs the chat screen for one conversation between the registered user and one participant, a
 * user or a group, on one topic. getInstance and chatWith encode the ids, then loadConversation
 * loads or creates the Conversation, builds placeholder participant and topic objects and asks
 * ParticipantHandler for the participant's full data. Messages reach the list through a
 * CursorLoader feeding ChatPepperAdapter, and loadAdapter decides whether to refresh, insert or
 * scroll. Text, location and image messages all go through sendMessage, and typing state goes
 * through setTypingStatus; both post TalkMessageEvent.Outgoing on the shared event bus. Incoming
 * typing events and message state updates arrive on that bus, which the fragment joins in onCreate
 * and leaves in onDestroy. getInstance calls chatWith before the fragment is attached, so that
 * first loadData call does nothing and onResume starts the real load.
 */
package com.solnevex.peppertalk.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.Group;
import com.solnevex.peppertalk.Participant;
import com.solnevex.peppertalk.PepperTalk;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.Settings;
import com.solnevex.peppertalk.User;
import com.solnevex.peppertalk.events.BusProvider;
import com.solnevex.peppertalk.events.TalkMessageEvent;
import com.solnevex.peppertalk.events.TypingEvent;
import com.solnevex.peppertalk.io.AbstractTalkContract;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.TalkContract;
import com.solnevex.peppertalk.io.model.TalkMessage;
import com.solnevex.peppertalk.io.model.TalkPayload;
import com.solnevex.peppertalk.io.model.TalkTopic;
import com.solnevex.peppertalk.ui.views.ChatRecycleItemAnimator;
import com.solnevex.peppertalk.ui.views.PepperPopupMenu;
import com.solnevex.peppertalk.ui.views.RecyclerViewPositionHelper;
import com.solnevex.peppertalk.util.ImageUtils;
import com.solnevex.peppertalk.util.Logger;
import com.solnevex.peppertalk.util.Utils;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlacePicker;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Acts as the LoaderCallbacks for the single MessageQuery._TOKEN loader started in getMessages.
 */
public class ChatPepperFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>{
    //Tag
    protected final String TAG = "ChatPepper.class";

    /**
     * Passed to startActivityForResult by onLocationClicked and matched again in onActivityResult
     * to route the result to sendLocation.
     */
    public static final int REQUEST_LOCATION_CODE = 1001;

    //Users Data
    private String mRegisteredUserId; //current registered user

    //Conversation
    private Conversation mConversation; //active conversation
    /**
     * Starts as a bare Group or User carrying only the encoded id, and is replaced by the full
     * object once ParticipantHandler reports it.
     */
    private Participant mParticipant; //active participant
    /**
     * Decoded copy of mParticipant, rebuilt each time mParticipant changes; the public getters and
     * the listener only ever see this form.
     */
    private Participant mDecodedParticipant;
    /**
     * Holds the same id and title as the conversation's topic, and is read when payloads are built
     * and when typing events are matched.
     */
    private TalkTopic mTopic = null; //active conversation topic

    //boolean flag
    private boolean isFetchParticipantInfo = true; //flag to fetch participant data

    //Callbacks
    private ChatFragmentListener mChatFragmentListener;

    /**
     * chatWith runs here before attachment, so only the conversation state is set up at this
     * point; the list and loader are filled later by onResume.
     */
    public static ChatPepperFragment getInstance(Context context, String userId, String topicId, String topicTitle){
        ChatPepperFragment fragment = new ChatPepperFragment();
        fragment.chatWith(context,userId,topicId, topicTitle);
        return fragment;
    }

    /**
     * The user id is checked first, so a call with both values null fails with the
     * NullPointerException about the user.
     */
    private void validateData(String user, String registeredUserId){
        if(user == null){
            throw new NullPointerException("User is Null");
        }
        if(registeredUserId == null){
            throw new IllegalArgumentException("PepperTalk not initialized");
        }
    }

    /**
     * Encodes the registered user id and the participant id before anything else, so every later
     * comparison uses encoded ids.
     */
    public void chatWith(Context context,String user, String topicId, String topicTitle){
        String registeredUser = Utils.encode(PepperTalk.getInstance(context).getUserId());
        validateData(user,registeredUser);
        //encode the user id if needed
        String participantId = Utils.getParticipantIdEncoded(user);
        // A null topicId becomes the hash of the encoded participant id; setTypingStatus and the
        // typing handler treat that hash as the default topic.
        String cleanTopicId = topicId;
        if(null == cleanTopicId) {
            cleanTopicId = IOUtils.getHash(participantId);
        }
        loadConversation(context,participantId,registeredUser,cleanTopicId,topicTitle);
    }

    /**
     * The stored conversation is looked up by the decoded participant id. A new one starts with
     * zero unread, while a found one keeps its stored fields except the title, which is always
     * replaced by topicTitle, even when topicTitle is null.
     */
    private void loadConversation(Context context,String participantId,String registeredUser, String topicId, String topicTitle) {
        UiDataHandler uiDataHandler = new UiDataHandler(context,registeredUser);

        mConversation = uiDataHandler.getConversation(Utils.getParticipantIdDecoded(participantId),topicId);
        if(mConversation == null){
            mConversation = new Conversation();
            mConversation.setUserId(participantId);
            mConversation.setTopicId(topicId);
            mConversation.setTopicTitle(topicTitle);
            mConversation.setUnRead(0);
        }else {
            mConversation.setTopicTitle(topicTitle);
        }

        //registered user
        mRegisteredUserId = registeredUser;

        //init
        isFetchParticipantInfo = true;

        //create participant object
        if(Utils.isGroupId(participantId))
            mParticipant = new Group();
        else
            mParticipant = new User();

        // Until the lookup below answers, the participant is known only by its encoded id.
        mParticipant.setId(participantId);
        mDecodedParticipant = Utils.getParticipantDecoded(mParticipant);
        mConversation.setParticipant(mParticipant);

        //create topic object
        mTopic = new TalkTopic();
        mTopic.setId(topicId);
        mTopic.setTitle(topicTitle);
        mConversation.setTopic(mTopic);


        // The handler joins its bus before the lookup starts and leaves it in onDestroy.
        mParticipantHandler.registerBus();
        // Found and not-found act only once for each loadConversation call, because each clears
        // isFetchParticipantInfo. Updated acts on every change to the current participant.
        mParticipantHandler.getParticipant(context, mConversation.getUserId(), new ParticipantHandler.ParticipantCallback() {

            @Override
            public void onParticipantFound(Participant participant) {
                //Check for flag isFetchParticipantInfo.
                if(isFetchParticipantInfo){
                    // The lookup can answer before or after the view exists, so the error view is
                    // touched only while attached.
                    if(isAdded())
                        hideError();

                    // Cached so that a typing event from this participant can be shown without
                    // another lookup.
                    mParticipants.put(participant.getId(), participant);
                    updateParticipant(participant);
                    isFetchParticipantInfo = false; //Do not fetch again
                }
            }

            @Override
            public void onParticipantUpdated( Participant participant) {
                // Compared with the current participant only, so updates for other ids, such as
                // group members fetched for typing, are ignored here.
                if(participant.getId().equals(mParticipant.getId())){
                    mParticipants.put(participant.getId(),participant);
                    updateParticipant(participant);
                    updateChatBubbles(participant);
                    isFetchParticipantInfo = false; //Do not fetch again
                }
            }

            @Override
            public void onParticipantNotFound() {
                // Reached only if no earlier answer cleared the flag; a late not-found after a
                // found is ignored.
                if(isFetchParticipantInfo) {
                    showError();
                    isFetchParticipantInfo = false; //Do not fetch again
                }
            }

            //Update the participants info
            private void updateParticipant(Participant participant){
                // All three fields are kept in step, because getters, payloads and the listener
                // each read a different one.
                mParticipant = participant;
                mConversation.setParticipant(participant);
                mDecodedParticipant = Utils.getParticipantDecoded(participant);
                if(mChatFragmentListener != null){
                    mChatFragmentListener.onParticipantInfo(mDecodedParticipant);
                }
            }

            // A full refresh, so every bubble rebinds with the new participant data; it is skipped
            // when no view or adapter exists yet.
            private void updateChatBubbles(Participant participant){
                if(isAdded()) {
                    if (mRecyclerView != null && mRecyclerView.getAdapter() != null) {
                        mRecyclerView.getAdapter().notifyDataSetChanged();
                    }
                }
            }
        });

        //set conversation active.
        Utils.setActiveConversation(context, mConversation);

        //Load data
        loadData(context);
    }

    /**
     * Each of these getters returns null before loadConversation has run, and otherwise reads the
     * decoded form.
     */
    public Participant getParticipant() {
        return (mParticipant == null) ? null : mDecodedParticipant;
    }

    public String getParticipantId() {
        return (mParticipant == null) ? null : mDecodedParticipant.getId();
    }

    public String getParticipantName() {
        return (mParticipant == null) ? null : mDecodedParticipant.getName();
    }

    public String getTopicTitle() {
        return (mConversation == null) ? null : mConversation.getTopicTitle();
    }

    public String getTopicId() {
        return (mConversation == null) ? null : mConversation.getTopicId();
    }


    /**
     * Moves the cursor to its last row and returns the uuid and sender from the MESSAGE_UUID and
     * MESSAGE_FROM columns. The cursor is left on that row. The cursor must not be empty.
     */
    private String[] getLastMessage(Cursor cursor) {
        //Get Last message: uuid and sender
        cursor.moveToLast();
        String[] values = new String[2];
        values[0] = cursor.getString(MessageQuery.MESSAGE_UUID);
        values[1] = cursor.getString(MessageQuery.MESSAGE_FROM);
        return values;
    }

    /**
     * Cache keyed by encoded participant id, filled by the conversation lookup and by typing
     * lookups, and read by fetchParticipantAndShowTyping.
     */
    Map<String,Participant> mParticipants = new HashMap<>();
    /**
     * A single handler serves both the conversation lookup and the one-off typing lookups; the
     * typing callbacks remove themselves after answering.
     */
    final ParticipantHandler mParticipantHandler = new ParticipantHandler();

    /**
     * Adds top padding equal to pt_error_height to the whole screen; networkAvailable sets it back
     * to zero. Both do nothing before onCreateView.
     */
    public void noNetwork(){
        if(mViewMain != null){
            mViewMain.setPadding(0,mViewMain.getContext().getResources().getDimensionPixelSize(R.dimen.pt_error_height),0,0);
        }
    }

    public void networkAvailable(){
        if(mViewMain != null){
            mViewMain.setPadding(0,0,0,0);
        }
    }

    /**
     * Swaps the list and the input row for a full-screen invalid-user message. It relies on
     * mRecyclerView and mViewMessage, which loadRecycleView sets together with
     * mViewErrorFillScreen.
     */
    private void showError() {
        if(mViewErrorFillScreen != null) {
            mViewErrorFillScreen.setVisibility(View.VISIBLE);
            ImageView imageView = (ImageView) mViewErrorFillScreen.findViewById(R.id.pt_imageView_error);
            TextView textErrorTitle = (TextView) mViewErrorFillScreen.findViewById(R.id.pt_textView_error_title);
            TextView textErrorText = (TextView) mViewErrorFillScreen.findViewById(R.id.pt_textView_error_text);


            //change error bg, icon
            imageView.setImageResource(R.drawable.pt_male_large);

            //change error message
            textErrorTitle.setText(R.string.pt_invalid_user_title);
            textErrorText.setText(R.string.pt_invalid_user_text);

            //manage views
            mRecyclerView.setVisibility(View.GONE);
            mViewMessage.setVisibility(View.GONE);
        }
    }

    /**
     * The reverse of showError, and public, so a host can restore the chat views as well.
     */
    public void hideError() {
        if(mViewErrorFillScreen != null) {
            mViewErrorFillScreen.setVisibility(View.GONE);

            //manage views
            mRecyclerView.setVisibility(View.VISIBLE);
            mViewMessage.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Does nothing before attachment or without a registered user. Each call builds a new adapter
     * with no cursor and restarts the loader, so the list is refilled from the query every time
     * onResume runs.
     */
    private void loadData(Context context){
        if(isAdded()){
            //init the adapter
            if(mRegisteredUserId!=null){
                //Inflate the adapter
                mChatsAdapter = new ChatPepperAdapter(context,null,mRegisteredUserId);
                mChatsAdapter.setCurrentUser(mRegisteredUserId);
                // mRecyclerView is null before onCreateView; in that case the adapter set in
                // loadRecycleView stays in place until the next loadData.
                if(mRecyclerView != null){
                    mRecyclerView.setAdapter(mChatsAdapter);
                }

                //Start loading the data
                getMessages();
            }
        }
    }

    /**
     * The extras carry a reset flag, the encoded participant id as "who" and the topic id as
     * "what"; PepperTalk.handleNotification uses them to clear counts for this conversation.
     * Nothing is sent before a conversation exists.
     */
    private void resetNotification(){
        //Reset the notif counts
        if (null != mConversation) {
            //reset notification
            Intent resetIntent = new Intent();
            resetIntent.putExtra("reset", true);
            resetIntent.putExtra("who", mConversation.getUserId());
            resetIntent.putExtra("what", mConversation.getTopicId());
            PepperTalk.getInstance(getActivity()).handleNotification(resetIntent);
        }
    }

    /**
     * setRetainInstance(true) keeps this instance, and with it the conversation state set by
     * chatWith before attachment, when the activity is recreated. The animations loaded here are
     * reused by the text watcher for every show and hide of the send button.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        setRetainInstance(true);
        mContext = activity;
        mImageUtils = new ImageUtils(activity.getApplicationContext());

        // Load Animations
        mAnimationFadeIn = AnimationUtils.loadAnimation(activity, R.anim.pt_scale_fade_in);
        mAnimationFadeOut = AnimationUtils.loadAnimation(activity, R.anim.pt_scale_fade_out);
    }

    public void setChatFragmentListener(ChatFragmentListener listener){
        this.mChatFragmentListener = listener;
    }

    /**
     * Registration makes both onEventMainThread handlers receive bus events. With a retained
     * instance this happens once, not once for each activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Register bus
        BusProvider.getEventBus().register(this);
    }

    /**
     * Marks this conversation as active, clears its notifications and reloads messages each time
     * the screen returns; onPause clears the active conversation again.
     */
    @Override
    public void onResume() {
        super.onResume();

        //Re-assing active.
        Utils.setActiveConversation(getActivity(), mConversation);

        //Reset notification
        resetNotification();

        //load data
        loadData(getActivity());
    }

    /**
     * Sets the active conversation to null, so no conversation stays marked active while the
     * screen is paused.
     */
    @Override
    public void onPause() {
        super.onPause();

        //unset active
        Utils.setActiveConversation(getActivity(), null);
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        //Unregister bus
        if (BusProvider.getEventBus().isRegistered(this))
            BusProvider.getEventBus().unregister(this);

        //unregister bus
        mParticipantHandler.unregisterBus();
    }

    //Views
    View mViewMain;
    View mViewErrorFillScreen;
    RecyclerView mRecyclerView;
    ChatPepperAdapter mChatsAdapter;
    RecyclerViewPositionHelper mPositionHelper;
    View mViewMessage;
    EditText mEditTextMessage;
    ImageButton mImageButtonSend;
    ImageButton mImageButtonAttach;
    TextView mTextViewUserStatus;
    /**
     * Built by getMessages and read by onCreateLoader; it stays null until participant and topic
     * are known.
     */
    Uri mMessagesUri;
    /**
     * Set in onAttach; the loader, MessageBuilder, image handling and the place lookup all use it.
     */
    Context mContext;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view setup is split: loadRecycleView handles the list and error views here, and
        // onViewCreated handles the input row.
        mViewMain = inflater.inflate(R.layout.pt_fragment_chat, container, false);

        //get all view
        loadRecycleView(mViewMain);
        return mViewMain;
    }

    /**
     * The list is set up here with an empty adapter; loadData later replaces that adapter, and
     * mPositionHelper is kept for the scroll checks in loadAdapter.
     */
    private void loadRecycleView(View view){
        //get views
        mViewErrorFillScreen = view.findViewById(R.id.pt_layout_error);
        mViewMessage = view.findViewById(R.id.pt_layout_message);

        //recycler view
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pt_recycle_chats);

        mChatsAdapter = new ChatPepperAdapter( view.getContext(), null , mRegisteredUserId);
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(view.getContext(), LinearLayoutManager.VERTICAL,false);
        // Stacking from the end fills a short list from the bottom, where the newest messages are.
        linearLayoutManager.setStackFromEnd(true);

        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mChatsAdapter);
        mRecyclerView.setItemAnimator(new ChatRecycleItemAnimator()); //item animator
        mPositionHelper = RecyclerViewPositionHelper.createHelper(mRecyclerView);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // The popup menu is built before validateMoreOptionsMenu and setListeners, because both of
        // them use mPopShareMenu.
        mEditTextMessage = (EditText) view.findViewById(R.id.pt_editText_message);
        mImageButtonAttach = (ImageButton) view.findViewById(R.id.pt_imageButton_attach);

        //popup menu
        mPopShareMenu = new PepperPopupMenu(view.getContext(), mImageButtonAttach, Gravity.BOTTOM);
        mPopShareMenu.inflate(R.menu.pt_menu_attach);

        //validate shareMenu
        validateMoreOptionsMenu(mPopShareMenu);

        mImageButtonSend = (ImageButton) view.findViewById(R.id.pt_button_send);
        mTextViewUserStatus = (TextView) view.findViewById(R.id.pt_textView_user_status);
        // Hidden until a typing event for this conversation arrives.
        mTextViewUserStatus.setVisibility(View.GONE); //by default

        //set listeners
        setListeners();
    }

    /**
     * Hides the image share item when images are off, and the location item when locations are off
     * or the manifest has no geo API key. size starts at the item count and drops for each item
     * hidden by settings; for example, two share items both disabled in settings give 0, and the
     * attach button is hidden.
     */
    private void validateMoreOptionsMenu(PepperPopupMenu menu){
        //menus
        Settings settings = Utils.getSettings();

        //validate Google map api key
        String keyGeo = null;
        try {
            // ApplicationInfo.metaData is null when the manifest declares no meta-data, so the
            // NullPointerException branch also leaves keyGeo null.
            ApplicationInfo ai = getActivity().getPackageManager().getApplicationInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = ai.metaData;
            keyGeo = bundle.getString("com.google.android.geo.API_KEY", null);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.D( "Failed to load meta-data, NameNotFound: " + e.getMessage());
        } catch (NullPointerException e) {
            Logger.D( "Failed to load meta-data, NullPointer: " + e.getMessage());
        }

        //search the list
        boolean isLocationEnabled = settings.isLocationsEnabled(getActivity());
        boolean isImageEnabled  = settings.isImagesEnabled(getActivity());


        //valid
        int size = menu.getMenu().size();
        // The loop reads the menu's own size on every pass; size is only the counter used for the
        // check after the loop.
        for(int i = 0; i< menu.getMenu().size(); i++){
            MenuItem item = menu.getMenu().getItem(i);
            int itemId = item.getItemId();
            if(itemId == R.id.pt_share_image && !isImageEnabled){
                item.setVisible(false);
                size--;
            }else if(itemId == R.id.pt_share_location && !isLocationEnabled){
                item.setVisible(false);
                size--;
            }

            // This check is separate from the ones above, so a missing key hides the location item
            // even when settings allow locations.
            if(itemId == R.id.pt_share_location && keyGeo == null){
                item.setVisible(false);
            }
        }

        // INVISIBLE rather than GONE keeps the button's space in the input row.
        if(size == 0){
            mImageButtonAttach.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Returns early until loadConversation has set all three fields. restartLoader with
     * MessageQuery._TOKEN discards any earlier query so the cursor follows the current participant
     * and topic.
     */
    private void getMessages(){
        if(mParticipant == null || mTopic == null || mConversation == null) {
            return;
        }

        final String participantId = mParticipant.getId();
        final String topicId = mTopic.getId();

        //Create uri
        mMessagesUri = TalkContract.addCallerIsSyncAdapterParameter(
                AbstractTalkContract.Messages.with(mContext).buildMessageParticipantTopicJoinUser(participantId, topicId)
        );

        //Start loading
        getLoaderManager().restartLoader(MessageQuery._TOKEN, null, this);
    }

    /**
     * Must run after onViewCreated has found all views and built mPopShareMenu.
     */
    private void setListeners(){
        //popup menu listener
        mPopShareMenu.setOnMenuItemClickListener(new PepperPopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                return onMenuShareItemClick(item);
            }
        });

        // The attach button only opens the popup; the choice is handled by onMenuShareItemClick.
        mImageButtonAttach.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //show menu
                mPopShareMenu.show();
            }
        });

        //add text watcher
        mEditTextMessage.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // The visibility checks make the fade and the typing event fire only on a change:
                // from empty to non-empty sends typing-on once, and from non-empty to empty sends
                // typing-off once. mTypeStatus guards against repeats as well.
                if (!TextUtils.isEmpty(charSequence)) {
                    if(mImageButtonSend.getVisibility() == View.INVISIBLE || mImageButtonSend.getVisibility() == View.GONE) {

                        // The button is made visible at the start of the fade-in, so it shows
                        // while fading in; on fade-out it stays visible until the animation ends
                        // and only then becomes GONE.
                        mAnimationFadeIn.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                                mImageButtonSend.setVisibility(View.VISIBLE);
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {

                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        mImageButtonSend.startAnimation(mAnimationFadeIn);

                        //Set typing on
                        onTypingOn();
                    }
                } else {
                    if(mImageButtonSend.getVisibility() == View.VISIBLE) {
                        mAnimationFadeOut.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                mImageButtonSend.setVisibility(View.GONE);
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                        mImageButtonSend.startAnimation(mAnimationFadeOut);

                        onTypingOff();
                    }
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        // Sends the raw text, and sendText ignores an empty string. Clearing the field afterwards
        // makes the watcher see empty text, which hides the button and sends typing-off.
        mImageButtonSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //get text and send to the user
                String message = mEditTextMessage.getText().toString();
                sendText(message);
                TextKeyListener.clear(mEditTextMessage.getText());
            }
        });
    }


    /**
     * The listener is an abstract class with a package-private no-op method, and receives the
     * decoded participant each time the participant data changes.
     */
    public abstract static class ChatFragmentListener{
        void onParticipantInfo(Participant participant) {
        }
    }

    PepperPopupMenu mPopShareMenu;
    Animation mAnimationFadeIn;
    Animation mAnimationFadeOut;

    //Gets called when item clicked from message share menu
    private boolean onMenuShareItemClick(MenuItem menuItem){
        int itemId = menuItem.getItemId();
        if (itemId == R.id.pt_share_image) {
            onImageClicked();
            return true;
        }
        if (itemId == R.id.pt_share_location) {
            onLocationClicked();
            return true;
        }
        mPopShareMenu.dismiss();
        return true;
    }


    private ImageUtils mImageUtils;

    /**
     * The result comes back with request code 1002. When it has no intent, onActivityResult reads
     * the uri from the same mImageUtils instance.
     */
    private void onImageClicked(){
        Intent intent = mImageUtils.getIntents("Select Image");
        startActivityForResult(intent, 1002);
    }

    /**
     * When Play services cannot be used, the exceptions are only printed and no picker starts.
     */
    private void onLocationClicked(){
        PlacePicker.IntentBuilder builder = new PlacePicker.IntentBuilder();
        try {
            startActivityForResult(builder.build(getActivity().getApplicationContext()), REQUEST_LOCATION_CODE);
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        }

    }

    /**
     * Only RESULT_OK is acted on; a cancelled or failed picker falls through both switches and
     * sends nothing.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                switch (requestCode) {
                    case REQUEST_LOCATION_CODE:
                        sendLocation(data);
                        break;
                    case 1002:
                        //image returned in the result intent
                        int code = 1004;
                        if(data == null){
                            //image stored at the uri prepared before picking
                            Uri uri = mImageUtils.getSelectedUri();
                            data = new Intent();
                            data.setData(uri);
                            code = 1003;
                        }
                        sendImage(data, code);
                        break;
                }
                break;
        }
    }

    //Send message
    private void sendMessage(String uuid,String text, JsonObject messageData, boolean shouldNotifyServer){

        // Returns silently until participant, registered user and topic are set. The payload is
        // built and sent either way. TalkMessageEvent.Outgoing is posted only when
        // shouldNotifyServer is true.
        if (mParticipant == null || mRegisteredUserId == null || mTopic == null)
            return;

        // MessageBuilder sends with the encoded participant id as recipient and the topic title
        // from mTopic, which is the title given to chatWith.
        TalkPayload payload = new MessageBuilder(mContext)
                .uuid(uuid)
                .text(text)
                .to(mParticipant.getId())
                .from(mRegisteredUserId)
                .topicId(mTopic.getId())
                .topicTitle(mTopic.getTitle())
                .data(messageData)
                .send();
        if(shouldNotifyServer)
            BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(payload));
    }

    /**
     * Moves the cursor to the end of the text. Non-empty text also fires the watcher, which shows
     * the send button and sends typing-on.
     */
    public void populateText(String data){
        if(!TextUtils.isEmpty(data)) {
            mEditTextMessage.setText(data);
            mEditTextMessage.setSelection(mEditTextMessage.getText().length());
        }
    }

    /**
     * Each call gets a new uuid, so sending the same text twice gives two separate messages.
     */
    public void sendText(String content){
        if(!TextUtils.isEmpty(content)) {
            //generate uuid
            String uuid = IOUtils.getUUID();
            sendMessage(uuid,content,null,true);
        }
    }

    /**
     * Builds a one-item location list from the picked place; its map thumbnail URL comes from
     * IOUtils.getStaticMapUrl using the place's coordinates and name.
     */
    private void sendLocation(Intent data) {
        Place place = PlacePicker.getPlace(data, mContext);

        //Creatint a Location model
        TalkMessage.Location location = new TalkMessage.Location();
        location.setName(place.getName().toString());
        location.setGooglePlacesID(place.getId());
        location.setLat(place.getLatLng().latitude);
        location.setLng(place.getLatLng().longitude);
        location.setMapThumbnail(IOUtils.getStaticMapUrl(place.getLatLng(), place.getName().toString()));

        //Create a location list
        List<TalkMessage.Location> locations = new ArrayList<>();
        locations.add(location);

        //Generate UUID
        String uuid = IOUtils.getUUID();

        //Send message
        sendMessage(uuid,"Sending a location",getLocationsData(locations), true);
    }

    /**
     * Produces an object shaped like {"locations":[...]}, with one element for each location, in
     * list order.
     */
    private JsonObject getLocationsData(List<TalkMessage.Location> locations){
        JsonObject data = new JsonObject();
        JsonArray locationsJson = new JsonArray();
        for(TalkMessage.Location loc : locations){
            locationsJson.add(loc.getJsonElement());
        }
        data.add("locations", locationsJson);
        return data;
    }

    /**
     * A single uuid is made here and used for both sendMessage calls in uploadAndSendImage, the
     * local one and the uploaded one.
     */
    private void sendImage(Intent data, int code) {
        //Generate UUID
        String uuid = IOUtils.getUUID();

        //ImageList
        List<TalkMessage.Image> imagesList = new ArrayList<>();

        //handle Image
        uploadAndSendImage(data, code, uuid, imagesList);
    }

    /**
     * Produces an object shaped like {"images":[...]} from the list, keeping index 0 first.
     */
    private JsonObject getImagesData(List<TalkMessage.Image> images){
        JsonObject data = new JsonObject();
        JsonArray imageJson = new JsonArray();
        for (TalkMessage.Image image : images){
            imageJson.add(image.getAsJsonElement());
        }
        data.add("images", imageJson);
        return data;
    }

    /**
     * Decodes the picked image, writes it as a JPEG to an internal file, then uploads that file.
     * onStart sends a payload pointing at the local file without posting to the bus; onSuccess
     * deletes the file, points the image at the server path and sends again with a bus post. A
     * null bitmap or onFail sends nothing, and a null uri shows a toast.
     */
    private void uploadAndSendImage(Intent imageReturnedIntent, int code, final String uuid, final List<TalkMessage.Image> images) {
        if (imageReturnedIntent == null)
            return;

        Uri selectedImage = imageReturnedIntent.getData();

        if (selectedImage != null) {
            Bitmap bitmap = ImageUtils.getBitmapFromCameraData(mContext, selectedImage, code);
            if (bitmap != null) {
                try {
                    final File file = ImageUtils.createImageFileInternal(mContext);
                    FileOutputStream out = new FileOutputStream(file);
                    // JPEG at quality 80, written in full and closed before the upload reads the
                    // file.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 80, out);
                    out.close();

                    ImageUtils.postImageOnServer(file, new ImageUtils.Callback() {

                        // One Image object for each upload callback, so onStart and onSuccess
                        // change the same entry.
                        TalkMessage.Image image = new TalkMessage.Image();

                        @Override
                        public void onStart() {
                            image.setImgSrc(file.getPath());
                            // Inserted at index 0, so onSuccess can replace that same slot.
                            images.add(0, image);
                            sendMessage(uuid, "Sending an Image", getImagesData(images),false);
                        }

                        @Override
                        public void onSuccess(String path) {
                            file.delete();

                            // True only if onStart ran first and added this image. Without it, the
                            // second send goes out with whatever the list holds.
                            if (images.contains(image)) {
                                image.setImgSrc(path);
                                images.set(0, image);
                            }

                            sendMessage(uuid, "Sending an Image", getImagesData(images),true);

                        }

                        @Override
                        public void onFail(String fail) {
                        }
                    });
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } else {
            //handle error
            Toast.makeText(mContext, "Sharing failed. Image cannot be accessed", Toast.LENGTH_SHORT).show();
        }
    }

    //Typing payload
    public void onEventMainThread(TypingEvent typing) {
        // In a group, the payload's "to" (the group id) is what gets matched, and events the
        // registered user sent are dropped. In a one-to-one chat, "from" is the participant. A
        // missing topic id is treated as the default hash topic, and typing-on shows the name of
        // the actual sender.
        TalkPayload typingPayload = typing.getPayload();
        String from = typingPayload.getFrom();
        if (Utils.isGroupId(mParticipant.getId())) {
            from = typingPayload.getTo();
            //match for current user
            if (typingPayload.getFrom().equals(mRegisteredUserId))
                return;
        }

        String topicId = typingPayload.getTopicId();

        //compatible
        if(topicId == null)
            topicId = IOUtils.getHash(mParticipant.getId());

        if (from.equals(mParticipant.getId()) && topicId.equals(mTopic.getId())) {
            if (typing.isTyping()) {
                fetchParticipantAndShowTyping(typingPayload.getFrom());
            }else{
                mTextViewUserStatus.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Sets the status text on the UI thread by way of the activity, and only while attached.
     */
    private void showTyping(final Participant participant){
        if(isAdded()){

            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    //show Typing
                    mTextViewUserStatus.setVisibility(View.VISIBLE);
                    mTextViewUserStatus.setText(Utils.getParticipantName(participant)  + " is typing..");

                }
            });
        }
    }

    private void removeTyping() {
        if(isAdded()) {
            //hide typing
            mTextViewUserStatus.setVisibility(View.GONE);
        }
    }

    /**
     * A cached participant is shown at once. Otherwise a one-off lookup caches the result and
     * shows typing on found, caches it on updated without showing it, hides the status on
     * not-found, and removes its callback after the first answer.
     */
    private void fetchParticipantAndShowTyping(String participantId) {
        if (mParticipants.containsKey(participantId)) {
            Participant participant = mParticipants.get(participantId);
            showTyping(participant);
        } else {
            //Add new instance
            mParticipantHandler.getParticipant(mContext.getApplicationContext(), participantId, new ParticipantHandler.ParticipantCallback() {

                @Override
                public void onParticipantFound(Participant participant) {
                    //cache the participant
                    if (!mParticipants.containsKey(participant.getId())) {
                        mParticipants.put(participant.getId(), participant);
                    }

                    //show typing
                    showTyping(participant);

                    //UnregisterHandler
                    mParticipantHandler.removeCallback(this);
                }

                @Override
                public void onParticipantUpdated( Participant participant) {
                    mParticipants.put(participant.getId(), participant);
                    mParticipantHandler.removeCallback(this);
                }

                @Override
                public void onParticipantNotFound() {
                    removeTyping();
                    mParticipantHandler.removeCallback(this);
                }

            });
        }
    }

    //Message Status
    boolean mTypeStatus = false;

    /**
     * Sends typing-on only when the last status sent was off; onTypingOff does the reverse.
     * Together they keep the two events alternating.
     */
    private void onTypingOn(){
        if(!mTypeStatus){
            JsonObject data = new JsonObject();
            data.addProperty("command","typing");
            data.addProperty("state",true);
            String text = "Typing on..";
            setTypingStatus(data,text);
            mTypeStatus = true;
        }
    }

    private void onTypingOff(){
        if(mTypeStatus){
            JsonObject data = new JsonObject();
            data.addProperty("command","typing");
            data.addProperty("state",false);
            String text = "Typing off..";
            setTypingStatus(data,text);
            mTypeStatus = false;
        }
    }

    /**
     * Sends a "status" payload with a new uuid and timestamp through the same bus event as chat
     * messages, and does nothing until participant, user and topic are set.
     */
    private void setTypingStatus(JsonObject data,String text){
        if (mParticipant == null || mRegisteredUserId == null || mTopic == null)
            return;

        TalkPayload message = new TalkPayload.Builder()
                .setType("status")
                .setStatus(data)
                .setTimeStamp(IOUtils.getCurrentTimeInMillis())
                .setText(text)
                .setUuid(IOUtils.getUUID())
                .setTo(mParticipant.getId())
                .setFrom(mRegisteredUserId)
                .setTopicId(mTopic.getId())
                .setTopicTitle(mTopic.getTitle())
                .build();

        // For the default topic, the hash of the participant id, the topic id and title are left
        // out, matching the typing handler, which reads a missing topic id as that hash.
        if(mTopic.getId().equals(IOUtils.getHash(mParticipant.getId()))){
            message.setTopicTitle(null);
            message.setTopicId(null);
        }

        BusProvider.getEventBus().post(new TalkMessageEvent.Outgoing(message));
    }

    /**
     * Returns null when getMessages has not built a uri, or for any id other than
     * MessageQuery._TOKEN.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        switch (id) {
            case MessageQuery._TOKEN:
                if (mMessagesUri != null) {
                    loader = new CursorLoader(mContext, mMessagesUri, MessageQuery.PROJECTION, null, null, MessageQuery.SORT);
                }
                break;
        }
        return loader;
    }

    /**
     * Results that arrive after detach are dropped. Empty cursors are not swapped in, so the list
     * keeps the rows it had.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if(!isAdded())
            return;

        switch (loader.getId()) {
            case MessageQuery._TOKEN:
                if(data != null && data.getCount() > 0) {
                    loadAdapter(data);
                }
                break;
            default:
                //Close the Cursor
                data.close();
        }
    }

    /**
     * Clears the adapter's cursor only while attached.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if(!isAdded())
            return;

        // This is called when the last Cursor provided to onLoadFinished()
        // above is about to be closed. We need to make sure we are no
        // longer using it.
        mChatsAdapter.swapCursor(null);
    }

    /**
     * Uses the uuid of the newest row to choose between refreshing the existing bubbles and
     * inserting new ones, then stores that uuid for the next load.
     */
    private void loadAdapter(Cursor cursor) {
        // Counted before the swap: new rows are inserted after the items already shown.
        int prevCount = mChatsAdapter.getItemCount();

        //Swap cursor first
        mChatsAdapter.swapCursor(cursor);

        //create a temporary array
        String[] lastMessage = getLastMessage(cursor);

        //Get Last item
        String lastUuid = mChatsAdapter.getLastMessageUuid();

        // The same newest uuid means no message was added, so the change is a refresh of rows
        // already shown, such as a state change.
        if (lastMessage[0].equals(lastUuid)) {
            //update changes in existing chat bubbles
            mChatsAdapter.notifyItemsUpdated();
        } else {
            int itemsCount = mChatsAdapter.getItemCount();
            // Example: prevCount 40 and 43 items give an insertion of 3 items starting at position
            // 40.
            int diffCount = itemsCount - prevCount;

            //items inserted
            mChatsAdapter.notifyItemRangeInserted(prevCount, diffCount);

            //scroll down only when close to the bottom
            int lastVisible = mPositionHelper.findLastVisibleItemPosition();
            //Validate the current visibility
            if (mChatsAdapter.getItemCount() - lastVisible <= 3) {
                //its need to be smooth scrolled
                mRecyclerView.smoothScrollToPosition(mChatsAdapter.getItemCount());
            } else {
                // Reached when more than 3 items lie below the last visible one; for example, 43
                // items with position 39 visible leaves 4, so the list jumps down only for a
                // message the registered user sent.
                String lastFrom = lastMessage[1];
                if (lastFrom.equals(mRegisteredUserId)) {
                    //Add me to bottom
                    mRecyclerView.smoothScrollToPosition(mChatsAdapter.getItemCount());
                }
            }
        }
        //Store the last message uuid
        mChatsAdapter.setLastMessageUuid(lastMessage[0]);
    }


    // When message status is updated, update the message's state in the list.
    public void onEventMainThread(TalkMessageEvent.StateUpdate stateUpdate) {
        // The adapter is null until the view or loadData has created it, so updates that arrive
        // earlier are skipped.
        if (mChatsAdapter != null){
            mChatsAdapter.updateState(stateUpdate);
        }
    }
}
