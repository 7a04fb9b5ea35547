package com.gartenex.chat.lib;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * Static bridge that Unity calls into. Most entry points hop onto the Activity's UI thread first,
 * because an AsyncTask must be created and executed there. Network work then runs in
 * doInBackground. The queries near the end and disconnect() skip the hop and run on whatever
 * thread called them.
 */
public class ChatHelper {

	/**
	 * Sets the host name.
	 *
	 * @param pServiceName
	 *            the service name
	 * @param pHostUrl
	 *            the host url
	 * @param pGetRegionsUrl
	 *            the get regions URL
	 */
	public static void setHostName(final String pServiceName,
			final String pHostUrl, final String pGetRegionsUrl) {

		// Tells Unity which host is being used. The text is a leading space followed by the
		// service name and the host URL with nothing between them, so "svc" and "host" arrive as "
		// svchost".
		UnityPlayer.UnitySendMessage("Main Camera", "AndroidCall", " "
				+ pServiceName + pHostUrl);

		// Every connect path calls this before setupConnection(), so the handler already knows its
		// host when the connection is built.
		ChatHandler.getInstance().setHostName(pServiceName, pHostUrl,
				pGetRegionsUrl);
	}

	/**
	 * Connect.
	 *
	 * @param pServiceName
	 *            the service name
	 * @param pHostUrl
	 *            the host url
	 * @param pGetRegionsUrl
	 *            the get regions URL
	 */
	public static void connect(final String pServiceName,
			final String pHostUrl, final String pGetRegionsUrl) {

		runInBackground(new Runnable() {
			// Runs on AsyncTask's serial executor, like the overload that takes credentials, so
			// the connection is not made on the UI thread.
			public void run() {
				setHostName(pServiceName, pHostUrl, pGetRegionsUrl);
				ChatHandler.getInstance().setupConnection();
			}
		});
	}

