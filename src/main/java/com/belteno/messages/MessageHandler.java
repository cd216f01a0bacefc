/*
 * Filters incoming messages so that one already recorded as seen, already read, not yet due, older
 * than a day, or a second chat message in the same cycle is not handled, and arranges a later
 * callback for the earliest message not yet due. Seen ids are kept as a timestamped list stored as
 * JSON in SharedPreferences and as an in-memory id set for lookups; entries older than fourteen
 * days are dropped when the handler is built. preGetAllReceiver and preReceiver reset per-cycle
 * state, shouldHandle runs the checks and records the earliest future delivery time, handle marks
 * a message seen, and postReceiver must come after the shouldHandle calls so it can run or
 * schedule the FutureMessageEvent for that time. Every clock check uses device time plus a stored
 * server offset.
 */
package com.belteno.messages;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class MessageHandler extends MessagesClient.MessengerDelegate {
    private static final String TAG = "MessageHandler";
    /**
     * One preferences file holds both the seen list and the server offset.
     */
    private static final String SHARED_PREFS = "navigator.belteno.com.prefs";
    private static final String KEY_MESSAGES = "seen";
    /**
     * Milliseconds added to System.currentTimeMillis() in every time comparison; this class only
     * reads it, and a missing value of 0 leaves device time unchanged.
     */
    private static final String SERVER_OFFSET_KEY = "serverOffset";
    /** One thread for every scheduled fetch, however many receive cycles schedule one. */
    private static final ScheduledExecutorService FUTURE_MESSAGE_EXECUTOR = Executors.newSingleThreadScheduledExecutor();
    /**
     * Equality and hashing use id alone, so two entries with the same id but different dates are
     * equal; Gson fills the public fields directly when reading the stored list.
     */
    public static class SeenMessage {

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public boolean equals(Object other) {
            if (this == other)
                return true;
            if (other == null || getClass() != other.getClass())
                return false;
            SeenMessage message = (SeenMessage)other;
            return Objects.equals(this.id, message.id);
        }
        /**
         * Offset-adjusted millisecond time when the id was marked, which purgeOldMessages compares
         * against its fourteen-day cutoff.
         */
        public long date;
        public String id;
    }

    /**
     * Reads minute-precision text ending in a literal Z; callers append "Z" to the stored text
     * before parsing, and the constructor sets UTC so the result is read as UTC.
     */
    private final SimpleDateFormat messageFormatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm'Z'");

    /**
     * Runs when a future-dated message comes due; postReceiver calls it directly when the time has
     * passed, and otherwise hands it to the shared scheduler, where it runs on that scheduler's
     * thread.
     */
    interface FutureMessageEvent extends Runnable {
        @Override
        void run();
    }

    private final Context context;
    private final FutureMessageEvent futureMessageEvent;
    /**
     * seenMessages is what gets persisted; seenMessageIds mirrors its ids for constant-time
     * lookups in isProcessed and has to be updated together with it.
     */
    private List<SeenMessage> seenMessages;
    private Set<String> seenMessageIds;
    private ScheduledFuture<?> scheduleMessageFuture;
    /**
     * Earliest future deliverTime found by deliveryDateInFuture since the last preGetAllReceiver,
     * or null when none was found.
     */
    private Date nextFutureMessageDate;
    /**
     * True once a chat message has passed every other check in the current receive cycle.
     */
    private boolean hasProcessedChatMessage = false;

    public MessageHandler(final Context context, final FutureMessageEvent futureMessageEvent) {
        super();
        this.context = context;
        this.futureMessageEvent = futureMessageEvent;
        loadSeenMessages();
        // Without this the formatter would use the device's zone and shift every parsed time by
        // that zone's offset.
        messageFormatter.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    @Override
    public void preGetAllReceiver() {
        super.preGetAllReceiver();
        // Starts a fresh search for the earliest future delivery across all messages of this
        // fetch.
        this.nextFutureMessageDate = null;
    }

    @Override
    public void preReceiver() {
        super.preReceiver();
        this.hasProcessedChatMessage = false;
    }

    @Override
    public void postReceiver() {
        super.postReceiver();
        // Cancels any fetch left pending from an earlier cycle without interrupting one already
        // running, so only the time chosen below stays scheduled.
        if (this.scheduleMessageFuture != null) {
            this.scheduleMessageFuture.cancel(false);
            this.scheduleMessageFuture = null;
        }
        if (this.nextFutureMessageDate != null) {
            SharedPreferences prefs = this.context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            long serverOffset = prefs.getLong(SERVER_OFFSET_KEY, 0);
            long now = System.currentTimeMillis() + serverOffset;
            Log.v(TAG, "postReceiver now " + now);
            Log.v(TAG, "postReceiver nextFutureMessageDate " + this.nextFutureMessageDate.getTime());
            // A due time already past runs the event at once on the calling thread; otherwise the
            // delay is the gap, e.g. a deliverTime 90,000 ms after the adjusted now schedules the
            // event 90,000 ms out, and a time exactly equal to now gets a delay of 0.
            if (this.nextFutureMessageDate.getTime() < now) {
                this.nextFutureMessageDate = null;
                this.futureMessageEvent.run();
            } else {
                long delay = this.nextFutureMessageDate.getTime() - now;
                this.scheduleMessageFuture = FUTURE_MESSAGE_EXECUTOR.
                        schedule(this.futureMessageEvent, delay, TimeUnit.MILLISECONDS);
            }
        }
    }

    /**
     * Starts from empty collections, so a missing preference, or one Gson turns into null, still
     * leaves usable state; after purging, the pruned list is saved so expired entries also leave
     * storage.
     */
    private void loadSeenMessages() {
        this.seenMessages = new ArrayList<>();
        this.seenMessageIds = new HashSet<>();
        SharedPreferences prefs = this.context.getApplicationContext().getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        String seenString = prefs.getString(KEY_MESSAGES, null);
        if (seenString != null) {
            Gson gson = new Gson();
            List<SeenMessage> seenMessages = gson.fromJson(seenString, new TypeToken<List<SeenMessage>>(){}.getType());
            if (seenMessages != null)  {
                this.seenMessages = seenMessages;
            }
        }
        this.purgeOldMessages();
        for (SeenMessage seenMessage : this.seenMessages) {
            this.seenMessageIds.add(seenMessage.id);
        }
        this.saveSeenMessages();
    }

    private void saveSeenMessages() {
        Gson gson = new Gson();
        String messagesJson = gson.toJson(this.seenMessages);
        SharedPreferences prefs = context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        prefs.edit().putString(KEY_MESSAGES, messagesJson).apply();
    }

    /**
     * Keeps only entries newer than fourteen days (14 × 86,400,000 = 1,209,600,000 ms) before the
     * adjusted now, rebuilding the id set from the survivors so lookups match the list; an entry
     * dated exactly at the cutoff is dropped.
     */
    private void purgeOldMessages() {
        SharedPreferences prefs = this.context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        long serverOffset = prefs.getLong(SERVER_OFFSET_KEY, 0);
        long purgeMessageBefore = System.currentTimeMillis() + serverOffset - (24L * 60L * 60L * 1000L * 14L);
        List<SeenMessage> updatedSeenMessages = new ArrayList<>();
        this.seenMessageIds = new HashSet<>();
        for (SeenMessage seenMessage : this.seenMessages) {
            if (seenMessage.date > purgeMessageBefore) {
                updatedSeenMessages.add(seenMessage);
                this.seenMessageIds.add(seenMessage.id);
            }
        }
        this.seenMessages = updatedSeenMessages;
    }

    @Override
    public boolean shouldHandle(MessageData messageData) {
        // The checks short-circuit in this order: deliveryDateInFuture records a due time only for
        // messages not yet seen or read, a future message never reaches the staleness test, and
        // ignoreChatMessage, last, only counts a chat message that passed everything else.
        return (messageData != null &&
                !isProcessed(messageData) &&
                !isRead(messageData) &&
                !deliveryDateInFuture(messageData) &&
                !messageIsStale(messageData) &&
                !ignoreChatMessage(messageData));
    }

    private boolean isProcessed(MessageData messageData) {
        return this.seenMessageIds.contains(messageData.id);
    }

    private boolean isRead(MessageData messageData) {
        // Any non-null read value, even empty text, counts as read.
        return messageData.read != null;
    }

    private boolean deliveryDateInFuture(MessageData messageData) {
        SharedPreferences prefs = this.context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        long serverOffset = prefs.getLong(SERVER_OFFSET_KEY, 0);
        long now = System.currentTimeMillis() + serverOffset;
        if (messageData.deliverTime != null) {
            try {
                // Text that fails to parse is logged and treated as not in the future, so the
                // message can still pass this check.
                Date deliverTime = messageFormatter.parse(messageData.deliverTime + "Z");
                Log.v(TAG, "deliveryDateInFuture now " + now);
                Log.v(TAG, "deliveryDateInFuture deliverTime " + deliverTime.getTime());
                if (deliverTime != null && deliverTime.getTime() > now) {
                    // Keeps the smallest future time; e.g. due times 5 and 2 minutes ahead leave
                    // the 2-minute one for postReceiver.
                    if (this.nextFutureMessageDate == null || deliverTime.getTime() < this.nextFutureMessageDate.getTime()) {
                        this.nextFutureMessageDate = deliverTime;
                    }
                    return true;
                }
            } catch (ParseException pe) {
                Log.w(TAG, "Unable to parse delivertime " + messageData.deliverTime);
            }
        }
        return false;
    }

    private boolean messageIsStale(MessageData messageData) {
        // Delivery time takes precedence over creation time; with neither, the message is never
        // stale.
        String timeString = messageData.deliverTime != null ? messageData.deliverTime : messageData.created;
        if (timeString == null) {
            return false;
        }
        try {
            Date messageDate = messageFormatter.parse(timeString + "Z");
            final long oneDay = 1000L * 60L * 60L * 24L;
            SharedPreferences prefs = this.context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
            long serverOffset = prefs.getLong(SERVER_OFFSET_KEY, 0);
            long oneDayAgo = System.currentTimeMillis() + serverOffset - oneDay;
            Log.v(TAG, "messageIsStale oneDayAgo " + oneDayAgo);
            Log.v(TAG, "messageIsStale messageDate " + messageDate.getTime());
            // Stale means older than one day (86,400,000 ms): a message dated 25 hours before the
            // adjusted now is stale, one dated 23 hours before is not, and unparsable text counts
            // as not stale.
            if (messageDate != null && oneDayAgo > messageDate.getTime()) {
                return true;
            }
        } catch (ParseException pe) {
            Log.w(TAG, "Unable to parse delivertime " + messageData.deliverTime);
        }
        return false;
    }

    private boolean ignoreChatMessage(MessageData messageData) {
        if ("chat".equals(messageData.type)) {
            if (this.hasProcessedChatMessage) {
                // Extra chat messages in the same cycle are marked seen, so they are not offered
                // again in later cycles; one without an id is not recorded, as in handle.
                if (messageData.id != null) {
                    this.markMessageAsProcessed(messageData);
                }
                return true;
            }
            // Set inside the filter, so the first chat message takes the cycle's one slot even if
            // handle is never called for it.
            this.hasProcessedChatMessage = true;
        }
        return false;
    }

    /**
     * Appends without checking for an existing entry, then writes the whole list to preferences
     * with apply, which saves in the background.
     */
    private void markMessageAsProcessed(MessageData messageData) {
        SharedPreferences prefs = this.context.getSharedPreferences(SHARED_PREFS, Context.MODE_PRIVATE);
        long serverOffset = prefs.getLong(SERVER_OFFSET_KEY, 0);
        long now = System.currentTimeMillis() + serverOffset;
        Log.v(TAG, "markMessageAsProcessed now " + now);
        this.seenMessageIds.add(messageData.id);
        SeenMessage seenMessage = new SeenMessage();
        seenMessage.date = now;
        seenMessage.id = messageData.id;
        this.seenMessages.add(seenMessage);
        this.saveSeenMessages();
    }

    @Override
    public void handle(MessageData messageData) {
        // Messages without an id are not recorded as seen.
        if (messageData != null && messageData.id != null) {
            this.markMessageAsProcessed(messageData);
        }
    }
}
