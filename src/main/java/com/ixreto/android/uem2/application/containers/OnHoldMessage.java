/*
 * Collects the ids of held messages and serializes them as an "ids" array together with a fixed
 * reason code. Each id is stored as a MessageId so that it is written as an object with an "id"
 * field. getMessageIds turns them back into a set of strings.
 */
package com.ixreto.android.uem2.application.containers;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Container for on-hold message ids, serialized together with a reason code.
 * See {@link com.ixreto.android.uem2.application.containers.OnHoldMessage.MessageId} for message ids container class.
 */
public class OnHoldMessage implements JsonSerializer<OnHoldMessage> {
    /**
     * A list keeps duplicates, so adding the same id twice sends it twice; getMessageIds collapses
     * duplicates into one set entry.
     */
    private Collection<MessageId> messageIds = new ArrayList<>();

    public void addMessageId(String messageId) {
        // Null and empty ids are dropped without any error.
        if (messageId != null && messageId.length() > 0) {
            MessageId id = new MessageId();
            id.id = messageId;
            messageIds.add(id);
        }
    }

    public void addMessageIds(Set<String> messageIds) {
        if (messageIds != null && !messageIds.isEmpty()) {
            for (String id : messageIds) {
                addMessageId(id);
            }
        }
    }

    public Set<String> getMessageIds() {
        Set<String> ids = new HashSet<>();
        if (messageIds != null && !messageIds.isEmpty()) {
            for (MessageId entry : messageIds) {
                ids.add(entry.id);
            }
        }
        return ids;
    }

    @Override
    public JsonElement serialize(OnHoldMessage src, Type type, JsonSerializationContext context) {
        JsonObject jsonObject = new JsonObject();

        // With no ids the result is an empty object, holding neither "ids" nor "reasonCode".
        if (!messageIds.isEmpty()) {
            jsonObject.add("ids", context.serialize(messageIds));
            // Every request carries the same reason code, "INAPPROPRIATE_COMMUNICATION".
            jsonObject.add("reasonCode", context.serialize("INAPPROPRIATE_COMMUNICATION"));
        }

        return jsonObject;
    }

    /*
    Container class for message ids.
    */
    private class MessageId {
        /**
         * Gson writes this field under its own name, "id", which gives each array entry the shape
         * {"id": ...}.
         */
        private String id;

        public String getId() {
            return id;
        }
    }
}
