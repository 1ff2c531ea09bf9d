/*
 * Builds one WizardStep per page id in addScreen, adding its controls in a fixed order, and shows
 * the first page as soon as it is added. Left and right move the choice of a selected ItemChooser,
 * otherwise they turn the page, and inside the menu they navigate it. save walks every page and
 * reads each control back by its position, so the order in addScreen and the indexes in save must
 * change together. Values are saved on close, on a page's save item and on the right soft key,
 * while a pack Delete only opens a confirmation dialog.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Paged settings form ("SettingCanvas" and "HistoryCanvas"). Left and right change the page. The
 * page id given to addScreen decides the controls it gets; their values are written back to the
 * stores MainController.initialize reads when the screen is closed or a page's Save is pressed.
 */
public final class SettingsScreen extends FormCanvas {
    /**
     * The pages in the order addScreen received them; pageIndex points into this vector.
     */
    private Vector pages;
    private int pageIndex;

    public SettingsScreen(int x, int y, int w, int h) {
        super(x, y, w, h);
        this.pages = new Vector();
        // Starts empty; softLeft enters the menu only once it has items.
        this.rootMenu = new MenuModel(0, 0);
        this.currentMenu = this.rootMenu;
    }

    public final void addScreen(WizardStep step, String id) {
        MainController mc = this.displayManager;
        // save tells pages apart by this name, so it must stay one of the ids tested below.
        step.setName(id);
        if (id.equals("Account Settings")) {
            // Item 0 of this page, which save reads back as the new alias.
            step.addTextField("Chat Alias", mc.connection.alias, 0, "Your alias in the chat rooms", true, false);
            step.addItem(toggle("Remember password", "Remember password", mc.rememberPassword));
        } else if (id.equals("Alerts & Sounds")) {
            // Levels come in and go out as decimal text such as "3".
            step.addItem(levelCombo("Vibrate", mc.connection.vibrateLevel));
            step.addItem(levelCombo("Volume", mc.connection.volumeLevel));
        } else if (id.equals("Misc. Settings")) {
            step.addItem(toggle("Show the contacts' avatars", "Show avatars", mc.showAvatar));
            step.addItem(toggle("Show the clock", "Show clock", this.navigator.showClock));
        } else if (id.equals("History Manager") || id.equals("Chat History")) {
            step.addItem(toggle("Keep the chat history", "Chat history", mc.chatHistoryEnabled));
            // Starts from the current limit, so a limit of 30 selects index 2. A limit that is not
            // in the list leaves the combo's default selection.
            ComboBox max = new ComboBox("Messages kept per contact", "Messages kept", String.valueOf(mc.maxHistory));
            String[] sizes = { "10", "20", "30", "50" };
            for (int i = 0; i < sizes.length; i++) {
                max.addItem(sizes[i], sizes[i]);
                if (sizes[i].equals(String.valueOf(mc.maxHistory))) {
                    max.selectedIndex = i;
                }
            }
            max.updateSelection();
            step.addItem(max);
            // Only this page gets the third item, the photo toggle, and save reads item 2 only for
            // this page.
            if (id.equals("History Manager")) {
                step.addItem(toggle("Keep the shared photo history", "Photo history", mc.photoHistoryEnabled));
            }
        } else if (id.equals("Photo Shared History")) {
            step.addItem(toggle("Keep the shared photo history", "Photo history", mc.photoHistoryEnabled));
        } else if (id.equals("Smiley Manager")) {
            // The pack combo must stay item 0, because keyFire reads it from there when Delete is
            // pressed.
            step.addItem(packCombo("Smiley pack", InlineSpriteText.getInstance().spriteLists));
            step.addItem(new ActionItem("delSmiley", "Delete"));
            // One chooser per smiley symbol: which pack's picture it is drawn with.
            for (Enumeration e = InlineSpriteText.getInstance().groups.keys(); e.hasMoreElements();) {
                String symbol = (String) e.nextElement();
                SpriteGroup group = InlineSpriteText.getInstance().getGroup(symbol);
                ItemChooser chooser = new ItemChooser(symbol, "Pack", ItemChooser.KIND_ITEM);
                // Opens on the pack currently chosen for that symbol.
                chooser.setItems(group.sprites, group.index);
                step.addItem(chooser);
            }
        } else if (id.equals("Status Manager")) {
            step.addItem(packCombo("Status pack", AvatarSet.getInstance().groupsByName));
            step.addItem(new ActionItem("delStatus", "Delete"));
            // One chooser per status keyword: which pack's icon it is shown with.
            for (Enumeration e = AvatarSet.getInstance().byLabel.keys(); e.hasMoreElements();) {
                String keyword = (String) e.nextElement();
                StatusGroup group = (StatusGroup) AvatarSet.getInstance().byLabel.get(keyword);
                ItemChooser chooser = new ItemChooser(keyword, "Pack", ItemChooser.KIND_STATUS);
                // The chooser's name is the keyword that save looks up in byLabel.
                chooser.setItems(group.items, group.index);
                step.addItem(chooser);
            }
        }
        // The page's button is shown as its last item.
        if (step.getActionItem() != null) {
            // Added after the other controls, so it never shifts the indexes that save reads.
            step.getComponents().addElement(step.getActionItem());
        }
        this.pages.addElement(step);
        // Later pages are only queued; the first page is shown at once.
        if (this.pages.size() == 1) {
            showPage(0);
        }
    }

