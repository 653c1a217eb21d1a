/*
 * Turns one parsed JSON group into a single content-provider insert or update added to a shared
 * batch. process must run before makeContentProviderOperations, because the latter reads the group
 * that process stored. Whether to insert or update is decided by querying the provider for an
 * existing row with the group's id.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnevex.peppertalk.io.model.TalkGroup;
import com.google.gson.JsonElement;

import java.util.ArrayList;

class GroupsHandler extends JSONHandler {

    /**
     * Holds only the group from the latest process call; while it is null,
     * makeContentProviderOperations adds nothing to the batch.
     */
    TalkGroup mTalkGroup;

    public GroupsHandler(Context context) {
        super(context);
    }

    @Override
    public void makeContentProviderOperations(ContentOperationsBatchWithCallbacks operations) {
        ArrayList<ContentProviderOperation> list = operations.getBatch();

        if(mTalkGroup == null)
            return;

        boolean isNew = isGroupNew(mTalkGroup.getId());

        buildGroup(isNew, list);
    }

    @Override
    public void process(JsonElement element) {
        mTalkGroup = mGson.fromJson(element, TalkGroup.class);
    }

    /**
     * The insert targets the collection URI and writes group_id, while the update targets the
     * single-group URI and leaves group_id out because that URI already addresses the row. Members
     * are stored as one JSON string, and both URIs pass through addCallerIsSyncAdapterParameter,
     * unlike the lookup URI in isGroupNew.
     */
    private void buildGroup(boolean isNew, ArrayList<ContentProviderOperation> list) {
        final Uri groupUri = TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Groups.with(mContext).getContentUri());
        Uri thisGroupUri = TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Groups.with(mContext).buildGroupUri(mTalkGroup.getId()));

        ContentProviderOperation.Builder builder = null;

        if (isNew) {
            builder = ContentProviderOperation.newInsert(groupUri);

            list.add(builder.withValue("updated", IOUtils.getCurrentTimeInMillis())
                    .withValue("group_id", mTalkGroup.getId())
                    .withValue("group_name", mTalkGroup.getName())
                    .withValue("group_owner", mTalkGroup.getOwner())
                    .withValue("group_image", mTalkGroup.getImageUrl())
                    .withValue("group_members", mGson.toJson(mTalkGroup.getMembers()))
                    .withValue("group_type", mTalkGroup.getType())
                    .build());
        } else {
            builder = ContentProviderOperation.newUpdate(thisGroupUri);

            list.add(builder.withValue("updated", IOUtils.getCurrentTimeInMillis())
                    .withValue("group_name", mTalkGroup.getName())
                    .withValue("group_owner", mTalkGroup.getOwner())
                    .withValue("group_image", mTalkGroup.getImageUrl())
                    .withValue("group_members", mGson.toJson(mTalkGroup.getMembers()))
                    .withValue("group_type", mTalkGroup.getType())
                    .build());
        }
    }

    /**
     * A group counts as existing when the query returns at least one row; a null cursor is treated
     * as new, so the group would then be inserted.
     */
    public boolean isGroupNew(String groupId) {
        final Uri uri = AbstractTalkContract.Groups.with(mContext).buildGroupUri(groupId);
        Cursor cursor = mContext.getContentResolver().query(uri, AbstractTalkContract.Groups.PROJECTION_SINGLE, null, null, null);
        if(cursor != null && cursor.getCount() > 0) {
            cursor.close();
            return false;
        }
        if(cursor != null)
            cursor.close();

        return true;
    }
}
