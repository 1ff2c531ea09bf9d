/*
 * Handles every packet whose first string is "CHAT" by reading a sub-command and then the fields
 * that follow it in order. Each branch updates shared singletons: rooms, members and messages in
 * MessageStore, the alias, volume and owner screen in MessageSender, and dialogs and progress
 * through MainController. Each branch must read exactly as many strings as the sender wrote for
 * that sub-command, because the reader is consumed in order. The method returns false only for
 * non-CHAT packets, so another handler can try them; every CHAT packet returns true, including
 * unknown sub-commands.
 */
package unnamed;

import java.util.Calendar;

public final class ChatCommandHandler implements PacketHandler {
	
	/**
	 * Both singletons are fetched once, when the handler is built, and are shared with the rest of
	 * the program.
	 */
	private MainController ui = MainController.getInstance();
	private MessageSender chatState = MessageSender.getInstance();
	
	/**
	 * These fields are overwritten by each call and hold only the latest packet's values.
	 */
	private String command;
	private String subCommand;
	
	public ChatCommandHandler() {
	}
	
	/**
	 * When the first string is not "CHAT", the reader has still advanced past that one string
	 * before false is returned.
	 */
	public final boolean handleMessage(PacketReader reader) {
		command = reader.readString();
		
		if (!command.equals("CHAT")) {
			return false;
		}
		if (command.equals("CHAT")) {
			subCommand = reader.readString();
			
			if (subCommand.equals("ROOM")) {
				String roomName = reader.readString();
				// Both counts arrive as decimal strings, and parseInt throws NumberFormatException
				// on anything else.
				int memberCount = Integer.parseInt(reader.readString());
				int maxDisplay = Integer.parseInt(reader.readString());
				String type = reader.readString();
				
				boolean secure = false;
				if (type.equals("private")) {
					secure = true;
				}
				
				// memberCount is assigned after the lookup, so the server's count replaces the
				// count of a room that already existed.
				ChatRoom room = MessageStore.getInstance()
									.getOrCreateGroup(roomName, maxDisplay, type, secure);
				room.memberCount = memberCount;
				
				// Dynamically update the list of rooms if displayed
				RoomListForm list = (RoomListForm)CanvasRegistry.getInstance().getCanvas("RoomListCanvas");
				// The room list is reloaded only when its canvas is registered.
				if (list != null) {
					list.loadRooms();
				}
			} else if (subCommand.equals("RETMSG")) {
				String roomName = reader.readString();
				String user = reader.readString();
				String nick = reader.readString();
				String text = reader.readString();
				
				ChatMessage msg = MainController.getInstance()
									.buildChatMessage("", user, nick, "", false, text);
				
				// Messages from others play a tone of volume * 10, so a volume of "30" gives
				// 300, and are stored. Our own echoes are stored only while ui.enabled is
				// false. volumeLevel must be a decimal string or parseInt throws.
				if (!user.equals(chatState.alias)) {
					int volume = Integer.parseInt(chatState.volumeLevel);
					ToneManager.getInstance().playTone(volume * 10, true);
					MessageStore.getInstance().addGroupMessage(roomName, msg);
				} else {
					if (!ui.enabled) {
						MessageStore.getInstance().addGroupMessage(roomName, msg);
					}
				}
				// refresh runs in both branches, even when our own echo was not stored.
				chatState.refresh();
			} else if (subCommand.equals("JOIN")) {
				String roomName = reader.readString();
				String user = reader.readString();
				String role = reader.readString();
				String topic = reader.readString();
				
				// The room must already be in the store, for example from an earlier ROOM packet,
				// because the result is dereferenced without a check.
				ChatRoom chatRoom = MessageStore.getInstance().getGroup(roomName);
				chatRoom.topic = topic;
				
				// An alias of "You" acts as a placeholder: the first JOIN while it is set counts
				// as our own join whatever the user is, and the alias then becomes "*".
				if ((user.equals(chatState.alias)) || (chatState.alias.equals("You"))) {
					if (chatState.alias.equals("You")) {
						chatState.alias = "*";
					}
					chatRoom.joined = true;
					MessageStore.getInstance().selectGroup(chatRoom);
					chatState.owner.showRoomList();
					chatState.owner.handleRoomList(chatRoom);
					chatState.owner.dismissProgress();
				}
				
				// The placeholder user "You" is never added to the member list.
				if (!user.equals("You")) {
					BuddyInfo buddy = new BuddyInfo(user, role, "", "", "", "");
					ChatRoom group = MessageStore.getInstance().getGroup(roomName);
					int size = group.members.size();
					// Add the member, or update the role of an already listed one
					int i = 0;
					while (true) {
						if (i >= size) {
							group.members.addElement(buddy);
							break;
						}
						if (group.getMember(i).name.equals(buddy.name)) {
							if (!group.getMember(i).role.equals(buddy.role)) {
								group.getMember(i).role = buddy.role;
							}
							break;
						}
						i++;
					}
				}
				
				chatState.refresh();
			} else if (subCommand.equals("LEAVE")) {
				// If it's you, you are removed from the room.
				// Else, just remove him and inform through a message in the room.
				String roomName = reader.readString();
				String user = reader.readString();
								
				ChatRoom chatRoom = MessageStore.getInstance().getGroup(roomName);
				if (chatState.alias.equals(user)) {
					MessageStore.getInstance().deselectGroup(chatRoom);
					
					MenuScreen screen = (MenuScreen)chatState
									.owner
									.getCanvasManager()
									.getCanvas("ChatRoomCanvas");
					
					if (screen != null) {
						((ChatRoomScreen)screen).onBack();
					}
					// This must run before removeAllElements, because size() would then return 0
					// and the count would become -1.
					chatRoom.memberCount = chatRoom.size() - 1;
					chatRoom.members.removeAllElements();
					
					System.gc();
					chatRoom.joined = false;
				} else {
					// Only the first member with a matching name is removed, and memberCount drops
					// by one; any exception in the loop is printed and the branch goes on.
					int mCount = chatRoom.size();
					try {
						for (int i = 0; i < mCount; i++) {
							BuddyInfo buddy = chatRoom.getMember(i);
							if (buddy.name.equals(user)) {
								chatRoom.memberCount--;
								chatRoom.members.removeElementAt(i);
								break;
							}
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
					
					String name = user + "." + roomName + "@chat." + chatState.domain;
					
					name = name.toLowerCase();
					BuddyEntry entry = BuddyRegistry.getInstance().findBuddy(name);
					
					if (entry != null) {
						// Inform in the conversation
						String hours = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
						int minute = Calendar.getInstance().get(Calendar.MINUTE);
						String minutes = (minute < 10 ? "0" : "") + minute;
						String time = hours + ":" + minutes;
						String msgContent = user + " leaves the room. You can no longer whisper with him/her";
						ChatMessage departureMessage =
								MainController.getInstance().buildChatMessage(
										MainController.getInstance().selfId, name, msgContent, time, true, "0x0000FF");
						MessageStore.getInstance().addMessage(departureMessage);
						
						// The departed user is left with status 0.
						entry.status = 0;
					}
				}
				// Progress is dismissed in both the self and the other-user branches.
				chatState.owner.dismissProgress();
			} else if (subCommand.equals("SEARCH")) {
				ui.dismissProgress();
				String reply = reader.readString();
				// Only the reply "-1" shows a message; any other reply just dismisses progress.
				if (reply.equals("-1")) {
					ui.showMessage("INFO", "No Room Found", 0);
				}
			} else if (subCommand.equals("ALIAS")) {
				String reply = reader.readString();
				if (reply.equals("DONE")) {
					// The alias is promoted from pendingAlias only on "DONE"; any other reply
					// keeps the current alias.
					chatState.alias = chatState.pendingAlias;
				}
			} else if (subCommand.equals("PASS")) {
				String roomName = reader.readString();
				ui.showChatRoomPassword(roomName);
			} else if (subCommand.equals("INVITE")) {
				String roomName = reader.readString();
				String inviter = reader.readString();
				String message = inviter + " is inviting you to join the "
								+ roomName + " room. Would you like  to join?";
				ui.showDialog(1, message, roomName, 4);
			} else if (subCommand.equals("SUBJ")) {
				// Special piece of message that should be displayed as a MOTD
				// Message of the Day, or cause room subject update
				String roomName = reader.readString();
				String subject = reader.readString();
								
				// Update the "MOTD"
				ChatMessage msg = ui.buildChatMessage("", "MOTD", subject, "", false, "0x000000");
				// The subject is stored twice: as a room message from "MOTD" and as the room's
				// topic. The room must exist for the topic assignment.
				MessageStore.getInstance().addGroupMessage(roomName, msg);
				
				MessageStore.getInstance().getGroup(roomName).topic = subject;
			} else if (subCommand.equals("FULL")) {
				ui.dismissProgress();		
			} else if (subCommand.equals("CURALIAS")) {
				String alias = reader.readString();
				chatState.alias = alias;
				
				// The alias is persisted under the "mainSettings"/"alias" key as bytes in the
				// platform's default charset.
				FileStore.getInstance().putBytes("mainSettings", "alias", alias.getBytes(), 'S');
			} else if (subCommand.equals("MUTE")) {
				String roomName = reader.readString();
				String user = reader.readString();
				
				ChatRoom room = MessageStore.getInstance().getGroup(roomName);
				// A user not found in the room is ignored, and the same holds for UNMUTE.
				BuddyInfo buddy = room.findMember(user);
				if (buddy != null) {
					buddy.muted = true;
				}
			} else if (subCommand.equals("UNMUTE")) {
				String roomName = reader.readString();
				String user = reader.readString();
				
				ChatRoom room = MessageStore.getInstance().getGroup(roomName);
				BuddyInfo buddy = room.findMember(user);
				if (buddy != null) {
					buddy.muted = false;
				}
			} else if (subCommand.equals("SUBREQ")) {
				String roomName = reader.readString();
				String newMember = reader.readString();
				
				// The dialog payload joins the room and the member with pipes. For example, room
				// "Lobby" and member "bob" give "Lobby|bob|".
				String sender = roomName + "|" + newMember + "|";
				String message = "Allow "
							+ newMember
							+ " to add you to his/her contact list?";
				ui.showDialog(1, message, sender, 13);
			} else if (subCommand.equals("QUERY")) {
				String type = reader.readString();
				String info = reader.readString();
				
				// Only the query type "ALIAS" is handled; other types are read and dropped.
				if (type.equals("ALIAS")) {
					ui.dismissProgress();
					ui.showQueryForm(info, "CHAT", "ALIAS", "text", 1, null);
				}
			}
		}
		return true;
	}
}
