/*
 * Holds one row for ContentListAdapter: a fixed title, a fixed type (TYPE_OPTION or TYPE_INPUT)
 * and a mutable value.
 */
package cn.ixbenix.instrument.hart.adapter;

/**
 * A row of an option list: a choice, or an input row whose value is typed.
 */
public class ListItem {
    public static final int TYPE_OPTION = 0;
    public static final int TYPE_INPUT = 1;

    private final String title;
    private final int type;
    /**
     * Starts empty, not null, so an input row's field shows no text until the user types.
     */
    private String value = "";

    public ListItem(String title, int type) {
        this.title = title;
        this.type = type;
    }

    public String getTitle() {
        return title;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
