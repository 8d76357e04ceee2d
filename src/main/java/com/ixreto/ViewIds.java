package com.ixreto;

/**
 * View ids under the names the composer views use; each hands on to its R.id value.
 */
public final class ViewIds {
    public static final int NOTIFICATION_VIEW_ID = R.id.policy_count_text;
    public static final int POLICIES_COMPOSER = R.id.policy_dashboard;
    public static final int icon = R.id.policy_button_icon;
    public static final int label = R.id.policy_button_label;
    public static final int sendSecure = R.id.send_secure_policy;
    public static final int stripLink = R.id.strip_files_policy;
    public static final int convertFiles = R.id.convert_files_policy;
    public static final int stationery = R.id.add_stationary_policy;
    public static final int name = R.id.contact_list_item_name;
    public static final int email = R.id.contact_list_item_email;
    public static final int avatar = R.id.contact_list_item_avatar;
    public static final int attachmentSize = R.id.attachment_widget_size;
    public static final int attachmentName = R.id.attachment_widget_name;
    public static final int attachmentIcon = R.id.attachment_widget_icon;
    public static final int attachmentClose = R.id.attachment_widget_close;
    public static final int attachmentImagePreview = R.id.attachment_widget_preview;

    private ViewIds() {
    }
}
