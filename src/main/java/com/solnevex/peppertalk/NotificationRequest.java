/*
 * Turns incoming push intents from the pepper sender into one grouped inbox notification, and
 * removes entries from it when a reset intent arrives. handleNotification drops muted senders,
 * looks up the sender asynchronously through getParticipant, then merges the message into
 * mPepperNotifications, which holds one entry per participant and topic. After each change to the
 * list, getPendingIntent builds the tap target from the list size, and updateNotification redraws
 * or cancels notification id 0 from the whole list. mPendingIntent keeps the last tap target so
 * that a reset can redraw the notification without a new message.
 */
package com.solnevex.peppertalk;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.NotificationManagerCompat;
import android.support.v4.app.TaskStackBuilder;

import com.solnevex.peppertalk.events.GsonProvider;
import com.solnevex.peppertalk.io.IOUtils;
import com.solnevex.peppertalk.io.TalkData;
import com.solnevex.peppertalk.ui.ChatActivity;
import com.solnevex.peppertalk.ui.Const;
import com.solnevex.peppertalk.ui.ConversationsActivity;
import com.solnevex.peppertalk.util.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

class NotificationRequest {
    Context mContext;
    String mAppName;
    /**
     * One entry per participant and topic, oldest first. The participant callback adds to it,
     * possibly after handleNotification has returned, so the list is wrapped as synchronized.
     */
    final List<PepperNotification> mPepperNotifications;
    final TalkData mTalkData;
    /**
     * The last tap target built for a message. Reset intents reuse it; while it is still null, a
     * reset changes the list without redrawing the notification.
     */
    PendingIntent mPendingIntent;
    /**
     * Refreshed from stored JSON on each message; when no JSON is stored, the value from an
     * earlier call is kept.
     */
    User mRegisteredUser;

    public NotificationRequest(Context context) {
        mContext = context;
        mAppName = getAppName(mContext);
        mTalkData = new TalkData(mContext);
        mPepperNotifications = Collections.synchronizedList(new ArrayList<PepperNotification>());
    }

    /**
     * True only when the "sender" extra is exactly "pepper"; a missing intent or extra gives
     * false.
     */
    public boolean isPepperTalkNotification(Intent intent) {
        if (null == intent) {
            return false;
        }
        String sender = intent.getStringExtra("sender");
        if (null == sender) {
            return false;
        } else if (!sender.equals("pepper")) {
            return false;
        }

        return true;
    }

    //returns true if the intent is a PepperTalk message being shown as a notification. False otherwise.
    public synchronized boolean handleNotification(final Intent intent, final PepperTalk.NotificationBuilder builder) {
        if (null == intent) {
            return false;
        }

        // A reset intent edits the list instead of adding to it, and always returns false. With no
        // "what", or "what" equal to "all", every entry goes. Otherwise only the first entry whose
        // participant id equals the decoded "who" and whose topic id equals "what" is removed, and
        // nothing is removed when "who" is missing.
        final boolean reset = intent.getBooleanExtra("reset", false);

        if (reset) {
            String who = intent.getStringExtra("who");
            String what = intent.getStringExtra("what");

            if (null == what || what.equals("all")) {
                mPepperNotifications.clear();

            } else if (null != who) {
                who = Utils.getParticipantIdDecoded(who);
                for (int i = 0; i < mPepperNotifications.size(); i++) {
                    PepperNotification p = mPepperNotifications.get(i);
                    // An entry from a message without a topic id has no topic, and matches no "what".
                    if (p.participant.getId().equals(who) && p.topic != null && p.topic.getId().equals(what)) {
                        // Removing inside the index loop works only because the loop stops right
                        // after the removal.
                        mPepperNotifications.remove(i);
                        break;
                    }
                }
            }
            if (null != mPendingIntent) {
                // Uses an empty ticker; if the list is now empty, updateNotification cancels the
                // notification instead of drawing it.
                updateNotification("", mPendingIntent, builder);
            }

            return false;

        } else if (!isPepperTalkNotification(intent)) {
            return false;
        }

        // The pid extra arrives in encoded form: the mute check compares it with encoded muted
        // ids, and the callback decodes it before comparing it with stored participant ids.
        final String pid = intent.getStringExtra("pid");
        if (pid == null) {
            return false;
        }

        String json = Utils.getUser(mContext);
        if (null != json) {
            mRegisteredUser = GsonProvider.getGson().fromJson(json, User.class);
        }

        if (null != mRegisteredUser) {
            for (String mute : mRegisteredUser.getMutedParticipants()) {
                if (pid.equals(Utils.getParticipantIdEncoded(mute))) {
                    return false;
                }
            }
        }

        final PepperNotification notif = new PepperNotification();

        // The look-up may answer at once from local data or later from the server. So the true
        // returned below only means the intent was accepted, not that anything was shown, and a
        // failed look-up drops the message without a trace.
        getParticipant(pid, new ParticipantCallback() {
            @Override
            public void onFound(Participant participant) {
                final String dPid = Utils.getParticipantIdDecoded(pid);

                notif.participant = participant;
                String tid = intent.getStringExtra("tid");
                String topicTitle = "";
                if (tid != null) {
                    // getTopic never returns null; an unknown topic comes back titled with its own
                    // id.
                    notif.topic = getTopic(tid);
                    topicTitle = notif.topic.title;
                }
                String text = intent.getStringExtra("message");
                notif.text = text;

                boolean addNew = true;

                // Repeated messages from the same participant in the same topic raise the count
                // and keep only the latest text. Messages without a topic id share the entry that
                // has no topic.
                for (int i = mPepperNotifications.size() - 1; i >= 0; i--) {
                    PepperNotification p = mPepperNotifications.get(i);
                    // A null topic matches only a message with no tid. Searching from the end
                    // finds the newest matching entry first.
                    if (p.participant.getId().equals(dPid) && (p.topic == null ? tid == null : p.topic.getId().equals(tid))) {
                        p.count++;
                        p.text = text;
                        addNew = false;
                        break;
                    }
                }
                if (addNew) {
                    notif.count = 1;
                    mPepperNotifications.add(notif);
                }

               // Built after the list has changed, so the size check in getPendingIntent already
               // counts this message's entry.
               mPendingIntent = getPendingIntent(dPid, tid, topicTitle, builder.taskStackBuilder);

                updateNotification(text, mPendingIntent, builder);
            }

            @Override
            public void onNotFound(PepperTalkError error) {

            }
        });

        return true;
    }


