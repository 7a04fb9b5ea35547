package com.gartenex.chat.lib;

/**
 * The player's nick, set at login, and the current time in seconds, for ChatHandler's room nicks
 * and message params.
 */
public class Utility {

	private static String s_userNick;

	public static void setUserNick(String nick) {
		s_userNick = nick;
	}

	public static String nativeGetUserNick() {
		return s_userNick;
	}

	public static long nativeGetCurrentServerTime() {
		return System.currentTimeMillis() / 1000;
	}
}
