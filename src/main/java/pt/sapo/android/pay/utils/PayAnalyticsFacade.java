/*
 * Reports pay-app analytics events through a Tracker. Each public method builds an
 * AnalyticsMetrics.MetricBuilder for a page request or an action, adds section, subsection, action
 * and content fields, then returns the result of build(true).send(). Nothing is kept between
 * calls. The three add-bank-card variants differ only in the subsection they hand to the shared
 * private sender.
 */
package pt.sapo.android.pay.utils;

import pt.sapo.android.pay.utils.myenum.PaymentTechnology;
import pt.sapo.android.sapokit.analytics.AnalyticsMetrics;
import pt.sapo.android.sapokit.analytics.Tracker;

/**
 * Analytics from the mobile pay
 */
public class PayAnalyticsFacade {

    /**
     * TPA tags MIURA, SMS and VERIFONE payments and TPA drawer navigation. USER_MERCHANT tags NFC
     * and QR code payments and all other navigation events.
     */
    private static final String TPA = "tpa";
    private static final String USER_MERCHANT = "user_merchant";

    public static boolean sendPageRequest(Tracker tracker, String section, String content) {
        AnalyticsMetrics.MetricBuilder builder = new AnalyticsMetrics.MetricBuilder(tracker, AnalyticsMetrics.Metric.PageRequest, "PageRequest", true);
        return builder.addSection(section).addContentType(content).build(true).send();
    }

    /**
     * Each supported technology gets its own success detail and subsection. Any other value
     * reaches the default branch and returns false without sending.
     */
    public static boolean sendAction(Tracker tracker, PaymentTechnology technology) {
        AnalyticsMetrics.MetricBuilder builder = new AnalyticsMetrics.MetricBuilder(tracker, AnalyticsMetrics.Metric.Actions, "Action", true);
        builder.addAction(AnalyticsMetrics.ActionType.Execute);
        builder.addSection("Payment_Method");
        switch (technology) {
            case NFC:
                builder.addActionDetail("success_payment_nfc");
                builder.addSubSection(USER_MERCHANT);
                break;
            case MIURA:
                builder.addActionDetail("success_payment_miura");
                builder.addSubSection(TPA);
                break;

            case QR_CODE:
                builder.addActionDetail("success_payment_qr");
                builder.addSubSection(USER_MERCHANT);
                break;

            case SMS:
                builder.addActionDetail("success_payment_sms");
                builder.addSubSection(TPA);
                break;

            case VERIFONE:
                builder.addActionDetail("success_payment_verifone");
                builder.addSubSection(TPA);
                break;
            default:
                return false;
        }
        return builder.build(true).send();
    }

    /**
     * Passes isTpa false, so the content is always USER_MERCHANT.
     */
    public static boolean sendDrawerAndHomeNavigation(Tracker tracker, boolean isDrawer, String action) {
       return sendDrawerAndHomeNavigation(tracker, isDrawer, action, false);
    }

    public static boolean sendDrawerAndHomeNavigation(Tracker tracker, boolean isDrawer, String action, boolean isTpa) {
        AnalyticsMetrics.MetricBuilder builder = new AnalyticsMetrics.MetricBuilder(tracker, AnalyticsMetrics.Metric.Actions, "Action", true);
        builder.addAction(AnalyticsMetrics.ActionType.Click);
        builder.addActionDetail(isDrawer ? "Menu" : "HomeShortcuts");
        builder.addSection("Navigation");
        builder.addSubSection(action);
        // Home-shortcut events always report USER_MERCHANT, and TPA is reported only for drawer
        // clicks with isTpa true. For example, isDrawer true with isTpa true gives "Menu" with
        // "tpa", while isDrawer false with isTpa true gives "HomeShortcuts" with "user_merchant".
        if (!isDrawer && isTpa){
            builder.addContent(USER_MERCHANT);
        }
        else{
            builder.addContent(isTpa ? TPA : USER_MERCHANT);
        }
        return builder.build(true).send();
    }

    /**
     * Records the toggle state as action detail "on" or "off" under the section
     * SettingsNifOnPayment.
     */
    public static boolean sendSettingsSendToUser(Tracker tracker, boolean on) {
        AnalyticsMetrics.MetricBuilder builder = new AnalyticsMetrics.MetricBuilder(tracker, AnalyticsMetrics.Metric.Actions, "Action", true);
        builder.addAction(AnalyticsMetrics.ActionType.Click);
        builder.addActionDetail(on ? "on": "off");
        builder.addSection("SettingsNifOnPayment");
        return builder.build(true).send();
    }

    /**
     * Always sends the detail "on"; the event takes no parameters beyond the tracker.
     */
    public static boolean sendSettingsValidation(Tracker tracker) {
        AnalyticsMetrics.MetricBuilder builder = new AnalyticsMetrics.MetricBuilder(tracker, AnalyticsMetrics.Metric.Actions, "Action", true);
        builder.addAction(AnalyticsMetrics.ActionType.Click);
        builder.addActionDetail("on");
        builder.addSection("SettingsDeviceValidationSucceeded");
        return builder.build(true).send();
    }

    public static boolean sendAddBankCardNormal(Tracker tracker){
        return sendAddBankCard(tracker, "Normal");
    }

    public static boolean sendAddBankCard3Ds(Tracker tracker){
        return sendAddBankCard(tracker, "3DS");
    }

    public static boolean sendAddBankCardMoto(Tracker tracker){
        return sendAddBankCard(tracker, "MOTO");
    }

    /**
     * Shared by the three public variants, which pass "Normal", "3DS" or "MOTO" as the subsection.
     */
    private static boolean sendAddBankCard(Tracker tracker, String subsection){
        AnalyticsMetrics.MetricBuilder builder = new AnalyticsMetrics.MetricBuilder(tracker, AnalyticsMetrics.Metric.Actions, "Action", true);
        builder.addAction(AnalyticsMetrics.ActionType.Click);
        builder.addSection("AddBankCard");
        builder.addSubSection(subsection);
        return builder.build(true).send();
    }
}
