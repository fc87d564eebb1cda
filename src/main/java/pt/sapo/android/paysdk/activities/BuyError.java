/*
 * Declares an annotated activity that adds no behaviour of its own.
 */
package pt.sapo.android.paysdk.activities;

import android.app.Activity;

import org.androidannotations.annotations.EActivity;

@EActivity
public class BuyError extends Activity {
}