    /**
     * Walks the list newest first, summing counts for the title, joining names for the content
     * text and adding one inbox line per entry. For entries A (count 2, "hi") then B (count 1,
     * "yo"): B gives "1 new messages", text " B," and line "B yo"; A then gives "3 new messages",
     * text " B, A" and line "A hi". The summary is reset at each step, so the last value, the full
     * total, is what shows.
     */
    private void updateNotification(String tickerText, PendingIntent pendingIntent, PepperTalk.NotificationBuilder builder) {
        if (mPepperNotifications.size() == 0) {
            // Id 0 is also used by notify below, so every message replaces the same single
            // notification.
            NotificationManagerCompat.from(mContext).cancel(0);

        } else {
            NotificationCompat.InboxStyle inboxStyle = new NotificationCompat.InboxStyle();
            int count = 0;
            String contentText = "";
            String contentTitle = "";
            for (int i = mPepperNotifications.size() - 1; i >= 0; i--) {
                PepperNotification p = mPepperNotifications.get(i);
                contentTitle = ((count += p.count) + " new messages");
                String name = Utils.getParticipantName(p.participant);
                contentText += (" " + name);
                String newLine = name + " " + p.text;
                inboxStyle.addLine(newLine);
                inboxStyle.setSummaryText(contentTitle);
                if (i > 0) {
                    contentText += ",";
                }
            }
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(mContext)
                    .setShowWhen(true)
                    .setSmallIcon(builder.notificationStatIcon)
                    .setSound(builder.soundUri)
                    .setTicker(tickerText)
                    .setContentTitle(mAppName)
                    .setContentText(contentText)
                    .setContentIntent(pendingIntent)
                    .setAutoCancel(true);

            inboxStyle.setBuilder(mBuilder);
            NotificationManagerCompat.from(mContext).notify(0, inboxStyle.build());
        }
    }

