/*
 * Shows the members of the room picked through the ChatRoomCanvas screen's roomIndex as a two-line
 * list and runs per-member commands from a menu. The constructor sorts the room's members vector
 * in place and adds one entry per member. softLeft records the highlighted member, the room name
 * and the own alias when the menu opens. onItemSelected then opens a private conversation, sends
 * pipe-separated CHAT commands over the client connection, or opens a confirmation dialog.
 * getItemText supplies each member's role as the second line.
 */
package unnamed;

import java.util.Vector;

/**
 * Lists the members of the room chosen on the ChatRoomCanvas. Only the "MemberList" name builds
 * the menu and the entries.
 */
public final class MemberList extends ListScreen
{
    /**
     * Set by softLeft from the highlighted row when the menu opens.
     */
    private BuddyInfo selectedMember;
    private String roomId;
    /**
     * Connection alias read when the menu opens; compared with display names in every command
     * branch.
     */
    private String ownNick;


    public MemberList(String name,int x,int y,int width,int height)
    {
        // The x argument is not passed on; the list always starts at x 2.
        super(2,y,width,height);

        this.name=name;

        if(name.equals("MemberList")) {
            
            singleLine=false;
            
            title="Member List";
            icon=ImageCache.getInstance().getImage("roomlist");
            setMode(ListScreen.MODE_TWO_LINE);
            // Each MenuItem name is the key matched in onItemSelected; "close" has no branch there
            // and reaches super.softRight().
            addMenuItem(new MenuItem("Whisper","Whisper"));
            
            addMenuItem(new MenuItem("AddCon","Add Contact"));
            
            addMenuItem(new MenuItem("Mute","Toggle Mute"));
            
            addMenuItem(new MenuItem("Kick","Kick"));
            
            addMenuItem(new MenuItem("Ban","Ban"));
            
            addMenuItem(new MenuItem("Grant","Grant Moderator"));
            
            addMenuItem(new MenuItem("Ungrant","Ungrant Moderator"));
            
            addMenuItem(new MenuItem("close","close"));

            ////////////sort members before displaying

            ChatRoom mr=getRoom();
            
            // The room's own vector is reordered, not a copy, so the sorted order stays in the
            // ChatRoom.
            Vector members=mr.members;
            
            int count=members.size();
            
            int min,max;
            
            // each pass moves the smallest remaining member to the front and the largest to the back
            for(int dummy=0,dummymax=count-1;dummy<dummymax;dummy++,dummymax--)
            {
                // Worked case [C,A,B]: min 1 and max 0; the first swap gives [A,C,B], and because
                // max equaled dummy, C now sits at min and moves to the end, giving [A,B,C]. With
                // 5 members the passes cover (0,4) and (1,3), then stop at the middle.
                min=max=dummy;
                
                BuddyInfo m;
                
                for(int i1=dummy+1;i1<=dummymax;++i1)
                {
                    m=(BuddyInfo)members.elementAt(i1);
                    
                    // Only results of exactly -1 and 1 are acted on, so the ordering relies on
                    // compareTo returning -1, 0 or 1.
                    if(m.compareTo((BuddyInfo)members.elementAt(min))==-1)
                    {
                        min=i1;
                    }
                    
                    if(m.compareTo((BuddyInfo)members.elementAt(max))==1)
                    {    
                        max=i1;
                    }
                }
                
                
                BuddyInfo temp;
                temp=(BuddyInfo)members.elementAt(min);
                
                members.setElementAt(members.elementAt(dummy),min);
                members.setElementAt(temp,dummy);
                
                if(max==dummy)
                {
                    // the max element was moved to min's old place by the swap above
                    temp=(BuddyInfo)members.elementAt(min);
                    
                    members.setElementAt(members.elementAt(dummymax),min);
                    members.setElementAt(temp,dummymax);          
                }
                else
                {
                    
                    
                    temp=(BuddyInfo)members.elementAt(max);
                    
                    members.setElementAt(members.elementAt(dummymax),max);
                    members.setElementAt(temp,dummymax);
                    
                }
            }
            
            ///////////////end of re-arranged list
            
            int size=members.size();
            
            String memberNick;
            BuddyInfo curr;
            
            for(int i=0;i<size;i++)
            {
                // Entries are read back by index after the sort, so row i of the list is
                // getMember(i) of the room.
                memberNick=(curr=getRoom().getMember(i)).getDisplayName();
                
                // A muted member is shown with a suffix.
                if(curr.muted==true)
                    memberNick+=" *MUTED*";
                
                addTextEntry(memberNick);                
            }
             
            // Runs after all entries are added.
            client.dismissProgress();
        }
    }