    private CheckBoxItem toggle(String hint, String text, boolean checked) {
        CheckBoxItem box = new CheckBoxItem(hint, "", text, checked);
        // Twenty pixels narrower than the form.
        box.setWidth(this.width - 20);
        return box;
    }

    /** Levels 0 to 5, stored as decimal text. */
    private ComboBox levelCombo(String label, String level) {
        // A stored level of "4" selects index 4; a value outside "0" to "5" leaves the default
        // selection.
        ComboBox combo = new ComboBox(label + " level", label, level);
        for (int i = 0; i <= 5; i++) {
            combo.addItem(String.valueOf(i), String.valueOf(i));
            if (String.valueOf(i).equals(level)) {
                combo.selectedIndex = i;
            }
        }
        combo.updateSelection();
        return combo;
    }

    /** One entry per pack tag; empty when no pack is installed. */
    private ComboBox packCombo(String label, Hashtable packs) {
        ComboBox combo = new ComboBox("Choose a pack, then Delete", label, "");
        for (Enumeration e = packs.keys(); e.hasMoreElements();) {
            String tag = (String) e.nextElement();
            combo.addItem(tag, tag);
        }
        // updateSelection is skipped on an empty combo, and Delete on that page then does nothing.
        if (combo.getItemCount() > 0) {
            combo.updateSelection();
        }
        return combo;
    }

    private void showPage(int index) {
        // Every page change resets the selection and scrolling to the top of the new page.
        this.pageIndex = index;
        WizardStep step = (WizardStep) this.pages.elementAt(index);
        this.title3 = step.getName();
        this.items = step.getComponents();
        this.selectedIndex = 0;
        this.topIndex = 0;
        this.scrollOffset = this.itemsTop + this.y;
    }

    /** The selected chooser, or null; left and right move its choice instead of the page. */
    private ItemChooser chooser() {
        // An empty page gives null.
        Object item = this.items.size() > 0 ? this.items.elementAt(this.selectedIndex) : null;
        return item instanceof ItemChooser ? (ItemChooser) item : null;
    }

    /**
     * Order matters: the menu comes first, then a selected chooser, and only then the page, so
     * left and right never turn the page while a chooser is selected.
     */
    public final void keyLeft() {
        if (this.inMenu) {
            moveBack();
        } else if (chooser() != null) {
            chooser().selectPrevious();
        } else if (this.pageIndex > 0) {
            // Nothing happens on the first page.
            showPage(this.pageIndex - 1);
        }
    }

    public final void keyRight() {
        if (this.inMenu) {
            openSelected();
        } else if (chooser() != null) {
            chooser().selectNext();
        } else if (this.pageIndex < this.pages.size() - 1) {
            // Nothing happens on the last page.
            showPage(this.pageIndex + 1);
        }
    }

    public final void keyUp() {
        if (this.inMenu) {
            moveUp();
        } else {
            super.keyUp();
        }
    }

    public final void keyDown() {
        if (this.inMenu) {
            moveDown();
        } else {
            super.keyDown();
        }
    }

    public final void keyFire() {
        if (this.inMenu) {
            select();
            return;
        }
        // Fire is ignored on an empty page.
        if (this.items.size() == 0) {
            return;
        }
        Component item = (Component) this.items.elementAt(this.selectedIndex);
        if (!(item instanceof ActionItem)) {
            // Everything except action items goes to FormCanvas's own fire handling.
            super.keyFire();
        } else if (item.name.equals("save")) {
            // The save item writes every page, not just the one shown, and then closes the form.
            save();
            closeForm();
        } else {
            // Smiley and status packs are deleted by handleCommand 14 and 15 once confirmed.
            ComboBox packs = (ComboBox) this.items.elementAt(0);
            if (packs.getItemCount() > 0) {
                // The tag goes with the dialog so the confirmed command knows which pack to
                // delete.
                String tag = packs.getSelectedLabel();
                if (item.name.equals("delSmiley")) {
                    this.displayManager.showDialog(1, "Delete the " + tag + " smiley pack?", tag, 14);
                } else {
                    this.displayManager.showDialog(1, "Delete the " + tag + " status pack?", tag, 15);
                }
            }
        }
    }

