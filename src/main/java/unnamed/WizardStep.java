package unnamed;

import java.util.Vector;

/**
 * One page of a paged form (enrollment wizard step or settings page): message lines, the page's
 * components and at most one action button, which is kept apart from the components.
 */
public final class WizardStep {
    private int width;
    private String name;
    private Vector messageLines;
    private Vector components;
    private ActionItem actionItem;

    public WizardStep(int width) {
        this.width = width;
        this.messageLines = new Vector();
        this.components = new Vector();
    }

    /**
     * With wrap set the text is split at '\n' and wrapped to the page width less 20 px, the
     * margins the pages draw with.
     */
    public final void addLine(String text, boolean wrap) {
        if (wrap) {
            Vector lines = ImageUtils.wrapText(text, UiTheme.smallFont, this.width - 20, this.width - 20);
            for (int i = 0; i < lines.size(); i++) {
                this.messageLines.addElement(lines.elementAt(i));
            }
        } else {
            this.messageLines.addElement(text);
        }
    }

    /**
     * The last flag is always false in the callers and is not used.
     */
    public final void addTextField(String label, String value, int constraints, String hint,
            boolean editable, boolean unused) {
        TextFieldItem field = new TextFieldItem("txtfield", label, value, constraints, this.width - 20, editable);
        field.setDefault(hint);
        this.components.addElement(field);
    }

    public final void addItem(Component item) {
        if (item instanceof ActionItem) {
            this.actionItem = (ActionItem) item;
        } else {
            this.components.addElement(item);
        }
    }

    public final void setName(String name) {
        this.name = name;
    }

    public final String getName() {
        return this.name;
    }

    public final Vector getMessageLines() {
        return this.messageLines;
    }

    public final ActionItem getActionItem() {
        return this.actionItem;
    }

    public final Vector getComponents() {
        return this.components;
    }
}
