/*
 * Holds one message's seventeen string fields and converts them between an Android Bundle, an
 * org.json JSONObject and this object. Each field uses the same key name in every form, so a
 * message read from a push Bundle or a JSON object is written back by toBundle or toJSON under
 * identical keys. Absent keys leave fields null, and both writers skip null fields, so a round
 * trip omits what was never set instead of writing nulls.
 */
package com.belteno.messages;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageData {
    /**
     * All fields are package-private strings read directly by other classes in this package, such
     * as MessageHandler; time fields like created and deliverTime stay unparsed text here and are
     * only parsed where they are compared.
     */
    String id;
    String shipCode;
    String audience;
    String type;
    String title;
    String body;
    String created;
    String deliverTime;
    String issuer;
    String link;
    String messageGroupId;
    String modified;
    /**
     * Kept as text; MessageHandler treats any non-null value as already read, whatever the text
     * says.
     */
    String read;
    String receiverName;
    String senderName;
    String attachment;
    String attachmentType;

    /**
     * Leaves every field null; the other constructors call it first and then fill in only what
     * they find.
     */
    public MessageData() {}

    /**
     * Copies each known key from a push payload; with a null default, a key that is missing, holds
     * null or holds a non-string value leaves its field null. Keys not listed here are dropped.
     */
    public MessageData(Bundle pushBundle) {
        this();
        id = pushBundle.getString("id", null);
        shipCode = pushBundle.getString("shipCode", null);
        audience = pushBundle.getString("audience", null);
        type = pushBundle.getString("type", null);
        title = pushBundle.getString("title", null);
        body = pushBundle.getString("body", null);
        created = pushBundle.getString("created", null);
        deliverTime = pushBundle.getString("deliverTime", null);
        issuer = pushBundle.getString("issuer", null);
        link = pushBundle.getString("link", null);
        messageGroupId = pushBundle.getString("messageGroupId", null);
        modified = pushBundle.getString("modified", null);
        read = pushBundle.getString("read", null);
        receiverName = pushBundle.getString("receiverName", null);
        senderName = pushBundle.getString("senderName", null);
        attachment = pushBundle.getString("attachment", null);
        attachmentType = pushBundle.getString("attachmentType", null);
    }

    /**
     * The has() check before each read means an absent key leaves its field null instead of making
     * getString throw; any JSONException that still occurs stops construction and reaches the
     * caller.
     */
    public MessageData(JSONObject message) throws JSONException {
        this();
        if (message.has("id")) {
            this.id = message.getString("id");
        }
        if (message.has("shipCode")) {
            this.shipCode = message.getString("shipCode");
        }
        if (message.has("audience")) {
            this.audience = message.getString("audience");
        }
        if (message.has("type")) {
            this.type = message.getString("type");
        }
        if (message.has("title")) {
            this.title = message.getString("title");
        }
        if (message.has("body")) {
            this.body = message.getString("body");
        }
        if (message.has("created")) {
            this.created = message.getString("created");
        }
        if (message.has("deliverTime")) {
            this.deliverTime = message.getString("deliverTime");
        }
        if (message.has("issuer")) {
            this.issuer = message.getString("issuer");
        }
        if (message.has("link")) {
            this.link = message.getString("link");
        }
        if (message.has("messageGroupId")) {
            this.messageGroupId = message.getString("messageGroupId");
        }
        if (message.has("modified")) {
            this.modified = message.getString("modified");
        }
        if (message.has("read")) {
            this.read = message.getString("read");
        }
        if (message.has("receiverName")) {
            this.receiverName = message.getString("receiverName");
        }
        if (message.has("senderName")) {
            this.senderName = message.getString("senderName");
        }
        if (message.has("attachment")) {
            this.attachment = message.getString("attachment");
        }
        if (message.has("attachmentType")) {
            this.attachmentType = message.getString("attachmentType");
        }
    }

    /**
     * Builds a local message from three values: message becomes body and deepLink becomes link,
     * while every other field, id included, stays null, so MessageHandler.handle does not record
     * it as seen.
     */
    public MessageData(String title, String message, String deepLink) {
        this();
        this.title = title;
        this.body = message;
        this.link = deepLink;
    }

    /**
     * Writes only non-null fields, so containsKey on the result tells which fields were set;
     * passing the result to the Bundle constructor gives back the same values.
     */
    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        if (id != null) {
            bundle.putString("id", id);
        }
        if (shipCode != null) {
            bundle.putString("shipCode", shipCode);
        }
        if (audience != null) {
            bundle.putString("audience", audience);
        }
        if (type != null) {
            bundle.putString("type", type);
        }
        if (title != null) {
            bundle.putString("title", title);
        }
        if (body != null) {
            bundle.putString("body", body);
        }
        if (created != null) {
            bundle.putString("created", created);
        }
        if (deliverTime != null) {
            bundle.putString("deliverTime", deliverTime);
        }
        if (issuer != null) {
            bundle.putString("issuer", issuer);
        }
        if (link != null) {
            bundle.putString("link", link);
        }
        if (messageGroupId != null) {
            bundle.putString("messageGroupId", messageGroupId);
        }
        if (modified != null) {
            bundle.putString("modified", modified);
        }
        if (read != null) {
            bundle.putString("read", read);
        }
        if (receiverName != null) {
            bundle.putString("receiverName", receiverName);
        }
        if (senderName != null) {
            bundle.putString("senderName", senderName);
        }
        if (attachment != null) {
            bundle.putString("attachment", attachment);
        }
        if (attachmentType != null) {
            bundle.putString("attachmentType", attachmentType);
        }
        return bundle;
    }

    /**
     * Uses the same key names as toBundle and also skips null fields; if a JSONException is
     * thrown, writing stops and the object built up to that point is returned.
     */
    public JSONObject toJSON() {
        JSONObject jsonData = new JSONObject();
        try {
            if (id != null) {
                jsonData.put("id", id);
            }
            if (shipCode != null) {
                jsonData.put("shipCode", shipCode);
            }
            if (audience != null) {
                jsonData.put("audience", audience);
            }
            if (type != null) {
                jsonData.put("type", type);
            }
            if (title != null) {
                jsonData.put("title", title);
            }
            if (body != null) {
                jsonData.put("body", body);
            }
            if (created != null) {
                jsonData.put("created", created);
            }
            if (deliverTime != null) {
                jsonData.put("deliverTime", deliverTime);
            }
            if (issuer != null) {
                jsonData.put("issuer", issuer);
            }
            if (link != null) {
                jsonData.put("link", link);
            }
            if (messageGroupId != null) {
                jsonData.put("messageGroupId", messageGroupId);
            }
            if (modified != null) {
                jsonData.put("modified", modified);
            }
            if (read != null) {
                jsonData.put("read", read);
            }
            if (receiverName != null) {
                jsonData.put("receiverName", receiverName);
            }
            if (senderName != null) {
                jsonData.put("senderName", senderName);
            }
            if (attachment != null) {
                jsonData.put("attachment", attachment);
            }
            if (attachmentType != null) {
                jsonData.put("attachmentType", attachmentType);
            }

        } catch (JSONException err) {
        }
        return jsonData;
    }
}