	/**
	 * Connect.
	 *
	 * @param pUserName
	 *            the user name
	 * @param pPassword
	 *            the password
	 * @param pServiceName
	 *            the service name
	 * @param pHostUrl
	 *            the host url
	 * @param pGetRegionsUrl
	 *            the get regions URL
	 */
	public static void connect(final String pUserName, final String pPassword,
			final String pServiceName, final String pHostUrl,
			final String pGetRegionsUrl) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			// A new AsyncTask is built on every call because a task instance can be executed only
			// once. With the default serial executor, tasks from all these helpers run one at a
			// time in the order they were started.
			@Override
			public void run() {
				// create the new asycTask.
				AsyncTask<Void, Void, Void> connectionTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... data) {

						// The host must be set before setupConnection(), and both happen inside
						// the background task, so the host name is never applied after the
						// connection attempt.
						setHostName(pServiceName, pHostUrl, pGetRegionsUrl);

						boolean connectionStatus = ChatHandler.getInstance()
								.setupConnection();
						// Login is attempted only when the connection came up. On failure nothing
						// is reported from here; Unity learns of the outcome only through later
						// callbacks.
						if (connectionStatus)
							ChatHandler.getInstance().login(pUserName,
									pPassword);
						return null;
					}

				};

				// execute the connectionTask
				connectionTask.execute();
			}
		});

	}

	/**
	 * A single shared instance is kept because unbindService must receive the same
	 * ServiceConnection that was passed to bindService.
	 */
	private static final ServiceConnection m_chatServiceConnection = new ServiceConnection() {

		// Android calls this when the service's process is lost, not on a normal unbind. Clearing
		// both fields makes isBindToChatService() report false, so a later unbind is skipped.
		@Override
		public void onServiceDisconnected(ComponentName name) {
			Log.i("ChatClient", "onServiceDisconnected");
			ChatHandler.getInstance().setChatService(null);
			ChatHandler.getInstance().setBindToChatService(false);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			Log.i("ChatClient", "onServiceConnected");
			// The cast holds only while ChatService hands back its local binder, which requires
			// the service to run in this process.
			ChatHandler.getInstance().setChatService(
					((ChatService.ChatServiceLocalBinder) service).getService());
			// The flag is set before Unity is told, so a Unity handler that reacts by unbinding
			// sees the bound state.
			ChatHandler.getInstance().setBindToChatService(true);
			// UnitySendMessage takes the target GameObject name, the method name, and one string
			// argument. The object name must match the scene exactly or the message is dropped.
			UnityPlayer.UnitySendMessage(
					"ChatCallbackHandler-singleton",
					"ChatServiceBindCallback",
					"onServiceConnected");
		}
	};

	/**
	 * Bind the chat service.
	 */
	public static void bindChatService() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// bindService and unbindService are issued from the UI thread so that binding and
				// the connection callbacks stay on the main thread.
				doBindChatService();
			}
		});
	}

	/**
	 * Unbind the chat service.
	 */
	public static void unBindChatService() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Same UI-thread hop as binding, so bind and unbind requests are handled in the
				// order they were made.
				doUnBindChatService();
			}
		});
	}

	/**
	 * Test.
	 */
	public static void test() {
	}

	/**
	 * Disconnect.
	 */
	public static void disconnect() {

		// Runs on the caller's thread, not in a background task.
		ChatHandler.getInstance().disconnect();
	}

	/**
	 * Sends the global message.
	 *
	 * @param pMessage
	 *            the message
	 * @param bShouldUpdateLastMassageTime
	 *            the b should update last massage time
	 */
	public static void sendGlobalMessage(final String pMessage,
			final boolean bShouldUpdateLastMassageTime) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendGlobalMessageTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... data) {

						ChatHandler.getInstance().sendGlobalMessage(pMessage,
								bShouldUpdateLastMassageTime);

						return null;
					}
				};

				// execute the sendGlobalMessageTask
				sendGlobalMessageTask.execute();
			}
		});

	}

	/**
	 * Sends the regional message.
	 *
	 * @param pMessage
	 *            the message
	 * @param bShouldUpdateLastMassageTime
	 *            the b should update last massage time
	 */
	public static void sendRegionalMessage(final String pMessage,
			final boolean bShouldUpdateLastMassageTime) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendRegionMessageTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... data) {

						ChatHandler.getInstance().sendRegionalMessage(
								pMessage, bShouldUpdateLastMassageTime);

						return null;
					}
				};

				// execute the sendRegionMessageTask
				sendRegionMessageTask.execute();
			}
		});

	}

	/**
	 * Sends the trade message.
	 *
	 * @param pMessage
	 *            the message
	 * @param bShouldUpdateLastMassageTime
	 *            the b should update last massage time
	 */
	public static void sendTradeMessage(final String pMessage,
			final boolean bShouldUpdateLastMassageTime) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendTradeMessageTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... data) {

						ChatHandler.getInstance().sendTradeMessage(pMessage,
								bShouldUpdateLastMassageTime);

						return null;
					}

				};

				// execute the sendTradeMessageTask
				sendTradeMessageTask.execute();
			}
		});

	}

	/**
	 * Sends the guild message.
	 *
	 * @param pMessage
	 *            the message
	 * @param bShouldUpdateLastMassageTime
	 *            the b should update last massage time
	 */
	public static void sendGuildMessage(final String pMessage,
			final boolean bShouldUpdateLastMassageTime) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendGuildMessageTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... data) {

						ChatHandler.getInstance().sendGuildMessage(pMessage,
								bShouldUpdateLastMassageTime);

						return null;
					}

				};

				// execute the sendGuildMessageTask
				sendGuildMessageTask.execute();
			}
		});
	}

	/**
	 * Send guild private message to user specified.
	 *
	 * @param pMessage
	 *            the message
	 * @param pUserId
	 *            the user id
	 * @param pNickName
	 *            the nick name
	 */
	public static void sendGuildPrivateMessage(final String pMessage,
			final String pUserId, final String pNickName) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendGuildPrivateMessageTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... data) {

						ChatHandler.getInstance().sendGuildPrivateMessage(
								pMessage, pUserId, pNickName);

						return null;
					}
				};

				// execute the sendGuildPrivateMessageTask
				sendGuildPrivateMessageTask.execute();
			}
		});
	}

	/**
	 * Send user attack notification to the opponent specified.
	 *
	 * @param pOpponentNick
	 *            the opponent nick
	 * @param bUserWon
	 *            the b user won
	 */
	public static void sendUserAttackNotification(final String pOpponentNick,
			final boolean bUserWon) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendUserAttackNotificationTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... data) {
						ChatHandler.getInstance().sendUserAttackNotification(
								pOpponentNick, bUserWon);
						return null;
					}
				};

				// execute the sendUserAttackNotificationTask
				sendUserAttackNotificationTask.execute();
			}
		});
	}

	/**
	 * Update user nick.
	 *
	 * @param pNewUserNick
	 *            the new user nick
	 * @param pOldUserNick
	 *            the old user nick
	 */
	public static void updateUserNick(final String pNewUserNick,
			final String pOldUserNick) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> updateUserNickTask = new AsyncTask<Void, Void, Void>() {

					@Override
					protected Void doInBackground(Void... params) {

						ChatHandler.getInstance().updateUserNick(pNewUserNick,
								pOldUserNick);
						return null;
					}

				};

				// execute the updateUserNickTask
				updateUserNickTask.execute();
			}
		});
	}

	/**
	 * Blocks the user with the specified userid.
	 *
	 * @param pUserId
	 *            the userid
	 * @param pUserNick
	 *            the user nick
	 */
	public static void blockUser(final String pUserId, final String pUserNick) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> blockUserTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

						ChatHandler.getInstance().blockUser(pUserId, pUserNick);
						return null;
					}
				};

				// execute the blockUserTask
				blockUserTask.execute();
			}
		});
	}

	/**
	 * Unblock user.
	 *
	 * @param pUserId
	 *            the user id
	 * @param dDelegate
	 *            the delegate
	 */
	public static void unblockUser(final String pUserId, final int dDelegate) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> unblockUserTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {

						ChatHandler.getInstance().unblockUser(pUserId);
						// The delegate value is carried through unchanged. unblockUserPostTask
						// posts back to the UI thread itself, so it can be called from
						// doInBackground.
						unblockUserPostTask(dDelegate);
						return null;
					}

				};

				// execute the unblockUserTask
				unblockUserTask.execute();
			}
		});
	}

	/**
	 * Unblock all users.
	 *
	 * @param dDelegate
	 *            the delegate
	 */
	public static void unblockAllUsers(final int dDelegate) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {

			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> unblockAllUsersTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ChatHandler.getInstance().unblockAllUsers();
						// Same follow-up as a single unblock. It runs only after unblockAllUsers()
						// has returned.
						unblockUserPostTask(dDelegate);
						return null;
					}
				};

				// execute the unblockAllUsersTask
				unblockAllUsersTask.execute();
			}
		});

	}

	/**
	 * Gets the all blocked users.
	 *
	 * @return the all blocked users
	 */
	public static HashMap<String, String> getAllBlockedUsers() {
		// Returns whatever the handler returns, on the caller's thread with no UI-thread hop.
		return ChatHandler.getInstance().getAllBlockedUsers();
	}

	/**
	 * Gets the all blocked j ids.
	 *
	 * @return the all blocked j ids
	 */
	public static ArrayList<String> getAllBlockedJIds() {
		// Same pass-through as getAllBlockedUsers().
		return ChatHandler.getInstance().getAllBlockedJIds();
	}

	/**
	 * Join trade room.
	 */
	public static void joinTradeRoom() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> joinTradeRoomTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ChatHandler.getInstance().joinTradeRoom();
						return null;
					}

				};

				// execute the joinTradeRoomTask
				joinTradeRoomTask.execute();
			}
		});
	}

	/**
	 * Join guild room with the specified guild id.
	 *
	 * @param pGuildId
	 *            the guild id
	 */
	public static void joinGuildRoom(final String pGuildId) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> joinGuildRoomTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						// The guild id is passed through unchanged.
						ChatHandler.getInstance().joinGuildRoom(pGuildId);
						return null;
					}

				};

				// execute the joinGuildRoomTask
				joinGuildRoomTask.execute();
			}
		});

	}

	/**
	 * Delete the guild room.
	 */
	public static void deleteGuildRoom() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> deleteGuildRoomTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ChatHandler.getInstance().destroyGuildRoom();
						return null;
					}
				};

				// execute the deleteGuildRoomTask
				deleteGuildRoomTask.execute();
			}
		});

	}

	/**
	 * Leave the guild room which the user is currently in.
	 */
	public static void leaveGuildRoom() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> leaveGuildRoomTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ChatHandler.getInstance().leaveGuildRoom();
						return null;
					}
				};

				// execute the leaveGuildRoomTask
				leaveGuildRoomTask.execute();
			}
		});
	}

	/**
	 * Send the guild user kick notification.
	 *
	 * @param pModeratorNick
	 *            the moderator nick
	 * @param pKickedUserNick
	 *            the kicked user nick
	 * @param pKickedUserJID
	 *            the kicked user jid
	 */
	public static void sendGuildUserKickNotification(
			final String pModeratorNick, final String pKickedUserNick,
			final String pKickedUserJID) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendGuildUserKickNotificationTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ChatHandler.getInstance().sendGuildUserKickNotification(
								pModeratorNick, pKickedUserNick, pKickedUserJID);
						return null;
					}
				};

				// execute the sendGuildUserKickNotificationTask
				sendGuildUserKickNotificationTask.execute();
			}
		});
	}

	/**
	 * Send the guild user join notification.
	 *
	 * @param pJoinUserNick
	 *            the join user nick
	 * @param pJoinUserJID
	 *            the join user jid
	 */
	public static void sendGuildUserJoinNotification(final String pJoinUserNick,
			final String pJoinUserJID) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendGuildUserJoinNotificationTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ChatHandler.getInstance().sendGuildUserJoinNotification(
								pJoinUserNick, pJoinUserJID);
						return null;
					}
				};

				// execute the sendGuildUserJoinNotificationTask
				sendGuildUserJoinNotificationTask.execute();
			}
		});
	}

	/**
	 * Send the guild user leave notification.
	 *
	 * @param pUserNick
	 *            the user nick
	 * @param pUserJID
	 *            the user jid
	 */
	public static void sendGuildUserLeaveNotification(final String pUserNick,
			final String pUserJID) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> sendGuildUserLeaveNotificationTask = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						ChatHandler.getInstance().sendGuildUserLeaveNotification(
								pUserNick, pUserJID);
						return null;
					}
				};

				// execute the sendGuildUserLeaveNotificationTask
				sendGuildUserLeaveNotificationTask.execute();
			}
		});
	}

	/**
	 * Kick the user from guild.
	 *
	 * @param pUserNick
	 *            the user nick
	 * @param pUserJID
	 *            the user jid
	 */
	public static void kickUserFromGuild (final String pUserNick, final String pUserJID) {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// create the new asycTask.
				AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {
					@Override
					protected Void doInBackground(Void... params) {
						
						// Runs in the background like the other guild actions, so it is queued
						// behind any earlier tasks.
						ChatHandler.getInstance ().kickUserFromGuild(pUserNick, pUserJID);
						return null;
					}
				};

				// execute the kick task
				task.execute();
			}
		});	
	}

	/**
	 * To check the guild room connected status.
	 *
	 * @return true, if is guild room connected.
	 */
	public static boolean isGuildRoomConnected() {
		// Synchronous query answered directly by the handler.
		return ChatHandler.getInstance().isGuildRoomConnected();
	}

	/**
	 * To know a wheather the connetion is connected nor not.
	 *
	 * @return true, if is connected.
	 */
	public static boolean isConnected() {
		return ChatHandler.getInstance().isConnected();
	}

	/**
	 * Checks if is my user id.
	 *
	 * @param pUserId
	 *            the user id
	 * @return true, if is my user id
	 */
	public static boolean isMyUserId(final String pUserId) {
		// Synchronous check, delegated to the handler without a thread switch.
		return ChatHandler.getInstance().isMyUserId(pUserId);
	}

	/**
	 * Checks if is already muted.
	 *
	 * @param pUserId
	 *            the user id
	 * @return true, if is already muted
	 */
	public static boolean isAlreadyMuted(final String pUserId) {
		return ChatHandler.getInstance().isAlreadyMuted(pUserId);
	}

	/**
	 * Checks if is valid private message.
	 *
	 * @param pMessage
	 *            the message
	 * @return true, if is valid private message
	 */
	public static boolean isValidPrivateMessage(final String pMessage) {
		// These message-parsing helpers are pure delegations and run on the caller's thread.
		return ChatHandler.getInstance().isValidPrivateMessage(pMessage);
	}

	/**
	 * Gets the private user nick.
	 *
	 * @param pMessage
	 *            the message
	 * @return the private user nick
	 */
	public static String getPrivateUserNick(final String pMessage) {
		return ChatHandler.getInstance().getPrivateUserNick(pMessage);
	}

	/**
	 * Gets the user j id of nick.
	 *
	 * @param pMessage
	 *            the message
	 * @return the user j id of nick
	 */
	public static String getUserJIDOfNick(final String pMessage) {
		return ChatHandler.getInstance().getUserJIDOfNick(pMessage);
	}

	/**
	 * Extract private message.
	 *
	 * @param pMessage
	 *            the message
	 * @return the string
	 */
	public static String extractPrivateMessage(final String pMessage) {
		return ChatHandler.getInstance().extractPrivateMessage(pMessage);
	}

	/**
	 * Disconnected from chat server.
	 */
	public static void disconnectedFromChatServer() {

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Log.i("ChatClientmsg", "Disconnected from server");
				// Two receivers get this event: the "Main Camera" object and the callback handler
				// singleton.
				UnityPlayer.UnitySendMessage("Main Camera", "AndroidCall",
						"Disconnected from server");

				UnityPlayer
						.UnitySendMessage(
								"ChatCallbackHandler-singleton",
								"DisconnectedFromChatServerCallback",
								"Disconnected from server");

			}
		});

	}

	/**
	 * Log error message.
	 *
	 * @param e
	 *            the e
	 */
	private static void LogErrorMessage(Exception e) {
		// Logs the message together with the exception's stack trace under the "ChatHelper" tag.
		Log.e("ChatHelper", e.getMessage(), e);
	}

	/**
	 * Do the bind Chat service
	 */
	private static void doBindChatService() {
		Log.i("ChatClient", "doBindChatService");
		// BIND_AUTO_CREATE starts ChatService if it is not already running. The result arrives
		// asynchronously in m_chatServiceConnection.
		UnityPlayer.currentActivity.bindService(new Intent(
				UnityPlayer.currentActivity, ChatService.class),
				m_chatServiceConnection, Context.BIND_AUTO_CREATE);
		ChatHandler.getInstance().setBindToChatService(true);
	}

	/**
	 * Do the unbind Chat Service
	 */
	private static void doUnBindChatService() {

		Log.i("ChatClient", "doUnBindChatService");
		// unbindService throws if the connection is not bound, hence the check. The flag is set
		// when the bind is requested and cleared here, so each binding is released once, even
		// one whose onServiceConnected has not come yet.
		if (ChatHandler.getInstance().isBindToChatService()) {

			UnityPlayer.currentActivity.unbindService(m_chatServiceConnection);
			ChatHandler.getInstance().setChatService(null);
			ChatHandler.getInstance().setBindToChatService(false);
		}
	}

	/**
	 * Connected to chat server.
	 */
	public static void connectedToChatServer() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				Log.i("ChatClientmsg", "Connected to server");
				// Mirrors disconnectedFromChatServer(): the same two receivers, each with its own
				// method name.
				UnityPlayer.UnitySendMessage("Main Camera", "AndroidCall",
						"Connected to server");

				UnityPlayer
						.UnitySendMessage(
								"ChatCallbackHandler-singleton",
								"ConnectedToChatServerCallback",
								"Connected to server");
			}
		});
	}

	/**
	 * Sign-up path. It sets the host, connects, and creates the account, all inside one background
	 * runnable.
	 */
	public static void createNewUser(final String pUserName, final String pUserPswd, final String pServiceName, final String pHostUrl,
    final String pGetRegionsUrl)
   {
			
			runInBackground(new Runnable() {
				public void run() {
					setHostName(pServiceName, pHostUrl, pGetRegionsUrl);
					ChatHandler.getInstance().setupConnection();
           // Only the result of createNewUser decides which branch runs; the setupConnection()
           // result is not consulted.
           if (ChatHandler.getInstance().createNewUser(pUserName, pUserPswd))
					{
							
									// A newly created account is logged in straight away with the
									// same credentials.
									ChatHandler.getInstance().login(pUserName, pUserPswd);												
									// Success is reported only to "Main Camera". Failure is
									// reported only to the callback handler through
									// SignUpFailedCallback.
									UnityPlayer.UnitySendMessage("Main Camera", "AndroidCall", "User created");
							
					}
					else
					{
							
							UnityPlayer.UnitySendMessage ("ChatCallbackHandler-singleton", "SignUpFailedCallback", "User Not created");
					
					}

				}

	});
		
	}
   
	
	public static void joinRoomWithName (final String pName) {
   
		runInBackground(new Runnable() {
			public void run() {

						// The announcement goes out before the join is attempted, so Unity sees it
						// even if the join fails.
						UnityPlayer.UnitySendMessage("Main Camera", "AndroidCall", "Joining room: " + pName);

							// The room is joined by name in this background task, not on the UI
							// thread.
							ChatHandler.getInstance().joinGlobalRoom(pName);						
			}
		});
	}

	public static void joinRegionalRoomWithName (final String pName) {

		runInBackground(new Runnable() {
			public void run() {
				ChatHandler.getInstance().joinRegionalRoom(pName);
			}
		});
	}

	/**
	 * The same UI-thread hop as the other entry points, so the work joins AsyncTask's serial
	 * executor in the order the calls were made, then runs there, off the UI thread.
	 */
	private static void runInBackground(final Runnable pWork) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				AsyncTask.execute(pWork);
			}
		});
	}

	public static void messageReceivedString (final String msg) {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				
				  // Each incoming message goes to the callback handler first, then to "Main
				  // Camera", in that order.
				  UnityPlayer.UnitySendMessage ("ChatCallbackHandler-singleton","MessageReceivedCallback", msg);
				
				UnityPlayer.UnitySendMessage("Main Camera", "AndroidCall", msg);
			}
		});
	}

	public static void alertMessageReceived (final HashMap <String,String> msgMap) {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage("ChatCallbackHandler-singleton", "AlertMessageReceivedCallback", new JSONObject(msgMap).toString());
			}
		});
	}

	public static void notificationMessageReceived (final HashMap <String,String> msgMap) {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage("ChatCallbackHandler-singleton", "NotificationMessageReceivedCallback", new JSONObject(msgMap).toString());
			}
		});
	}

	public static void Loggedin () {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
		
 		// The callback handler's LoggedInCallback receives the text "Connected to server", not
 		// "loggedin".
 		UnityPlayer.UnitySendMessage("Main Camera", "AndroidCall", "loggedin");
	 
		UnityPlayer.UnitySendMessage ("ChatCallbackHandler-singleton","LoggedInCallback", "Connected to server");

			}	
		});
			
	}

	public static void unblockUserPostTask (final int pDelegate) {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage("ChatCallbackHandler-singleton", "UnblockUserCallback", String.valueOf(pDelegate));
			}	
		});

	}

	public static void guildKickedNotification () {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage("ChatCallbackHandler-singleton", "GuildKickedCallback", "");
			}	
		});

	}

	public static void guildLeaveNotification () {
		

		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage("ChatCallbackHandler-singleton", "GuildLeaveCallback", "");
			}	
		});
	}

	public static void guildUpdateNotication () {
		
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage("ChatCallbackHandler-singleton", "GuildUpdateCallback", "");
			}	
		});
	}

	public static void guildChatConnected () {
		
		 UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				UnityPlayer.UnitySendMessage("ChatCallbackHandler-singleton", "GuildChatConnectedCallback", "");
			}	
		});
	}

}
