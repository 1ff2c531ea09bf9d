/*
 * Reads a game description from an XmlPullParser stream into the shared GameState: pages with
 * their content elements, key actions and menus, and object instances with their vars. parse walks
 * the events and passes each start tag, with its attributes gathered into a Hashtable or null when
 * there are none, to handleStartTag. It handles end tags and text itself. The boolean fields
 * record which sections enclose the cursor, and currentPage and currentElement carry the object
 * being filled from one event to the next. The order in which flags are set and cleared decides
 * whether a section's own tag becomes an element. A page is stored at its end tag, an instance
 * with an id at its end tag, and the first page id becomes the current page when the stream ends.
 */
package unnamed;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public final class PageParser
{
    private boolean active;
    private GameState gameState;
    private Page currentPage;
    private ParamMap currentElement;
    private String currentTag;
    private boolean inObjects;
    private boolean inView;
    private boolean inKeyAction;
    private boolean inContent;
    private boolean inListing;
    private boolean inVars;
    private boolean inForm;
    private boolean inMenu;
    private String firstPageId;
    
    public PageParser() {
        this.gameState = GameState.getInstance();
        this.inObjects = false;
        this.inView = false;
        this.inKeyAction = false;
        this.inContent = false;
        this.inListing = false;
        this.inVars = false;
        this.inForm = false;
    }
    
    public final void parse(final XmlPullParser parseSource) throws IOException, XmlPullParserException {
        this.active = true;
        // Reset so that each call picks the first page of its own stream.
        this.firstPageId = null;
        int eventType = parseSource.getEventType();
        String tagName = null;
        String text = null;
        Hashtable handleStartTag;
        // Event codes follow XmlPullParser: 1 is END_DOCUMENT, 2 is START_TAG, 3 is END_TAG and 4
        // is TEXT.
        while (eventType != 1) {
            if (!this.active) {
                break;
            }
            if (eventType == 2) {
                final int attributeCount = parseSource.getAttributeCount();
                handleStartTag = null;
                if (attributeCount > 0) {
                    handleStartTag = new Hashtable();
                    for (int i = 0; i < attributeCount; ++i) {
                        handleStartTag.put(parseSource.getAttributeName(i), parseSource.getAttributeValue(i));
                    }
                }
                this.handleStartTag(parseSource, handleStartTag);
            }
            else if (eventType == 3) {
                tagName = parseSource.getName();
                // The view and objects flags are cleared first, so their own end tags skip the
                // section handling below.
                if (tagName.equals("view")) {
                    this.inView = false;
                }
                else if (tagName.equals("objects")) {
                    this.inObjects = false;
                }
                if (this.inView) {
                    if (tagName.equals("page")) {
                        // Stores the page built since the latest page start tag under its id,
                        // replacing any earlier page with the same id.
                        this.gameState.pages.put(this.currentPage.id, this.currentPage);
                    }
                    else if (tagName.equals("content")) {
                        this.inContent = false;
                    }
                    else if (tagName.equals("keyaction")) {
                        this.inKeyAction = false;
                    }
                    else if (tagName.equals("menu")) {
                        this.inMenu = false;
                    }
                    // Runs for every end tag inside content except content itself, which cleared
                    // the flag just above.
                    if (this.inContent) {
                        final int size = this.currentPage.getElements().size();
                        // After a child's end tag has cleared currentElement, the next end tag
                        // resolves to the last top-level element of the page. For example, in a
                        // form with id "f" holding an input with id "a", the input registers "a"
                        // and the form's end tag then registers "f".
                        if (this.currentElement == null) {
                            this.currentElement = (ParamMap)this.currentPage.getElements().elementAt(size - 1);
                        }
                        // An element with an "id" parameter gets it as its title and can be looked
                        // up through the page's elementsById.
                        if (size > 0 && (text = (String)this.currentElement.params.get("id")) != null) {
                            this.currentElement.title = text;
                            this.currentPage.elementsById.put(text, this.currentElement);
                        }
                        if (tagName.equals("form")) {
                            this.inForm = false;
                        }
                        else if (tagName.equals("listing")) {
                            this.inListing = false;
                        }
                        // Cleared so that the enclosing element's end tag falls back to the page's
                        // last element.
                        this.currentElement = null;
                    }
                }
                if (this.inObjects) {
                    // Instances whose start tag had no id are not stored.
                    if (tagName.equals("instance") && this.currentElement.title != null) {
                        this.gameState.objects.put(this.currentElement.title, this.currentElement);
                    }
                    else if (tagName.equals("vars")) {
                        this.inVars = false;
                    }
                }
            }
            else if (eventType == 4) {
                text = parseSource.getText();
                // Text that is only whitespace is ignored.
                if (text.trim().length() != 0 && !text.trim().equals("\n")) {
                    if (this.inView) {
                        if (this.inContent) {
                            final int size2 = this.currentPage.getElements().size();
                            // Text between elements inside content goes to the last top-level
                            // element of the page; with no elements yet it is dropped.
                            if (this.currentElement == null && size2 > 0) {
                                this.currentElement = (ParamMap)this.currentPage.getElements().elementAt(size2 - 1);
                            }
                            if (size2 > 0) {
                                // Stores the text under "value" on the open element.
                                this.currentElement.setParam("value", text);
                            }
                        }
                        if (this.inKeyAction) {
                            // currentTag is the name of the most recent start tag, so the text of
                            // a keyup tag becomes the page's up-key action.
                            if (this.currentTag.equals("keyup")) {
                                this.currentPage.keyUp = text;
                            }
                            else if (this.currentTag.equals("keydown")) {
                                this.currentPage.keyDown = text;
                            }
                            else if (this.currentTag.equals("keyright")) {
                                this.currentPage.keyRight = text;
                            }
                            else if (this.currentTag.equals("keyfire")) {
                                this.currentPage.keyFire = text;
                            }
                            else if (this.currentTag.equals("keyleft")) {
                                this.currentPage.keyLeft = text;
                            }
                            else if (this.currentTag.equals("keyleftsoft")) {
                                this.currentPage.keyLeftSoft = text;
                            }
                        }
                        if (this.currentTag.equals("background")) {
                            this.currentPage.background = text;
                        }
                        else if (this.currentTag.equals("template")) {
                            this.currentPage.template = text;
                        }
                        else if (this.inMenu) {
                            final ParamMap currentElement = this.currentElement;
                            // Only text inside a menuitem becomes an item value; other menu
                            // children ignore their text.
                            if (currentElement.subtitle.equals("menuitem")) {
                                this.currentElement.setString("value", text);
                            }
                        }
                    }
                    if (this.inObjects) {
                        if (this.inVars) {
                            // The text of each tag under vars becomes a parameter named after that
                            // tag. For example, an hp tag holding 10 inside a hero instance gives
                            // the parameter hp = "10".
                            this.currentElement.params.put(this.currentTag, text);
                        }
                    }
                    else if (this.currentTag.equals("instant")) {
                        this.gameState.instant = text;
                    }
                }
            }
            eventType = parseSource.next();
        }
        // If no page start tag had attributes, the current page id is left as it was.
        if (this.firstPageId != null) {
            this.gameState.currentPageId = this.firstPageId;
        }
    }
    
    /**
     * Sets currentTag for the text events that follow, opens sections, and creates the Page or
     * ParamMap that later text and end tags fill in. The attribute map is null when the tag has no
     * attributes.
     */
    private void handleStartTag(final XmlPullParser parseSource, final Hashtable hashtable) {
        this.currentTag = parseSource.getName();
        if (this.currentTag.equals("ysp")) {
            // Takes the first attribute, whatever its name.
            final String attributeValue = parseSource.getAttributeValue(0);
            this.gameState.yspSource = attributeValue;
        }
        if (this.currentTag.equals("objects")) {
            this.inObjects = true;
        }
        else if (this.currentTag.equals("view")) {
            this.inView = true;
        }
        if (this.inObjects) {
            if (this.currentTag.equals("instance")) {
                // Every instance opens a new element; one without an id is not stored at its end tag.
                this.currentElement = new ParamMap();
                // The id becomes the instance's title and objType its subtitle; a missing
                // attribute leaves null.
                if (hashtable != null) {
                    final ParamMap currentElement = this.currentElement;
                    final String s = (String)hashtable.get("id");
                    currentElement.title = s;
                    final ParamMap currentElement2 = this.currentElement;
                    final String s2 = (String)hashtable.get("objType");
                    currentElement2.subtitle = s2;
                }
            }
            else if (this.currentTag.equals("vars")) {
                this.inVars = true;
            }
        }
        if (this.inView) {
            if (this.currentTag.equals("page")) {
                this.currentPage = new Page();
                if (hashtable != null) {
                    this.currentPage.id = (String)hashtable.get("id");
                    // Only the first page in document order is kept as the starting page.
                    if (this.firstPageId == null) {
                        this.firstPageId = this.currentPage.id;
                    }
                    if (hashtable.containsKey("onload")) {
                        final String onLoad = (String)hashtable.get("onload");
                        this.currentPage.onLoad = onLoad;
                        this.currentPage.hasOnLoad = true;
                    }
                }
            }
            else if (this.currentTag.equals("keyaction")) {
                this.inKeyAction = true;
            }
            // Inside content every start tag becomes a ParamMap whose subtitle is the tag name.
            // The content tag itself is not one, because inContent is set only at the end of this
            // method.
            if (this.inContent) {
                this.currentElement = new ParamMap();
                final ParamMap currentElement3 = this.currentElement;
                final String currentTag = this.currentTag;
                currentElement3.subtitle = currentTag;
                if (hashtable != null) {
                    // Copies the attributes from the parser by index, using the map only for their
                    // count.
                    for (int size = hashtable.size(), i = 0; i < size; ++i) {
                        this.currentElement.setParam(parseSource.getAttributeName(i), parseSource.getAttributeValue(i));
                    }
                }
                // Children of a form are collected in a "formObjects" Vector on the form, which is
                // the last top-level element of the page; the Vector is created with the first
                // child.
                if (this.inForm) {
                    final int size2 = this.currentPage.getElements().size();
                    final ParamMap paramMap = (ParamMap)this.currentPage.getElements().elementAt(size2 - 1);
                    Vector formObjects = (Vector)paramMap.params.get("formObjects");
                    if (formObjects == null) {
                        formObjects = new Vector();
                        paramMap.params.put("formObjects", formObjects);
                    }
                    formObjects.addElement(this.currentElement);
                }
                else if (this.inListing) {
                    final int size3 = this.currentPage.getElements().size();
                    final ParamMap paramMap2 = (ParamMap)this.currentPage.getElements().elementAt(size3 - 1);
                    Vector listObjects = (Vector)paramMap2.params.get("listObjects");
                    if (listObjects == null) {
                        listObjects = new Vector();
                        paramMap2.params.put("listObjects", listObjects);
                    }
                    listObjects.addElement(this.currentElement);
                }
                else {
                    this.currentPage.addElement(this.currentElement);
                }
                // Set only after the form itself has been added, so the form lands on the page and
                // only its children go into formObjects.
                if (this.currentTag.equals("form")) {
                    this.inForm = true;
                }
                if (this.currentTag.equals("listing")) {
                    this.inListing = true;
                }
            }
            else if (this.inMenu) {
                this.currentElement = new ParamMap();
                final ParamMap currentElement5 = this.currentElement;
                final String currentTag2 = this.currentTag;
                currentElement5.subtitle = currentTag2;
                this.currentPage.menuItems.addElement(this.currentElement);
            }
            // The menu's attributes are copied into a new ParamMap that becomes the page's menu.
            // inMenu is set only here, so the menu tag is not itself added as an item.
            if (this.currentTag.equals("menu")) {
                this.inMenu = true;
                final ParamMap currentElement6 = new ParamMap();
                if (hashtable != null) {
                    final Enumeration keys = hashtable.keys();
                    while (keys.hasMoreElements()) {
                        final String s3 = (String)keys.nextElement();
                        currentElement6.params.put(s3, (String)hashtable.get(s3));
                    }
                }
                this.currentPage.menu = currentElement6;
            }
            if (this.currentTag.equals("content")) {
                this.inContent = true;
            }
        }
    }
}