    public final void softLeft() {
        if (this.inMenu) {
            select();
        } else if (this.rootMenu.size() > 0) {
            enterMenu();
        }
    }

    public final void softRight() {
        if (this.inMenu) {
            exitMenu();
        } else {
            // Values are saved before the base class handles the key.
            save();
            super.softRight();
        }
    }

    public final void onItemSelected(MenuItem item) {
        if (item.name.equals("close")) {
            // Close saves first, as softRight does.
            save();
            closeForm();
        } else if (item.name.equals("photoList")) {
            this.displayManager.showPhotoHistoryList();
        }
    }

    /**
     * Writes every page's values to MainController, the registry and the mainSettings store, in
     * the component order addScreen used.
     */
    private void save() {
        MainController mc = this.displayManager;
        FileStore store = FileStore.getInstance();
        // Set by either history page, so saveHistorySettings runs once at the end.
        boolean history = false;
        for (int i = 0; i < this.pages.size(); i++) {
            WizardStep step = (WizardStep) this.pages.elementAt(i);
            String id = step.getName();
            Vector c = step.getComponents();
            if (id.equals("Account Settings")) {
                // A null or unchanged alias sends nothing.
                String alias = ((Component) c.elementAt(0)).getValue();
                // A new alias goes through the server, as "Change alias" does; it is stored once
                // the server confirms it.
                if (alias != null && !alias.equals(mc.connection.alias)) {
                    mc.connection.pendingAlias = alias;
                    mc.connection.changeAlias(alias);
                }
                mc.rememberPassword = ((CheckBoxItem) c.elementAt(1)).checked;
                // The password is written only while remembering is on.
                if (mc.rememberPassword)
                    store.putBytes("mainSettings", "password", mc.password.getBytes(), 'S');
                // Booleans are stored as the text "true" or "false".
                store.putBytes("mainSettings", "rememberPassword", String.valueOf(mc.rememberPassword).getBytes(), 'S');
            } else if (id.equals("Alerts & Sounds")) {
                // The labels are the level text "0" to "5", written back unchanged.
                mc.connection.vibrateLevel = ((ComboBox) c.elementAt(0)).getSelectedLabel();
                mc.connection.volumeLevel = ((ComboBox) c.elementAt(1)).getSelectedLabel();
                store.putBytes("mainSettings", "vibrateLevel", mc.connection.vibrateLevel.getBytes(), 'S');
                store.putBytes("mainSettings", "volumeLevel", mc.connection.volumeLevel.getBytes(), 'S');
            } else if (id.equals("Misc. Settings")) {
                mc.showAvatar = ((CheckBoxItem) c.elementAt(0)).checked;
                // The clock flag lives on the navigator, not on MainController.
                this.navigator.showClock = ((CheckBoxItem) c.elementAt(1)).checked;
                store.putBytes("mainSettings", "showAvatar", String.valueOf(mc.showAvatar).getBytes(), 'S');
                store.putBytes("mainSettings", "showClock", String.valueOf(this.navigator.showClock).getBytes(), 'S');
            } else if (id.equals("History Manager") || id.equals("Chat History")) {
                mc.chatHistoryEnabled = ((CheckBoxItem) c.elementAt(0)).checked;
                // The label is one of the fixed sizes, so "20" becomes 20.
                mc.maxHistory = Integer.parseInt(((ComboBox) c.elementAt(1)).getSelectedLabel());
                if (id.equals("History Manager")) {
                    mc.photoHistoryEnabled = ((CheckBoxItem) c.elementAt(2)).checked;
                }
                history = true;
            } else if (id.equals("Photo Shared History")) {
                mc.photoHistoryEnabled = ((CheckBoxItem) c.elementAt(0)).checked;
                history = true;
            } else if (id.equals("Smiley Manager") || id.equals("Status Manager")) {
                // Only choosers are read; the pack combo, Delete and any page button are skipped.
                for (int j = 0; j < c.size(); j++) {
                    if (!(c.elementAt(j) instanceof ItemChooser)) {
                        continue;
                    }
                    ItemChooser chooser = (ItemChooser) c.elementAt(j);
                    if (id.equals("Smiley Manager")) {
                        // The chosen position becomes the group's index, which selects the pack
                        // used for that symbol.
                        InlineSpriteText.getInstance().getGroup(chooser.name).index = chooser.getSelectedIndex();
                    } else {
                        ((StatusGroup) AvatarSet.getInstance().byLabel.get(chooser.name)).index = chooser.getSelectedIndex();
                    }
                }
                if (id.equals("Smiley Manager")) {
                    // Only smiley choices are persisted here; status choices change in memory
                    // only.
                    mc.saveSmileyGroups();
                }
            }
        }
        if (history) {
            // Runs once, however many history pages there were.
            mc.saveHistorySettings();
        }
    }
}
