/*
 * Turns one user JSON element into a content provider insert or update, appended to a shared
 * batch. process parses the element with the inherited Gson into mUser.
 * makeContentProviderOperations, called after it, looks the user id up through the provider and
 * adds an insert for an unknown user or an update for a known one. Values are written under the
 * column names of the users table.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnevex.peppertalk.io.model.TalkUser;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Handler to User class for creating content provider operations and parsing JSON
 */
class UsersHandler extends JSONHandler{
    /**
     * Overwritten by every process call; only the last parsed user reaches the batch.
     */
    TalkUser mUser;
    public UsersHandler(Context context ) {
        super(context);
    }

    @Override
    public void makeContentProviderOperations(ContentOperationsBatchWithCallbacks operations) {
        ArrayList<ContentProviderOperation>builderArrayList=operations.getBatch();
        // Returns without touching the batch when no user has been parsed, or when the element
        // parsed to null.
        if (mUser==null)return;
        boolean isnew=isUserNew(mUser.getId());
        buildUser(isnew,builderArrayList);
    }

    @Override
    public void process(JsonElement element) {
        mUser=mGson.fromJson(element,TalkUser.class);
    }

    private void buildUser(boolean isNew,ArrayList<ContentProviderOperation> builderArrayList){
        Uri usersUri= TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Users.with(mContext).getContentUri());
        Uri uri=TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Users.with(mContext).buildUserUri(mUser.getId()));
        if (isNew){
            ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(usersUri);
            // Blocked and muted participant collections are stored as JSON text produced by mGson.
            // The online flag is stored as 1 or 0 for the INTEGER column, so true becomes 1.
            builderArrayList.add(
                    opBuilder
                            .withValue("updated",IOUtils.getCurrentTimeInMillis())
                            .withValue("user_id",mUser.getId())
                            .withValue("user_name",mUser.getName())
                            .withValue("user_phone",mUser.getPhone())
                            .withValue("user_image",mUser.getImageUrl())
                            .withValue("user_blocked_participants",mGson.toJson(mUser.getBlockedParticipants()))
                            .withValue("user_last_timestamp",mUser.getLastActivity())
                            .withValue("user_muted_participants",mGson.toJson(mUser.getMutedParticipants()))
                            .withValue("user_online",mUser.isOnline()?1:0)
                            .build()
            );
        }else{
          // Writes the same values as the insert except user_id, which the user URI already
          // identifies; updated gets the current time.
          ContentProviderOperation.Builder builder= ContentProviderOperation.newUpdate(uri);
          builderArrayList.add(
                  builder.withValue("updated",IOUtils.getCurrentTimeInMillis())
                  .withValue("user_name",mUser.getName())
                  .withValue("user_phone",mUser.getPhone())
                  .withValue("user_image",mUser.getImageUrl())
                  .withValue("user_blocked_participants",mGson.toJson(mUser.getBlockedParticipants()))
                  .withValue("user_last_timestamp",mUser.getLastActivity())
                  .withValue("user_muted_participants",mGson.toJson(mUser.getMutedParticipants()))
                  .withValue("user_online",mUser.isOnline()?1:0)
                  .build());
        }

    }
    /*
    checks if user exists in provider or not
     */
    public boolean isUserNew(String userId) {
        Uri userUri=AbstractTalkContract.Users.with(mContext).buildUserUri(userId);
        Cursor cursor = mContext.getContentResolver().query(userUri,
                AbstractTalkContract.Users.PROJECTION_SINGLE,null,null,null);
        // Closes the cursor after reading its count. A null cursor or zero rows means the user is
        // new, and any row means it already exists.
        if (cursor!=null){
            int count=cursor.getCount();
            cursor.close();
            if(count>0){
                return false;
            }
        }
        return true;
    }
}
