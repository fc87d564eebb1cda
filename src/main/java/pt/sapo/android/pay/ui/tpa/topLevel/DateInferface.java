/*
 * Callback receiving a picked date or time, with a flag telling which of two fields it fills.
 */
package pt.sapo.android.pay.ui.tpa.topLevel;

public interface DateInferface {
    public void onDateSet(boolean isDateFrom, int year, int monthOfYear, int dayOfMonth);
    public void onTimeSet(boolean isTimeFrom, int hourOfDay, int minute);
}
