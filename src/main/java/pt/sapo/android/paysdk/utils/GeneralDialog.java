/*
 * Factories that put a message text or a string resource id, and optionally the error as JSON,
 * into the arguments GeneralAbstractDialog reads. OK does nothing beyond closing.
 */
package pt.sapo.android.paysdk.utils;

import android.os.Bundle;

import com.google.gson.Gson;

import pt.sapo.android.paysdk.jsonobjects.ErrorObject;

public class GeneralDialog extends GeneralAbstractDialog {

	public static GeneralDialog newInstance(String msg,ErrorObject e) {
		GeneralDialog frag = new GeneralDialog();
        Bundle args = new Bundle();
        args.putString("MESSAGE", msg);
        // Leaving "TID" out makes the base class pass a null error object.
        if(e !=null){
        	args.putString("TID", new Gson().toJson(e));
        }
        frag.setArguments(args);
        return frag;
    }
	
	/**
	 * Only "MESSAGE_ID" is set, so the base class takes the resource-id branch.
	 */
	public static GeneralDialog newInstance(int msg,ErrorObject e) {
		GeneralDialog frag = new GeneralDialog();
        Bundle args = new Bundle();
        args.putInt("MESSAGE_ID", msg);
        if(e !=null){
        	args.putString("TID", new Gson().toJson(e));
        }
        frag.setArguments(args);
        return frag;
    }

	@Override
	protected void myOnClick() {
		
	}
}
