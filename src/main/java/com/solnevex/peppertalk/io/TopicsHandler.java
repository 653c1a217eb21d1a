/*
 * Turns one topic JSON element into a content provider insert or update, appended to a shared
 * batch. process parses the element with the inherited Gson into mTopic, and
 * makeContentProviderOperations must run afterwards. It queries the provider for that topic id and
 * adds an insert when no row is found, or an update of the existing row otherwise.
 */
package com.solnevex.peppertalk.io;

import android.content.ContentProviderOperation;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.solnevex.peppertalk.io.model.TalkTopic;
import com.google.gson.JsonElement;

import java.util.ArrayList;

/**
 * Handler from payload to topic class
 */
class TopicsHandler extends JSONHandler{

    /**
     * Replaced on each process call, so only the most recently parsed topic is written to the
     * batch.
     */
    TalkTopic mTopic;
    public TopicsHandler(Context context) {
        super(context);
    }
    @Override
    public void makeContentProviderOperations(ContentOperationsBatchWithCallbacks operations) {
        ArrayList<ContentProviderOperation>builderArrayList=operations.getBatch();
        // Nothing is added when process has not run yet or the element parsed to null.
        if (mTopic==null)return;
        boolean isnew=isTopicNew(mTopic.getId());
        buildTopic(isnew,builderArrayList);
    }

    @Override
    public void process(JsonElement element) {
        mTopic=mGson.fromJson(element,TalkTopic.class);
    }

    private void buildTopic(boolean isNew,ArrayList<ContentProviderOperation> builderArrayList){
        Uri topicsUri= TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Topics.with(mContext).getContentUri());
        Uri uri=TalkContract.addCallerIsSyncAdapterParameter(AbstractTalkContract.Topics.with(mContext).buildTopicUri(mTopic.getId()));
        // The insert sets topic_id; the update leaves it out because the topic URI already names
        // the row, and both stamp updated with the current time.
        if (isNew){
            ContentProviderOperation.Builder opBuilder = ContentProviderOperation.newInsert(topicsUri);
            builderArrayList.add(
                    opBuilder
                            .withValue("updated",IOUtils.getCurrentTimeInMillis())
                            .withValue("topic_id",mTopic.getId())
                            .withValue("topic_title",mTopic.getTitle())
                            .withValue("topic_last_message_id",mTopic.getLastMessageId())
                            .withValue("topic_timestamp",mTopic.getTimestamp())
                            .withValue("topic_unread",mTopic.getUnRead())
                            .build()
            );
        }else{
            ContentProviderOperation.Builder builder= ContentProviderOperation.newUpdate(uri);
            builderArrayList.add(
               builder.withValue("updated",IOUtils.getCurrentTimeInMillis())
               .withValue("topic_title",mTopic.getTitle())
               .withValue("topic_last_message_id",mTopic.getLastMessageId())
               .withValue("topic_timestamp",mTopic.getTimestamp())
               .withValue("topic_unread",mTopic.getUnRead())
               .build());
        }

    }
    /*
    checks if topic exists in provider or not
     */
    public boolean isTopicNew(String topicId) {
        Uri topicUri=AbstractTalkContract.Topics.with(mContext).buildTopicUri(topicId);
        Cursor cursor = mContext.getContentResolver().query(topicUri,
                AbstractTalkContract.Topics.PROJECTION_SINGLE,null,null,null);
        // A null cursor counts as no match, so the topic is treated as new. For example, a count
        // of 1 returns false and leads to an update, while a count of 0 returns true and leads to
        // an insert.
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
