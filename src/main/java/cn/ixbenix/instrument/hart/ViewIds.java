/*
 * Gives the view ids of the HART screens constant names. Each field is the R.id value it names, so
 * code finds views through this one class.
 */
package cn.ixbenix.instrument.hart;

import cn.ixbenix.instrument.blue.hartlinkmaxonic.R;

/**
 * View ids of the HART screens.
 */
public final class ViewIds {
    public static final int cancelButton = R.id.cancel_button;
    public static final int confirmButton = R.id.confirm_button;
    public static final int datePicker = R.id.date_picker;
    public static final int dateTitleBar = R.id.date_title_bar;
    public static final int descriptionText = R.id.description_text;
    public static final int footerText = R.id.footer_text;
    public static final int itemList = R.id.item_list;
    public static final int listView = R.id.list_view;
    public static final int loadingProgress = R.id.loading_progress;
    public static final int saveButton = R.id.save_button;
    public static final int title = R.id.title;
    /**
     * PreviewActivity finds its EditTitleBar through this id, so the preview layout must contain a
     * view with it.
     */
    public static final int titleBar = R.id.title_bar;
    public static final int txtDateHint = R.id.txt_date_hint;
}
