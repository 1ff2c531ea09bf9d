package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.game.Sprite;

/**
 * The status icon packs: every status choice in load order, the choices of each pack by pack id,
 * and the alternatives of each keyword.
 */
public final class AvatarSet {
    public Vector statuses = new Vector();
    // pack id -> ItemList of WeightedChoice
    public Hashtable groupsByName = new Hashtable();
    // keyword -> StatusGroup
    public Hashtable byLabel = new Hashtable();
    private static AvatarSet instance;

    public static AvatarSet getInstance() {
        if (instance == null) {
            instance = new AvatarSet();
        }
        return instance;
    }

    public final void addStatus(WeightedChoice choice) {
        this.statuses.addElement(choice);
        ItemList pack = (ItemList) this.groupsByName.get(choice.tag);
        if (pack == null) {
            pack = new ItemList();
            this.groupsByName.put(choice.tag, pack);
        }
        pack.items.addElement(choice);
        StatusGroup group = (StatusGroup) this.byLabel.get(choice.label);
        if (group == null) {
            group = new StatusGroup();
            this.byLabel.put(choice.label, group);
        }
        group.items.addElement(choice);
    }

    /**
     * The sprite of the first keyword found in the text (case ignored), set to the chosen
     * alternative's frame; null when the text holds no keyword.
     */
    public final Sprite getSprite(String text) {
        String lower = text.toLowerCase();
        for (int i = 0, size = this.statuses.size(); i < size; i++) {
            String keyword = ((WeightedChoice) this.statuses.elementAt(i)).label;
            if (lower.indexOf(keyword.toLowerCase()) != -1) {
                StatusGroup group = (StatusGroup) this.byLabel.get(keyword);
                WeightedChoice choice = (WeightedChoice) group.items.elementAt(group.index);
                Sprite sprite = ImageCache.getInstance().getSprite(choice.hint);
                if (sprite != null) {
                    sprite.setFrame(choice.pick());
                }
                return sprite;
            }
        }
        return null;
    }
}
