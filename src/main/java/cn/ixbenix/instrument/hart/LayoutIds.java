/*
 * Gives the layout resources of the HART screens constant names. Each field is simply the R.layout
 * id it names, so code elsewhere refers to layouts through this one class.
 */
package cn.ixbenix.instrument.hart;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

/**
 * Layout ids of the HART screens.
 */
public final class LayoutIds {
    public static final int activityList = R.layout.activity_list;
    public static final int content_command = R.layout.content_command;
    public static final int content_date_editor = R.layout.content_date_editor;
    public static final int content_listcontrl = R.layout.content_listcontrl;
    public static final int listFooter = R.layout.list_footer;
    public static final int listHeader = R.layout.list_header;
    public static final int listPage = R.layout.list_page;
    public static final int paramsList = R.layout.params_list;
}
