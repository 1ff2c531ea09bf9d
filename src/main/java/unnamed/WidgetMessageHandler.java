package unnamed;

import java.util.Hashtable;

/**
 * Handles widget lists and downloads, and theme pack downloads:
 * WIDGET|LIST|n|id|name|...|, WIDGET|BEGIN|id|, WIDGET|END|id|, RES|BEGIN|, RES|END|.
 * The files themselves arrive as FILESTORE messages in between.
 */
public final class WidgetMessageHandler implements PacketHandler
{
    private Hashtable names;

    public WidgetMessageHandler() {
        this.names = new Hashtable();
    }

    public final boolean handleMessage(PacketReader reader) {
        MainController ui = MainController.getInstance();
        String command = reader.readString();
        if (command.equals("RES")) {
            // XML files stored while connecting is set are indexed, and parsed at the end.
            if (reader.readString().equals("BEGIN")) {
                ui.connecting = true;
            } else {
                ui.connecting = false;
                ui.parseThemeFiles();
            }
            return true;
        }
        if (!command.equals("WIDGET")) {
            return false;
        }
        String step = reader.readString();
        if (step.equals("LIST")) {
            int count = Integer.parseInt(reader.readString());
            for (int i = 0; i < count; i++) {
                String id = reader.readString();
                this.names.put(id, reader.readString());
                ui.pendingRequests.addElement(id);
            }
            this.promptNext(ui);
        } else if (step.equals("BEGIN")) {
            ui.beginWidgetEdit(reader.readString());
        } else if (step.equals("END")) {
            String id = reader.readString();
            ui.endWidgetEdit(id);
            MainController.installWidget(id);
            ui.dismissProgress();
            this.promptNext(ui);
        }
        return true;
    }

    /** Offers the next queued widget; a yes requests it, a no empties the queue. */
    private void promptNext(MainController ui) {
        if (ui.pendingRequests.size() > 0) {
            String id = (String) ui.pendingRequests.elementAt(0);
            ui.showDialog(1, "Would you like to download the " + this.names.get(id) + " widget?", id, 22);
        }
    }
}