    public final void keyFire()
    {
         // Outside the menu, fire on an entry does nothing.
         if(inMenu)

             select();
    }

    /**
     * Uses selectedMember, roomId and ownNick captured in softLeft, so the menu must have been
     * opened first; until then they are null.
     */
    public final void onItemSelected(MenuItem item) {

        exitMenu();
        openHandler();

        String act=item.name;

       if(name.equals("MemberList"))
       {
           if(act.equals("Whisper"))
            {
                // Actions on oneself are refused by comparing the own chat alias with the display
                // name.
                if(!ownNick.equals(selectedMember.getDisplayName()))
                {
                   BuddyRegistry bReg=BuddyRegistry.getInstance();

                   // The whole id, domain included, is lowercased so the registry and conversation
                   // lookups match regardless of case.
                   String buddyId=selectedMember.getDisplayName()+"."+getRoom().name+"@chat."+client.connection.domain; //NickName.conferenceName@chat.domainName
                    
                   buddyId=buddyId.toLowerCase();

                   BuddyEntry b;
                   int index;

                    // An unknown buddy is registered in group "Others" and then looked up again,
                    // so its nick can open the new conversation.
                    if((b=bReg.findBuddy(buddyId))==null )
                    {
                        String groups[]={"Others"};
                        bReg.addBuddy(buddyId,selectedMember.getDisplayName(),groups);
                        
                        b=bReg.findBuddy(buddyId);
                     
                        ChatSession c=MessageStore.getInstance().getOrCreateConversation(buddyId,"Opened conversation with "+b.getNick());

                        index=MessageStore.getInstance().indexOfConversation(c);
                    }
                    else
                    {
                        ChatSession c;
                    
                        c=MessageStore.getInstance().findConversation(buddyId);

                        // A known buddy without a conversation gets one, so index is never left at
                        // -1 here.
                        if((index=MessageStore.getInstance().indexOfConversation(c))==-1)
                        {
                            c=MessageStore.getInstance().getOrCreateConversation(buddyId,"Opened conversation with "+b.getNick());

                            index=MessageStore.getInstance().indexOfConversation(c);
                        }
                    }

                    client.showChatCanvas();

                       // The index is set after showChatCanvas; it is skipped if no ChatCanvas
                       // screen is registered.
                       if(navigator.getCanvas("ChatCanvas")!=null) {

                        ((ChatCanvas) navigator.getCanvas("ChatCanvas")).conversationIndex=index;
                   }

                    // Set Messages as read

                      if(MessageStore.getInstance().isKnown(buddyId))
                      { 
                            // Unread messages of this conversation are cleared before the ticker
                            // is refreshed.
                            MessageStore.getInstance().markRead(buddyId);                       
                            client.showTicker();
                      }
                }
                else
                    client.showMessage("","Cannot whisper yourself",0);

            }
            else if(act.equals("AddCon"))
            {
                // Fields are pipe-separated with a trailing pipe, e.g. "CHAT|ADDCON|lobby|ann|"
                // for member ann in room lobby.
                client.connection.send("CHAT|ADDCON|"+roomId+"|"+selectedMember.getDisplayName()+"|");

                navigator.closeScreen(name,true);
                navigator.reset();
            }
            else if(act.equals("Mute"))
            {    
                
                 // A mute of oneself sends nothing, but the list is still closed and the navigator
                 // reset.
                 if(!ownNick.equals(selectedMember.getDisplayName()))
                 {   
                         // Toggle the MUTE  status of the selected entity

                         if(selectedMember.muted!=true)
                         {
                             // Mute toggles on the muted flag: a muted member gets UNMUTE
                             // instead.
                             client.connection.send("CHAT|MUTE|"+roomId+"|"+selectedMember.getDisplayName()+"|");  
                         }
                         else
                         {  
                             // Send unmute if already muted            
                             
                             client.connection.send("CHAT|UNMUTE|"+roomId+"|"+selectedMember.getDisplayName()+"|");                             
                         }
                 } 
                 
                navigator.closeScreen(name,true);
                navigator.reset();
            }
            else if(act.equals("Kick"))
            {
                
                // Kick, Ban, Grant and Ungrant only open a dialog carrying "room|nick|". The list
                // is already closed (openHandler), as for every command.
                if(!ownNick.equals(selectedMember.getDisplayName()))
                    client.showDialog(1,"Kick "+selectedMember.getDisplayName()+" from the room?",getRoom().name+"|"+selectedMember.getDisplayName()+"|",10);
                else
                    client.showMessage("","Cannot Kick yourself",0);
                
                // Only Kick closes and resets here; the Ban, Grant and Ungrant branches leave this
                // to the dialog flow.
                navigator.closeScreen(name,true);
                navigator.reset();
            }
             else if(act.equals("Ban"))
            {
                 // Same dialog pattern as Kick, with a different last argument.
                 if(!ownNick.equals(selectedMember.getDisplayName()))    
                       client.showDialog(1,"Ban "+selectedMember.getDisplayName()+" from the room?",getRoom().name+"|"+selectedMember.getDisplayName()+"|",9);
                 else
                     client.showMessage("","Cannot Ban yourself",0);
            }
            else if(act.equals("Grant"))
            {
                if(!ownNick.equals(selectedMember.getDisplayName()))
                client.showDialog(1,"Grant Moderatorship to  "+selectedMember.getDisplayName()+" ?",getRoom().name+"|"+selectedMember.getDisplayName()+"|",11);
                else
                    client.showMessage("","Cannot grant yourself",0);
                
            }
            else if(act.equals("Ungrant"))
            {
                
                if(!ownNick.equals(selectedMember.getDisplayName()))
                client.showDialog(1,"Remove Moderatorship of  "+selectedMember.getDisplayName()+" ?",getRoom().name+"|"+selectedMember.getDisplayName()+"|",12);
                 else
                    client.showMessage("","Cannot ungrant yourself",0);
                
            }
            
            else  
            {
                // Any other action, including "close", goes to ListScreen's softRight.
                super.softRight();
            }               
               
       }   
    }    
    
     public final void softLeft() {

         super.softLeft();

         if(name.equals("MemberList"))
         {   
              // selectedIndex matches the sorted row order, so it picks the member shown on that
              // row.
              selectedMember=getRoom().getMember(selectedIndex);

              roomId=getRoom().name;              
                  
              ownNick=client.connection.alias;
         }
    }
     
     private ChatRoom getRoom() {
         
          // The room is looked up anew on each call through the ChatRoomCanvas screen's roomIndex;
          // that screen must be a ChatRoomScreen or the cast fails.
          int index=((ChatRoomScreen)navigator.getCanvas("ChatRoomCanvas")).roomIndex;
        
          ChatRoom mr=MessageStore.getInstance().getSelectedGroup(index);            
                
          return mr;
     }
  
   public final String getItemText(int index)
   {
       if(name.equals("MemberList"))
       {
         // The second line of each entry is the member's role; screens with any other name get an
         // empty string.
         return getRoom().getMember(index).role;
       }
       
       return "";
   }
}
