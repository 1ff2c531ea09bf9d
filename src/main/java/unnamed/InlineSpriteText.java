/*
 * A lazily created shared registry of badges that turns group labels inside text into sprite tags
 * and draws such text. addSprite files each badge three ways: in the flat sprites list, in the
 * group for its label, and, when it has a tag, in the set for that tag. selectPack points each
 * group at its member from one tag's set. replaceTags then writes the flat-list index of each
 * group's chosen badge as a "<Snnn}" tag. drawText paints those tags as sprites fetched from
 * ImageCache, and resolveTags turns them back into labels.
 */
package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class InlineSpriteText
{
    /**
     * Every badge kept by addSprite, in arrival order; a badge's position here is the number
     * written into its tag.
     */
    public Vector sprites;
    /**
     * Labels in first-seen order, which sets the order in which replaceTags tries them;
     * sortGroupOrder rearranges it.
     */
    private Vector groupOrder;
    public Hashtable groups;
    /**
     * Tag to SpriteSet; addSprite keeps at most one badge per label in each set.
     */
    public Hashtable spriteLists;
    private static InlineSpriteText instance;
    
    public static InlineSpriteText getInstance() {
        if (InlineSpriteText.instance == null) {
            InlineSpriteText.instance = new InlineSpriteText();
        }
        return InlineSpriteText.instance;
    }
    
    public InlineSpriteText() {
        this.groups = new Hashtable();
        this.spriteLists = new Hashtable();
        this.sprites = new Vector();
        this.groupOrder = new Vector();
    }
    
    /**
     * Gets the badge at position n, fetches the sprite for its path from ImageCache and sets it to
     * the badge's frame. An n at or past the end gives null, and a negative n makes elementAt
     * throw.
     */
    public final Sprite getSprite(final int n) {
        Sprite sprite = null;
        if (n < this.sprites.size()) {
            final Badge badge = (Badge)this.sprites.elementAt(n);
            final String spriteName = badge.path;
            final int frame = badge.getFrame();
            sprite = ImageCache.getInstance().getSprite(spriteName);
            if (sprite != null) {
                sprite.setFrame(frame);
            }
        }
        return sprite;
    }
    
    // The badge's own sprite, at its current frame.
    public final Sprite getSprite(final Badge badge) {
        final Sprite sprite = ImageCache.getInstance().getSprite(badge.path);
        if (sprite != null) {
            sprite.setFrame(badge.getFrame());
        }
        return sprite;
    }
    
    /**
     * Groups are created on first sight and their names recorded in first-seen order. If a tagged
     * badge's set already holds a badge of the same group, that badge takes over the new frame,
     * sprite and duration and restarts. The new badge is then dropped.
     */
    public final void addSprite(final Badge badge) {
        boolean isNew = true;
        SpriteGroup spriteGroup = (SpriteGroup)this.groups.get(badge.label);
        if (spriteGroup == null) {
            spriteGroup = new SpriteGroup();
            this.groups.put(badge.label, spriteGroup);
            this.groupOrder.addElement(badge.label);
        }
        if (badge.tag != null) {
            SpriteSet set = (SpriteSet)this.spriteLists.get(badge.tag);
            if (set == null) {
                set = new SpriteSet();
                this.spriteLists.put(badge.tag, set);
            }
            // Looks for a badge with the same label already in this tag's set; on a match, that
            // badge is updated in place rather than adding a second one.
            for (int size = set.badges.size(), i = 0; i < size; ++i) {
                final Badge badge2 = (Badge)set.badges.elementAt(i);
                if (badge2.label.equals(badge.label)) {
                    badge2.frame = badge.frame;
                    badge2.path = badge.path;
                    badge2.duration = badge.duration;
                    badge2.restart();
                    isNew = false;
                    break;
                }
            }
            if (isNew) {
                set.badges.addElement(badge);
            }
        }
        // An untagged badge is always added; a tagged one only when its set had no badge with that
        // label. The label's group exists either way, because it was created above.
        if (isNew) {
            spriteGroup.sprites.addElement(badge);
            this.sprites.addElement(badge);
        }
    }
    
    public final SpriteGroup getGroup(final String s) {
        return (SpriteGroup)this.groups.get(s);
    }
    
    /**
     * For each badge in the named set, finds its label's group and sets the group's index to the
     * first member carrying the same tag, so replaceTags then uses that member. An unknown tag
     * changes nothing, and groups with no badge in the set keep their index.
     */
    public final void selectPack(final String tag) {
        final SpriteSet set = (SpriteSet)this.spriteLists.get(tag);
        if (set != null) {
            for (int size = set.badges.size(), i = 0; i < size; ++i) {
                final Badge badge = (Badge)set.badges.elementAt(i);
                final SpriteGroup spriteGroup = (SpriteGroup)this.groups.get(badge.label);
                if (spriteGroup != null) {
                    for (int size2 = spriteGroup.sprites.size(), j = 0; j < size2; ++j) {
                        final Badge badge2 = (Badge)spriteGroup.sprites.elementAt(j);
                        if (badge.tag.equals(badge2.tag)) {
                            if (spriteGroup.sprites.size() != 0) {
                                spriteGroup.index = j;
                                break;
                            }
                            break;
                        }
                    }
                }
            }
        }
    }
    
    // Replaces each group name in the text with a " <Snnn} " tag pointing at the group's current sprite.
    public final String replaceTags(String s) {
        for (int size = this.groupOrder.size(), i = 0; i < size; ++i) {
            final String s2 = (String)this.groupOrder.elementAt(i);
            final SpriteGroup spriteGroup = (SpriteGroup)this.groups.get(s2);
            if (spriteGroup != null) {
                // Uses the group's selected member, which is the first one added until selectPack
                // moves the index.
                final Badge badge = (Badge)spriteGroup.sprites.elementAt(spriteGroup.index);
                final int index = this.sprites.indexOf(badge);
                if (index != -1) {
                    String s3 = "";
                    // Pads the index to three digits, so 7 gives "007" and 42 gives "042";
                    // resolveTags and drawText accept at most three characters between "<S" and
                    // "}".
                    if (index < 10) {
                        s3 = "00";
                    }
                    else if (index < 100) {
                        s3 = "0";
                    }
                    final String string = s3 + index;
                    final String lowerCase = s2.toLowerCase();
                    // Matching ignores case, so "GOLD" in the text matches the label "gold".
                    int n = s.toLowerCase().indexOf(lowerCase);
                    while (n != -1) {
                        final int length = lowerCase.length();
                        // For example, "get Gold now" with label "gold" at index 3 becomes "get
                        // <S003}  now", because the tag brings its own space on each side.
                        s = s.substring(0, n) + " <S" + string + "} " + s.substring(n + length);
                        // Resumes seven characters after the match start, past the inserted "
                        // <Snnn}", so the tag itself is not searched again for the same label.
                        n = n + 6 + 1;
                        n = s.toLowerCase().indexOf(lowerCase, n);
                    }
                }
            }
        }
        return s;
    }
    
    // Turns "<Snnn}" tags back into the group names of the referenced sprites.
    public final String resolveTags(String s) {
        int indexOf = s.indexOf("<S");
        int index;
        while (indexOf != -1 && (index = s.indexOf("}", indexOf)) != -1) {
            // A "}" more than five characters after "<S" does not close a tag, so the search moves
            // to the next "<S" and the text is left as is.
            if (index > indexOf + 5) {
                indexOf = s.indexOf("<S", indexOf + 2);
                continue;
            }
            int beginIndex = 0;
            try {
                // A number that does not parse leaves the index at 0, so the first badge's label
                // is used; an index past the end of the list makes elementAt throw.
                beginIndex = Integer.parseInt(s.substring(indexOf + 2, index));
            }
            catch (Exception ex) {}
            final Badge badge = (Badge)this.sprites.elementAt(beginIndex);
            // The one space replaceTags put on each side of the tag is dropped before the group
            // name is inserted; the text's own spaces stay.
            final int start = indexOf > 0 && s.charAt(indexOf - 1) == ' ' ? indexOf - 1 : indexOf;
            // For the three-digit form the tag runs from indexOf to indexOf + 5. For example, "get
            // <S003}  now" has "<S" at 5, so start is 4 and end is 12, and the result is "get Gold
            // now" with the label's own case.
            final int end = indexOf + 5 + 1 < s.length() && s.charAt(indexOf + 5 + 1) == ' ' ? indexOf + 5 + 2 : indexOf + 5 + 1;
            s = (s.substring(0, start) + badge.label + s.substring(end));
            // The string has changed, so the search starts again from its beginning.
            indexOf = s.indexOf("<S");
        }
        return s;
    }
    
    // Draws the text, painting each "<Snnn}" tag as the referenced sprite.
    public static void drawText(String text, int n, final int n2, final Graphics graphics) {
        int indexOf = text.indexOf("<S");
        int index;
        while (indexOf != -1 && (index = text.indexOf("}", indexOf)) != -1) {
            // A "}" more than five characters after "<S" does not close a tag; it is skipped and
            // later drawn as plain text.
            if (index > indexOf + 5) {
                indexOf = text.indexOf("<S", indexOf + 2);
                continue;
            }
            final String number = text.substring(indexOf + 2, index);
            final String substring = text.substring(0, indexOf);
            // Anchor 20 is Graphics.TOP | Graphics.LEFT; this draws the text before the tag at the
            // current x.
            graphics.drawString(substring, n, n2, 20);
            // Moves x past the drawn text plus a one-pixel gap before the sprite.
            n += graphics.getFont().stringWidth(substring) + 1;
            int beginIndex = 0;
            try {
                beginIndex = Integer.parseInt(number);
            }
            catch (Exception ex) {}
            // An unparsable number means sprite 0. An index past the end gives null, so nothing is
            // drawn for that tag and x does not move.
            final Sprite sprite = getInstance().getSprite(beginIndex);
            if (sprite != null) {
                sprite.getWidth();
                sprite.setPosition(n, n2);
                sprite.paint(graphics);
                n += sprite.getWidth() + 1;
            }
            // Drops the drawn text and the tag, so the next search runs on the remainder only.
            text = text.substring(index + 1);
            indexOf = text.indexOf("<S");
        }
        // Draws whatever follows the last tag, or the whole text when it holds no tag.
        graphics.drawString(text, n, n2, 20);
    }
    
    // Orders the group names from longest to shortest.
    public final void sortGroupOrder() {
        final Vector groupOrder = this.groupOrder;
        // Each pass selects the longest remaining name for the front position i and the shortest
        // for the back position n, then narrows both ends. Ties keep the first name met because
        // the comparisons are strict.
        for (int n = groupOrder.size() - 1, i = 0; i < n; ++i, --n) {
            int n2 = i;
            int n3 = i;
            String anObject = (String)groupOrder.elementAt(n2);
            String anObject2 = (String)groupOrder.elementAt(n3);
            for (int j = i + 1; j <= n; ++j) {
                anObject = (String)groupOrder.elementAt(n2);
                anObject2 = (String)groupOrder.elementAt(n3);
                final String s = (String)groupOrder.elementAt(j);
                if (s.length() > anObject.length()) {
                    n2 = j;
                }
                if (s.length() < anObject2.length()) {
                    n3 = j;
                }
            }
            final String s2 = (String)groupOrder.elementAt(n2);
            groupOrder.setElementAt(groupOrder.elementAt(i), n2);
            groupOrder.setElementAt(s2, i);
            // If the shortest name started at i, the swap just made moved it to n2, so it is taken
            // from there. For example, ["ab","a","abc"] becomes ["abc","a","ab"] and then
            // ["abc","ab","a"].
            if (n3 == i) {
                final String s3 = (String)groupOrder.elementAt(n2);
                groupOrder.setElementAt(groupOrder.elementAt(n), n2);
                groupOrder.setElementAt(s3, n);
            }
            else {
                final String s4 = (String)groupOrder.elementAt(n3);
                groupOrder.setElementAt(groupOrder.elementAt(n), n3);
                groupOrder.setElementAt(s4, n);
            }
        }
    }
}
