/*
 * Shows a list of conversations drawn from a content URI that the host picks with one of four show
 * methods: all conversations, by topic, by participant, or by participant and topic. Each show
 * method does nothing until the fragment is added. Once added, it stores the URI, puts a fresh
 * adapter on the list and restarts the loader, whose CursorLoader queries that URI with the shared
 * projection and sort order. Loaded cursors are swapped into the adapter, and an error view with a
 * no-conversations message appears when the result is empty or missing. Taps on rows are passed to
 * the activity if it implements OnConversationSelected.
 */
package com.solnevex.peppertalk.ui;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.solnevex.peppertalk.Conversation;
import com.solnevex.peppertalk.R;
import com.solnevex.peppertalk.io.AbstractTalkContract;
import com.solnevex.peppertalk.io.TalkContract;
import com.solnevex.peppertalk.ui.views.DividerItemDecoration;

/**
 * Fragment that shows conversation
 */
public class ConversationsPepperFragment extends Fragment implements ConversationPepperAdapter.OnConversationSelectedListener,
        LoaderManager.LoaderCallbacks<Cursor> {

    /**
     * The URI of the current filter, which onCreateLoader reads; until a show method sets it, no
     * loader is created.
     */
    Uri mConversationsUri;
    ConversationPepperAdapter mConversationAdapter;
    RecyclerView mRecyclerView;
    View mErrorView;
    /**
     * Set in onAttach only when the activity implements the callback; otherwise it stays null and
     * taps go nowhere.
     */
    private OnConversationSelected mConversationSelected;

    public static ConversationsPepperFragment getInstance() {
        return new ConversationsPepperFragment();
    }

    /**
     * Shows all the conversations
     */
    public void showAllConversations() {

        if (!isAdded()) {
            return;
        }
        initiate(AbstractTalkContract.Conversations.with(getActivity()).getContentUri());
    }

    /**
     * Shows all conversations by topic string
     */
    public void showConversationsByTopicId(String topicId) {
        if (!isAdded()) {
            return;
        }
        initiate(AbstractTalkContract.Conversations.with(getActivity()).buildConversationJoinTopic(topicId));
    }

    /**
     * Shows all conversations by participant Id
     */
    public void showConversationsByParticipantId(String participantId) {
        if (!isAdded()) {
            return;
        }
        initiate(AbstractTalkContract.Conversations.with(getActivity()).buildConversationJoinUser(participantId));
    }

    /**
     * Finds conversation by given participant id and topic id
     */
    public void showConversationByParticipantTopic(String participantId, String topicId) {
        if (!isAdded()) {
            return;
        }
        initiate(AbstractTalkContract.Conversations.with(getActivity())
                .buildConversationJoinUserTopic(participantId, topicId));
    }

    private void initiate(Uri uri) {
        // The URI is stored before the loader restarts because onCreateLoader reads it from this
        // field.
        mConversationsUri = uri;
        if (isAdded()) {
            // A fresh adapter with no cursor replaces the old one, so rows of the previous filter
            // are not shown while the new query loads.
            mConversationAdapter = new ConversationPepperAdapter(getActivity(), null);
            mConversationAdapter.setOnConversationSelectedListener(this);
            if (mRecyclerView != null) {
                mRecyclerView.setAdapter(mConversationAdapter);
            }
        }
        // restartLoader discards any loader with the same id and creates a new one for the stored
        // URI.
        getConversations();
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        CursorLoader loader = null;
        // Returns null for any other id, or while no URI is set.
        if (id == ConversationQuery._TOKEN && mConversationsUri != null) {
            // TalkContract adds its caller-is-sync-adapter parameter to the URI before the query.
            Uri uri = TalkContract.addCallerIsSyncAdapterParameter(mConversationsUri);
            loader = new CursorLoader(getActivity(), uri, ConversationQuery.PROJECTION, null, null, ConversationQuery.SORT);
        }
        return loader;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        if (!isAdded()) {
            return;
        }
        // A missing loader or cursor shows the empty state and leaves the adapter as it was.
        if (loader == null || data == null) {
            showEmpty(mErrorView);
            return;
        }
        if (loader.getId() == ConversationQuery._TOKEN) {
            // A non-empty result hides the error view before its rows are shown.
            if (data.getCount() > 0) {
                hideEmpty(mErrorView);
                mConversationAdapter.swapCursor(data);
            } else {
                showEmpty(mErrorView);
                // The loader closes the cursor it replaces, so an emptied list takes the new one.
                mConversationAdapter.swapCursor(data);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        if (!isAdded()) {
            return;
        }
        // Drops the cursor the loader is releasing, so the adapter keeps no reference to it.
        mConversationAdapter.swapCursor(null);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Retaining the instance keeps the stored URI and other fields when the activity is
        // recreated.
        setRetainInstance(true);
        if (activity instanceof OnConversationSelected) {
            mConversationSelected = (OnConversationSelected) activity;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pt_fragment_conversations, container, false);
        loadRecyclerView(view);
        return view;
    }

    private void loadRecyclerView(View view) {
        mRecyclerView = (RecyclerView) view.findViewById(R.id.pt_recycle_conversations);
        // The list starts with an empty adapter until a show method and the loader supply rows.
        mConversationAdapter = new ConversationPepperAdapter(view.getContext(), null);
        mConversationAdapter.setOnConversationSelectedListener(this);
        mRecyclerView.addItemDecoration(new DividerItemDecoration(getActivity(), DividerItemDecoration.VERTICAL));
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(linearLayoutManager);
        mRecyclerView.setAdapter(mConversationAdapter);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // showEmpty and hideEmpty use this view, so it must be set before the first load result
        // arrives.
        mErrorView = view.findViewById(R.id.pt_layout_error);
    }

    private void showEmpty(View view) {
        // Each call fills the view again with the no-conversations image, title and text.
        view.setVisibility(View.VISIBLE);
        ImageView imageView = (ImageView) view.findViewById(R.id.pt_imageView_error);
        TextView textErrorTitle = (TextView) view.findViewById(R.id.pt_textView_error_title);
        TextView textErrorText = (TextView) view.findViewById(R.id.pt_textView_error_text);
        imageView.setImageResource(R.drawable.pt_no_conversation);
        textErrorTitle.setText(R.string.pt_no_conversations_title);
        textErrorText.setText(R.string.pt_no_conversations_text);

    }

    private void hideEmpty(View view) {
        view.setVisibility(View.GONE);
    }

    @Override
    public void onResume() {
        super.onResume();

    }

    private void getConversations() {
        getLoaderManager().restartLoader(ConversationQuery._TOKEN, null, this);
    }

    @Override
    public void onConversationSelected(Conversation conversation) {
        // Forwards the adapter's tap to the activity, if it registered in onAttach.
        if (mConversationSelected != null) {
            mConversationSelected.onConversationSelected(conversation);
        }
    }

    /**
     * Interface to notify the parent component when conversation is selected
     */
    public interface OnConversationSelected {
        public void onConversationSelected(Conversation conversation);
    }
}
