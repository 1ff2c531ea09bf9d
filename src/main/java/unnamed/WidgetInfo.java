package unnamed;

/**
 * Description of an installed widget. MainController saves the seven fields in this order:
 * id|name|caption|version|author|iconName|enabled|.
 */
public final class WidgetInfo {
    public String id;
    public String name;
    public String caption;
    /** Already formatted, e.g. "Version: 1.0". */
    public String version;
    public String author;
    /** widgets/<id>/<icon file>. */
    public String iconName;
    /** True when the widget has a main-menu shortcut. */
    public boolean enabled;

    public WidgetInfo() {
    }
}
