/*
 * Shared string keys and values that name chat message fields, chat and room types, notification
 * subtypes and alert kinds, plus one retry limit.
 */
package com.gartenex.chat.lib;

public interface ChatConstants {

    /**
     * Interface fields are implicitly public, static and final, so these lines without public
     * behave exactly like the ones below.
     */
    final String CHAT_KEY_NOTIFICATION_TYPE = "notificationType";
    final String CHAT_NOTIFICATION_TYPE_GUILD_JOIN = "guild-join";
    final String CHAT_NOTIFICATION_TYPE_GUILD_LEAVE = "guild-leave";
    final String CHAT_NOTIFICATION_TYPE_GUILD_KICK = "guild-kick";
    final String CHAT_TYPE_TRADE = "trade";

    /**
     * Key for a message's subtype, followed by values that name kinds of chat, from alerts to
     * private, regional and guild messages.
     */
    public final String KEY_CHAT_MSG_SUBTYPE = "messageType";
    public final String CHAT_TYPE_ALERT_MSG = "alert";
    public final String CHAT_TYPE_GUILD = "guild";
    public final String CHAT_TYPE_GLOBAL = "global";
    public final String CHAT_TYPE_PRIVATE = "private";
    public final String CHAT_TYPE_NOTIFICATION = "notification";
    public final String CHAT_TYPE_REGIONAL = "regional";
    public final String CHAT_TYPE_FAIRY_MSG = "fairy";

    /**
     * Key names for the fields of a chat message's data, such as sender nick, text, user and guild
     * ids, time and nick changes.
     */
    public final String KEY_CHAT_NICK = "nick";
    public final String KEY_CHAT_MSG = "msg";
    public final String KEY_CHAT_TYPE = "type";
    public final String KEY_CHAT_USER_ID = "userId";
    public final String KEY_CHAT_JID = "jid";
    public final String KEY_CHAT_HASH = "hash";
    public final String KEY_CHAT_GUILD_ID = "guildId";
    public final String KEY_CHAT_TIME = "time";
    public final String KEY_ALERT_MSG_ROOM = "alert-room";
    public final String KEY_CHAT_OLD_NICK = "oldNick";
    public final String KEY_CHAT_NEW_NICK = "newNick";
    public final String KEY_IS_ENCODED = "is-encoded-msg";
    public final String KEY_CHAT_ROOM_TYPE = "roomType";
    public final String KEY_PRIVATE_MESSAGE_TYPE = "private-msg-type";

    /**
     * Alert kinds, grouped with the alert-type key that precedes them.
     */
    public final String CHAT_ALERT_TYPE = "alert-type";
    public final String CHAT_ALERT_TYPE_ATTACK = "attack";
    public final String CHAT_ALERT_JOIN = "join";
    public final String CHAT_ALERT_NICK_CHANGED = "nick-changed";
    /**
     * Implicitly final as well, despite lacking the modifier; the only numeric constant here.
     */
    public int MAX_CONNECT_RETRIES = 3;
    public final String KEY_CHAT_ALERT_TYPE = "alertType";
    public final String KEY_CHAT_OPPONENT_NICK = "opponentNick";
    public final String KEY_CHAT_REVENGE_RESULT = "revengeResult";

}