    /**
     * With two or more entries the tap opens the conversations list; with one it opens that chat.
     * A supplied stack is edited in place. Request code 0 with FLAG_UPDATE_CURRENT makes each new
     * PendingIntent overwrite the extras of the previous one.
     */
    private PendingIntent getPendingIntent(String pid, String tid, String topicTitle, final TaskStackBuilder taskStackBuilder) {
        TaskStackBuilder stack = taskStackBuilder;
        if (stack == null) {
            stack = TaskStackBuilder.create(mContext);
        }

        PendingIntent pendingIntent;
        if (mPepperNotifications.size() > 1) {
            //more than one notifications. just show the conversations.
            stack.addNextIntent(getConversationsIntent(pid, tid));
            pendingIntent = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        } else {
            Intent[] intents = stack.getIntents();

            // Looks for a ChatActivity already in the stack, so that its intent is reused rather
            // than a second chat being stacked.
            int index = -1;
            for (int i = 0; i < intents.length; i++) {
                int comparison = intents[i].getComponent().compareTo(new ComponentName(mContext, ChatActivity.class));
                if (comparison == 0) {
                    index = i;
                    break;
                }
            }

            if (index > -1) {
                Intent chatIntent = stack.editIntentAt(index);
                if (index > 0) {
                    Intent upIntent = stack.editIntentAt(index - 1);
                    // The intent just below the chat in the stack is attached to it as
                    // EXTRA_INTENT.
                    chatIntent.putExtra(Intent.EXTRA_INTENT, upIntent);
                }
                updateChatIntent(chatIntent, pid, tid, topicTitle);

            } else {
                // No chat in the stack: a new chat intent goes on top, carrying the current top
                // intent, if there is one, as EXTRA_INTENT.
                Intent chatIntent = getChatIntent(pid, tid, topicTitle);
                if (stack.getIntentCount() > 0) {
                    Intent upIntent = stack.editIntentAt(stack.getIntentCount() - 1);
                    chatIntent.putExtra(Intent.EXTRA_INTENT, upIntent);
                }
                stack.addNextIntent(chatIntent);
            }

            pendingIntent = stack.getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);
        }
        return pendingIntent;
    }

    /**
     * A group id needs a GroupCallback and any other id a UserCallback. find encodes the decoded
     * id again. Each look-up has its own request, so concurrent look-ups keep their own answers.
     */
    private void getParticipant(final String participantId, final ParticipantCallback callback) {
        if (Utils.isGroupId(participantId)) {
            new ParticipantRequest(mContext)
                    .uuid(IOUtils.getUUID())
                    .callback(new GroupCallback() {
                        @Override
                        public void onSuccess(Group group) {
                            callback.onFound(group);
                        }

                        @Override
                        public void onFail(PepperTalkError error) {
                            callback.onNotFound(error);
                        }
                    }).find(Utils.getParticipantIdDecoded(participantId));
        } else {
            new ParticipantRequest(mContext)
                    .uuid(IOUtils.getUUID())
                    .callback(new UserCallback() {
                        @Override
                        public void onSuccess(User user) {
                            callback.onFound(user);
                        }

                        @Override
                        public void onFail(PepperTalkError error) {
                            callback.onNotFound(error);
                        }
                    }).find(Utils.getParticipantIdDecoded(participantId));
        }
    }

    /**
     * When TalkData has no stored topic, falls back to a topic whose id and title are both the raw
     * topic id, so the caller always gets a topic.
     */
    private Topic getTopic(String topicId) {
        Topic topic = mTalkData.getTopic(topicId);
        if (topic == null) {
            topic = new Topic();
            topic.setId(topicId);
            topic.setTitle(topicId);
        }
        return topic;
    }

    /**
     * Reads the application label; if the package lookup throws NameNotFoundException, the title
     * falls back to "Messages".
     */
    private String getAppName(Context context) {
        PackageManager packageManager = context.getApplicationContext().getPackageManager();
        ApplicationInfo applicationInfo;
        try {
            applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
        } catch (final PackageManager.NameNotFoundException e) {
            applicationInfo = null;
        }
        return (String) (applicationInfo != null ? packageManager.getApplicationLabel(applicationInfo) : "Messages");
    }

    private Intent getChatIntent(String pid, String tid, String topicTitle) {
        Intent intent = new Intent(mContext, ChatActivity.class);
        return updateChatIntent(intent, pid, tid, topicTitle);
    }

    private Intent getConversationsIntent(String pid, String tid) {
        Intent intent = new Intent(mContext, ConversationsActivity.class);
        return updateConversationIntent(intent, pid, tid);
    }

    private Intent updateChatIntent(Intent intent, String pid, String tid, String topicTitle) {
        // CLEAR_TOP removes any activities above an existing instance of the target activity in
        // the task before it receives this intent.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        intent.putExtra(ChatActivity.CHAT_USER_ID, pid);
        intent.putExtra(ChatActivity.CHAT_TOPIC_ID, tid);
        intent.putExtra(ChatActivity.CHAT_TOPIC_TITLE, topicTitle);
        return intent;
    }

    private Intent updateConversationIntent(Intent intent, String pid, String tid) {
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        // Opens the list unfiltered with Const.ALL while still passing the latest sender's
        // participant and topic ids.
        intent.putExtra(ConversationsActivity.KEY_FILTER, Const.ALL);
        intent.putExtra(ConversationsActivity.KEY_PARTICIPANT_ID, pid);
        intent.putExtra(ConversationsActivity.KEY_TOPIC_ID, tid);
        return intent;
    }

    /**
     * One grouped line in the notification: the number of messages from one participant in one
     * topic, keeping only the latest text.
     */
    private class PepperNotification {
        Participant participant;
        Topic topic;
        String text;
        int count = 0;
    }

    /**
     * Gives the user look-up and the group look-up a single callback type, so handleNotification
     * needs only one handler.
     */
    private interface ParticipantCallback {
        void onFound(Participant participant);

        void onNotFound(PepperTalkError error);
    }
}
