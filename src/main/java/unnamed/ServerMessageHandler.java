/*
 * Handles one server packet: it reads a command word from the PacketReader, then that command's
 * fields strictly in order, and updates the session (MessageSender), the controller
 * (MainController) and the buddy, message and file stores. It also steps the sign-up flow:
 * CONNECTSUCCESS picks the next request from enrollStatus, and the D3S CHECKID, YMV VERIFY and D3S
 * ENROLL replies move that status on. handleMessage returns false for an unknown command or a
 * SUBREQ with a blank requester, and true for every other packet. The session and controller
 * singletons are fetched once, when the handler is created.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.TextField;

public final class ServerMessageHandler implements PacketHandler {
   private MainController ui = MainController.getInstance();
   private MessageSender session = MessageSender.getInstance();

   public final boolean handleMessage(PacketReader reader) {
      String command;
      if((command = reader.readString()).equals("CONNECTSUCCESS")) {
         // The platform option and the server's domain are stored first; RETMSG later uses the
         // domain to recognise senders from the same domain.
         this.session.setOption("client-platform", this.ui.platform);
         this.session.domain = reader.readString();
         this.ui.dismissProgress();
         // enrollStatus chooses the request: 2 resends the saved PIN, 3 enrolls with the saved
         // details, anything else sends CHECKID for the mobile number, whose reply is handled
         // under D3S.
         if(this.ui.enrollStatus == 2) {
            this.ui.showProgress("Processing PIN Number");
            this.session.submitPin(this.session.mobileNumber, this.session.pin);
         } else if(this.ui.enrollStatus == 3) {
            this.ui.showProgress("Enrolling Account");
            this.session.enroll(this.session.mobileNumber, this.session.password, this.session.email, this.session.mode);
         } else {
            this.ui.showProgress("Checking ID");
            this.session.send(new StringBuffer().append("D3S|CHECKID|").append(this.session.mobileNumber).append("||").toString());
         }
      } else if(command.equals("CHANGEHOST")) {
         String host = reader.readString();
         // Only records the new host; no reconnect is started here.
         this.session.host = host;
      } else if(command.equals("XLOGIN")) {
         // The first field is both success marker and network name: "SUCCESS" runs onLoginSuccess
         // before the state field is read.
         String account = reader.readString();
         if(account.equals("SUCCESS")) {
            this.onLoginSuccess();
         }

         String state;
         // State 1 adds the network once and shows the roster; state 2 drops it and closes the
         // progress dialog.
         if((state = reader.readString()).equals("1")) {
            if(!this.session.onlineNetworks.contains(account)) {
               this.session.onlineNetworks.addElement(account);
            }

            this.ui.dismissProgress();
            this.ui.showRosterCanvas();
         } else if(state.equals("2")) {
            this.session.onlineNetworks.removeElement(account);
         }

         if(state.equals("2")) {
            this.ui.dismissProgress();
         }
      } else {
         BuddyEntry buddy;
         if(command.equals("SENDMSG")) {
            String type;
            if((type = reader.readString()).equals("INFO")) {
               this.ui.dismissProgress();
               String info;
               if((info = reader.readString()).equals("Login Failed!")) {
                  // Failures are counted across packets and reset by onLoginSuccess: the first two
                  // show the login form again, and the third resets the count and sends a PWRET
                  // request instead.
                  this.session.loginFailures++;
                  if(this.session.loginFailures >= 3) {
                     this.session.loginFailures = 0;
                     this.session.send(new StringBuffer().append("D3S|PWRET|").append(this.session.mobileNumber).append("|").toString());
                  } else {
                     this.session.owner.showLogin();
                     this.session.owner.showMessage("INFO", "Login Failed!! Please check your password", 3);
                  }
               } else {
                  // Any other INFO text is shown unchanged.
                  this.ui.showMessage("INFO", info, 0);
               }
            }
         } else if(command.equals("LOGOUT")) {
            this.session.disconnect();
            // The alert appears only while connected is still set after disconnect(); the flag is
            // then cleared and the online network list emptied.
            if(this.session.connected) {
               this.session.showAlert("Your connection has been closed.", 3);
            }

            this.session.connected = false;
            this.ui.dismissProgress();
            this.session.owner.returnToMain();
            this.session.onlineNetworks.removeAllElements();
         } else {
            if(command.equals("ONLINEFRIENDS")) {
               BuddyRegistry.getInstance();
               // The first field is read and dropped to reach the buddy id, which may carry a
               // "/resource" suffix that is split off.
               reader.readString();
               String buddyId = reader.readString();
               String resource = "";
               if(buddyId.indexOf("/") != -1) {
                  resource = buddyId.substring(buddyId.indexOf("/") + 1);
                  buddyId = buddyId.substring(0, buddyId.indexOf("/"));
               }

               String presence = reader.readString();
               int status = 0;
               String statusMessage = "";
               // Presence may be "state(message)": "away(at lunch)" gives the status code of
               // "away" and the message "at lunch" with tags replaced.
               if(presence.indexOf("(") != -1) {
                  statusMessage = InlineSpriteText.getInstance().replaceTags(presence.substring(presence.indexOf("(") + 1, presence.length() - 1));
                  presence = presence.substring(0, presence.indexOf("("));
                  status = BuddyRegistry.statusCode(presence);
               } else {
                  status = BuddyRegistry.statusCode(presence);
               }

               String action = reader.readString();
               String avatarHash = reader.readString();
               // Only buddies already in the registry are updated; others are ignored.
               if((buddy = BuddyRegistry.getInstance().findBuddy(buddyId)) != null) {
                  // A status ticker with the nick is shown only while connected and when the buddy
                  // goes from status 0 to any other status.
                  if(this.session.connected && status != 0 && buddy.status == 0) {
                     this.ui.showMessage(buddy.getNick(), "statusTicker", "0xFFFFFF", "0x00000", null);
                  }

                  if(action.equals("remove")) {
                     BuddyRegistry.getInstance().removeBuddy(buddy);
                  } else {
                     buddy.status = status;
                     buddy.statusMessage = statusMessage;
                     buddy.resource = resource;
                     String[] groups = BuddyRegistry.getInstance().getGroupNames(buddyId);

                     // Each group listing the buddy is refreshed after the change.
                     for(int i = 0; i < groups.length; ++i) {
                        BuddyRegistry.getInstance().refreshGroup(BuddyRegistry.getInstance().getGroupEntry(groups[i]));
                     }

                     // An avatar is requested only when the hash is nonempty and differs from the
                     // stored one; the side is twice the small font height minus 4, so a 14-pixel
                     // font asks for 24 x 24.
                     if(avatarHash.length() != 0 && (buddy.avatarHash == null || !buddy.avatarHash.equals(avatarHash))) {
                        int avatarSize = (UiTheme.smallFont.getHeight() << 1) - 4;
                        MainController.getInstance().connection.send(new StringBuffer().append("AVATAR|GET|").append(buddy.id).append("|").append(avatarSize).append("|").append(avatarSize).append("|").toString());
                     }
                  }
               }
            } else if(command.equals("RETMSG")) {
               String kind;
               // SMS returns are not processed further.
               if(!(kind = reader.readString()).equals("SMS")) {
                  reader.readString();
                  String sender;
                  if((sender = reader.readString()).indexOf("/") != -1) {
                     sender = sender.substring(0, sender.indexOf("/"));
                  }

                  // Messages from senders on the ignore list are dropped without any alert.
                  if(this.ui.ignoreList.indexOf(sender) == -1) {
                     String hour = String.valueOf(Calendar.getInstance().get(Calendar.HOUR_OF_DAY));
                     int minuteValue = Calendar.getInstance().get(Calendar.MINUTE);
                     // The time reads hour:minute with only the minute padded, such as 9:05 or
                     // 14:30.
                     String minute = (minuteValue < 10 ? "0" : "") + minuteValue;
                     String time = (new StringBuffer().append(hour).append(":").append(minute)).toString();
                     reader.readString();
                     String text = reader.readString();
                     ChatMessage message = MainController.getInstance().buildChatMessage(MainController.getInstance().selfId, sender, text, time, true, "0x0000FF");
                     // Chat history keeps the message only when enabled; the message store gets it
                     // either way.
                     if(this.ui.chatHistoryEnabled) {
                        this.ui.addChatMessage(sender, message);
                     }

                     MessageStore.getInstance().addMessage(message);
                     // The tone is skipped for messages from the user's own id; a volume of "5"
                     // passes 50 to playTone.
                     if(!sender.equals(this.ui.selfId)) {
                        int toneLevel = Integer.parseInt(this.session.volumeLevel);
                        ToneManager.getInstance().playTone(toneLevel * 10, true);
                     }

                     int vibrateLevel;
                     // A vibrate level of n vibrates for n * 500 ms, so 2 gives one second;
                     // exceptions from vibrate are ignored.
                     if((vibrateLevel = Integer.parseInt(this.session.vibrateLevel)) > 0) {
                        try {
                           this.session.owner.getDisplay().vibrate(vibrateLevel * 1000 / 2);
                        } catch(Exception e) {
                        }
                     }

                     // The sender is marked unread first and marked read again below if their chat
                     // is already open.
                     MessageStore.getInstance().markUnread(sender);
                     CanvasRegistry canvases = this.session.owner.getCanvasManager();
                     // An unknown sender is added to the "Others" group with the note "<Not in the
                     // list>".
                     if((buddy = BuddyRegistry.getInstance().findBuddy(sender)) == null) {
                        String domainSuffix = new StringBuffer().append("@").append(this.session.domain).toString();
                        String[] groups = new String[]{"Others"};
                        String nickname = "";
                        String buddyType = "0";
                        // Senders in the session domain get "unknown" plus up to four characters
                        // before the '@', so "12345678@host" gives "unknown5678"; others get type
                        // "3" and the part before '@'.
                        if(sender.indexOf(domainSuffix) != -1) {
                           if(nickname.equals("")) {
                              int atIndex;
                              nickname = (new StringBuffer().append("unknown").append(sender.substring(Math.max((atIndex = sender.indexOf("@")) - 4, 0), atIndex))).toString();
                           }
                        } else {
                           buddyType = "3";
                           int atIndex;
                           if((atIndex = sender.indexOf("@")) != -1) {
                              nickname = sender.substring(0, atIndex);
                           } else {
                              nickname = sender;
                           }
                        }

                        BuddyRegistry.getInstance().addBuddy(sender, nickname, 1, "<Not in the list>", "", "", "", groups, buddyType);
                     }

                     // Marks read only when the chat canvas is current and its open conversation
                     // belongs to this sender.
                     if(canvases.currentName.equals("ChatCanvas")) {
                        ChatCanvas chat;
                        if((chat = (ChatCanvas)canvases.getCanvas("ChatCanvas")) != null && sender.equals(MessageStore.getInstance().getConversation(chat.conversationIndex).buddyId)) {
                           MessageStore.getInstance().markRead(sender);
                        }
                     }

                     MainController.getInstance().showTicker();
                  }
               }
            } else if(command.equals("YMV")) {
               String step;
               if((step = reader.readString()).equals("VERIFY")) {
                  String result = reader.readString();
                  this.ui.dismissProgress();
                  // A verified PIN moves enrollStatus to 3, so the next CONNECTSUCCESS enrolls; a
                  // failed one leaves it unchanged.
                  if(result.equals("OK")) {
                     this.ui.showMessage("WRONGPIN", "Create an Account", 0);
                     this.ui.setEnrollStatus(3);
                  } else {
                     this.ui.showMessage("WRONGPIN", "Reenter the PIN", 0);
                  }
               }
            } else if(command.equals("D3S")) {
               String action;
               if((action = reader.readString()).equals("CHECKID")) {
                  String result = reader.readString();
                  this.ui.dismissProgress();
                  // For any reply but "N" it logs in with the saved password if that is
                  // remembered, otherwise shows the login form, and sets enrollStatus 4; "N" shows
                  // enrollment, setting status 1 unless it is 2.
                  if(!result.equals("N")) {
                     if(this.ui.rememberPassword) {
                        this.session.login(this.session.mobileNumber, this.ui.password);
                     } else {
                        this.ui.showLogin();
                     }

                     this.ui.setEnrollStatus(4);
                  } else {
                     if(this.ui.enrollStatus != 2) {
                        this.ui.setEnrollStatus(1);
                     }

                     this.ui.showEnrollmentCanvas();
                  }
               } else if(action.equals("ENROLL")) {
                  String result = reader.readString();
                  this.ui.dismissProgress();
                  // Only CREATESUCCESS changes state; other results just close the progress
                  // dialog.
                  if(result.equals("CREATESUCCESS")) {
                     this.ui.setOnline();
                  }
               } else if(action.equals("CONTACT")) {
                  String type;
                  if((type = reader.readString()).equals("TRUSTED")) {
                     String contactId = reader.readString();
                     String trust = reader.readString();
                     // The resource suffix is dropped before lookup; unknown contacts are ignored.
                     if(contactId.indexOf("/") != -1) {
                        contactId = contactId.substring(0, contactId.indexOf("/"));
                     }

                     BuddyRegistry registry = BuddyRegistry.getInstance();
                     if((buddy = registry.findBuddy(contactId)) != null) {
                        buddy.trust = trust;
                     }
                  }
               } else if(action.equals("SNOWFALL")) {
                  String state;
                  if(!(state = reader.readString()).equals("START")) {
                     state.equals("STOP");
                  }
               } else if(action.equals("SHOWFLASH")) {
                  String text = reader.readString();
                  String foreground = reader.readString();
                  String background = reader.readString();
                  // Shows the given text as an ad ticker in the given colours.
                  CanvasRegistry.getInstance().showTicker(text, "adTicker", foreground, background, "");
               } else if(action.equals("SHOWIMG")) {
                  String url = reader.readString();
                  MainController.getInstance().showPhoto(url, null, "YehBA* Ads");
               }
            } else if(command.equals("SUBREQ")) {
               String requester;
               if((requester = reader.readString()).trim().length() == 0) {
                  return false;
               }

               String nickname;
               String displayName = nickname = reader.readString();
               // A blank nickname falls back to the requester id before '@' for the prompt, while
               // the dialog payload joins the raw requester and nickname with '!'.
               if(nickname.trim().length() == 0) {
                  displayName = requester.substring(0, requester.indexOf("@"));
               }

               this.ui.showDialog(1, new StringBuffer().append("Allow ").append(displayName).append(" to add you to his/her roster?").toString(), new StringBuffer().append(requester).append("!").append(nickname).toString(), 8);
            } else if(command.equals("FILESTORE")) {
               String fileName = reader.readString();
               String fileType = reader.readString();
               // The length field sizes the byte read that follows; type "X" is stored with tag
               // 'S' and every other type with 'I'.
               int length = Integer.parseInt(reader.readString());
               byte[] data = reader.readBytes(length);
               if(fileType.equals("X")) {
                  FileStore.getInstance().putBytes("FileSystem", fileName, data, 'S');
               } else {
                  FileStore.getInstance().putBytes("FileSystem", fileName, data, 'I');
               }

               // While editingWidget is set the widget is updated, and while connecting an "X"
               // file is reported to the theme index.
               if(this.ui.editingWidget) {
                  this.ui.updateWidget(fileName, fileType);
               }

               if(this.ui.connecting && fileType.equals("X")) {
                  ThemeFileIndex.getInstance().onFileStored(fileName);
               }

               System.gc();
            } else if(command.equals("QUERY")) {
               String key = reader.readString();
               String label = reader.readString();
               String title = reader.readString();
               String inputType = reader.readString();
               // Text queries map the constraint name to a TextField constraint; an unknown name
               // leaves 0, which is TextField.ANY.
               if("none".equals(inputType) || "text".equals(inputType)) {
                  String constraintName = reader.readString();
                  int constraints = 0;
                  if("email".equals(constraintName)) {
                     constraints = TextField.EMAILADDR;
                  } else if("password".equals(constraintName)) {
                     constraints = TextField.PASSWORD;
                  } else if("mobile_no".equals(constraintName)) {
                     constraints = TextField.PHONENUMBER;
                  } else if("numeric".equals(constraintName)) {
                     constraints = TextField.NUMERIC;
                  }

                  this.ui.showQueryForm(title, key, label, "text", constraints, null);
               } else if("dropdown".equals(inputType)) {
                  // A dropdown carries its option count first, then that many options.
                  String[] options = new String[Integer.parseInt(reader.readString())];

                  for(int i = 0; i < options.length; ++i) {
                     options[i] = reader.readString();
                  }

                  this.ui.showQueryForm(title, key, label, "dropdown", 0, options);
               } else if("yesno".equals(inputType)) {
                  String[] options = new String[2];
                  options[0] = "yes";
                  options[1] = "no";
                  this.ui.showQueryForm(title, key, label, "dropdown", 0, options);
               }
            } else if(command.equals("SENDFILE")) {
               String state;
               if((state = reader.readString()).equals("COMPLETE")) {
                  this.ui.dismissProgress();
                  // The third slot of the pending file record is filled from the reply only when a
                  // record exists; the record is cleared either way.
                  if(this.session.pendingFile != null) {
                     this.session.pendingFile[2] = reader.readString();
                     this.ui.addPhotoHistory(this.session.pendingFile);
                  }

                  this.ui.showMessage("", "Sending Photo Completed", 0);
                  this.session.pendingFile = null;
               }
            } else if(command.equals("ALBUM")) {
               if("SHARE".equals(reader.readString())) {
                  String senderId = reader.readString();
                  // A sender not in the roster is named by id.
                  String senderName = senderId;
                  if((buddy = BuddyRegistry.getInstance().findBuddy(senderId)) != null) {
                     senderName = buddy.getNick();
                  }
                  String photoId = reader.readString();
                  // The photo id travels as the dialog payload; the history entry is added only
                  // when photo history is on.
                  this.ui.showDialog(1, new StringBuffer().append(senderName).append("  is sending you a picture. ").append("Would you like to view it?").toString(), photoId, 16);
                  if(this.ui.photoHistoryEnabled) {
                     this.ui.addPhotoEntry(senderName, Calendar.getInstance().getTime().toString(), photoId, this.session.photoAlbumId);
                  }
               }
            } else if(command.equals("BLOG")) {
               String action;
               if((action = reader.readString()).equals("GETALIAS")) {
                  this.ui.connection.blogAlias = reader.readString();
                  // The alias is also saved under mainSettings/blogAlias, encoded with the
                  // platform default charset.
                  FileStore.getInstance().putBytes("mainSettings", "blogAlias", this.ui.connection.blogAlias.getBytes(), 'S');
               }
            } else {
               // YBAD is the last known command; anything else returns false.
               if(!command.equals("YBAD")) {
                  return false;
               }

               String type;
               // Only IMAGE is handled: length-prefixed bytes shown as a photo.
               if((type = reader.readString()).equals("IMAGE")) {
                  String name = reader.readString();
                  int length = Integer.parseInt(reader.readString());
                  byte[] data = reader.readBytes(length);
                  this.ui.showPhoto(name, data, "YehBA* Ads");
               }
            }
         }
      }

      return true;
   }

   /**
    * Finishes login: moves the menu to its Contacts entry, shows the roster, marks the session
    * connected, sends presence (active when none was chosen), asks for the user's avatar if
    * missing, then refreshes bookmarks, starts the background task and sends a TOTD request.
    */
   private void onLoginSuccess() {
      MenuCanvas menu;
      if((menu = (MenuCanvas)CanvasRegistry.getInstance().getCanvas("MenuCanvas")) != null) {
         int count = menu.items.size();

         // move the menu selection onto the "Contacts" entry
         for(int i = 0; i < count; ++i) {
            // The loop runs at most count times, so a menu without a Contacts entry stops after
            // count moves.
            int selected = menu.selectedIndex;
            MenuItem item = (MenuItem)menu.items.elementAt(selected);
            if(item.text.equals("Contacts")) {
               break;
            }

            menu.selectNext();
         }
      }

      this.ui.dismissProgress();
      // Clearing the failure count means the PWRET fallback needs three new failures.
      this.session.loginFailures = 0;
      this.ui.showRosterCanvas();
      this.ui.showMessage("INFO", "Login Complete", 0);
      this.session.connected = true;
      if(this.ui.presence == 0) {
         this.ui.presence = MainController.STATE_ACTIVE;
      }

      this.session.setPresence(this.ui.presence, this.ui.customStatus);
      if(this.ui.myAvatar == null) {
         int size;
         // The avatar side is 13% of screen width, capped at 30: 176 gives 22, and 240 gives 31
         // and so 30.
         if((size = this.ui.getCanvasManager().screenWidth * 13 / 100) > 30) {
            size = 30;
         }

         this.session.send(new StringBuffer().append("AVATAR|GET|").append(this.ui.selfId).append("|").append(size).append("|").append(size).append("|").toString());
      }

      this.ui.refreshBookmarks();
      this.ui.startBackgroundTask();
      this.ui.connection.send("TOTD|GET|");
   }
}
