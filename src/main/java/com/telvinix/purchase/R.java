package com.telvinix.purchase;

public final class R {
    public static final class drawable {
        public static final int ic_launcher=0x7f0200a7;
    }
    public static final class style {
        public static final int AppBaseTheme=0x7f090082;
        /** Application theme. */
        public static final int AppTheme=0x7f090083;
    }
    public static final class string {
        public static final int samsung_dlg_msg_payment_cancelled=0x7f060076;
        public static final int samsung_dlg_msg_payment_success=0x7f060077;
        /** title of dialog. */
        public static final int samsung_dlg_title_payment_cancelled=0x7f060078;
        /** title of dialog. */
        public static final int samsung_dlg_title_payment_error=0x7f060079;
        /** title of dialog. */
        public static final int samsung_dlg_title_payment_success=0x7f06007a;
        /** title of dialog. */
        public static final int samsung_dlg_title_samsungaccount_authentication=0x7f06007b;
        public static final int samsung_in_app_purchase=0x7f06007c;
        /** Message which is shown when iap package is invalid. */
        public static final int samsung_invalid_iap_package=0x7f06007d;
        /** Message which is shown when user cancels authentication. */
        public static final int samsung_msg_authentication_has_been_cancelled=0x7f06007e;
        public static final int samsung_msg_failed_to_initialize_iap=0x7f06007f;
        /** Message which is shown when in-app item list query failed. */
        public static final int samsung_msg_failed_to_load_list_of_product=0x7f060080;
        /** Message which is shown when purchase list query failed. */
        public static final int samsung_msg_failed_to_load_list_of_purchase=0x7f060081;
        /** Message which is shown when iap in not installed */
        public static final int samsung_msg_iap_is_not_installed=0x7f060082;
        public static final int samsung_msg_iap_service_bind_failed=0x7f060083;
        /** Message which is shown when iap upgrade is required. */
        public static final int samsung_msg_iap_upgrade_is_requred=0x7f060084;
        /** Message which is shown when user purchased invalid product. */
        public static final int samsung_msg_invalid_purchase=0x7f060085;
        public static final int samsung_msg_payment_was_not_processed_successfully=0x7f060086;
        public static final int samsung_purchase_is_not_bought=0x7f060087;
        /** Waiting dialog message */
        public static final int samsung_waiting_ing=0x7f060088;
        public static final int tstore_dialog_cancel=0x7f0600b8;
        public static final int tstore_dialog_ok=0x7f0600b9;
        public static final int tstore_error=0x7f0600ba;
        public static final int tstore_success=0x7f0600bb;
    }
}
