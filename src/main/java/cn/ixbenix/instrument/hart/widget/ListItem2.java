/*
 * Holds one row: kind, icon and title resource are fixed when the row is built, while editable,
 * checked and value can change later. The static factories fix the kind and the starting editable
 * flag. Several of them are two or three names for the same row.
 */
package cn.ixbenix.instrument.hart.widget;

/**
 * A row of a list page: an icon, a title string and a value, or a header, a switch, or the
 * label or value half of a two-line row. A row that is not editable opens no editor.
 */
public class ListItem2 {
    public static final int ITEM = 0;
    public static final int HEADER = 1;
    public static final int SWITCH = 2;
    public static final int LABEL = 3;
    public static final int VALUE = 4;

    private final int kind;
    private final int iconId;
    private final int resId;
    private boolean editable;
    private boolean checked;
    /**
     * Starts empty and never becomes null, so getValue always gives the adapter a string for
     * setText.
     */
    private String value = "";

    public ListItem2(int kind, int iconId, int resId, boolean editable) {
        this.kind = kind;
        this.iconId = iconId;
        this.resId = resId;
        this.editable = editable;
    }

    /**
     * item, createItem and textItem all build an editable ITEM row; createInfo, infoItem and
     * create build the same kind of row but not editable.
     */
    public static ListItem2 item(int iconId, int resId) {
        return new ListItem2(ITEM, iconId, resId, true);
    }

    public static ListItem2 createItem(int iconId, int resId) {
        return item(iconId, resId);
    }

    public static ListItem2 textItem(int iconId, int resId) {
        return item(iconId, resId);
    }

    public static ListItem2 createInfo(int iconId, int resId) {
        return new ListItem2(ITEM, iconId, resId, false);
    }

    public static ListItem2 infoItem(int iconId, int resId) {
        return createInfo(iconId, resId);
    }

    public static ListItem2 create(int iconId, int resId) {
        return createInfo(iconId, resId);
    }

    public static ListItem2 createHeader(int resId) {
        // Headers always get icon 0 and are not editable, so the adapter hides their icon.
        return new ListItem2(HEADER, 0, resId, false);
    }

    public static ListItem2 headerItem(int resId) {
        return createHeader(resId);
    }

    public static ListItem2 createSection(int resId) {
        return createHeader(resId);
    }

    public static ListItem2 switchItem(int iconId, int resId) {
        // The two-argument form gives an editable switch.
        return switchItem(iconId, resId, true);
    }

    public static ListItem2 switchItem(int iconId, int resId, boolean editable) {
        return new ListItem2(SWITCH, iconId, resId, editable);
    }

    public static ListItem2 createCheckable(int iconId, int resId, boolean checked) {
        // A checkable row is a switch that starts not editable, with its check state taken from
        // the argument.
        ListItem2 item = switchItem(iconId, resId, false);
        item.checked = checked;
        return item;
    }

    public static ListItem2 labelItem(int iconId, int resId, boolean editable) {
        return new ListItem2(LABEL, iconId, resId, editable);
    }

    public static ListItem2 valueItem(int iconId, int resId, boolean editable) {
        return new ListItem2(VALUE, iconId, resId, editable);
    }

    public int getKind() {
        return kind;
    }

    public int getIconId() {
        return iconId;
    }

    public int getResId() {
        return resId;
    }

    public boolean isHeader() {
        return kind == HEADER;
    }

    public boolean isEditable() {
        return editable;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public boolean isChecked() {
        return checked;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        // Mapping null to the empty string keeps the never-null rule of value.
        this.value = value == null ? "" : value;
    }
}
