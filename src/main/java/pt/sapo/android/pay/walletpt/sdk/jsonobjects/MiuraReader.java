/*
 * Gson model of a card reader record: hardware revision, id, model, merchant id and serial number.
 * @SerializedName maps the snake_case JSON keys onto camelCase fields.
 */
package pt.sapo.android.pay.walletpt.sdk.jsonobjects;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

public class MiuraReader {

	@SerializedName("hardware_revision")
	@Expose
	private String hardwareRevision;
	@Expose
	private String id;
	@Expose
	private String model;
	@SerializedName("merchant_id")
	@Expose
	private String merchantId;
	@SerializedName("serial_number")
	@Expose
	private String serialNumber;

	/**
	 * 
	 * @return The hardwareRevision
	 */
	public String getHardwareRevision() {
		return hardwareRevision;
	}

	/**
	 * 
	 * @param hardwareRevision The hardware_revision
	 */
	public void setHardwareRevision(String hardwareRevision) {
		// The only setter; the other fields are set only by deserialization.
		this.hardwareRevision = hardwareRevision;
	}

	/**
	 * 
	 * @return The id
	 */
	public String getId() {
		return id;
	}

	public String getModel() {
		return model;
	}

	/**
	 * 
	 * @return The merchantId
	 */
	public String getMerchantId() {
		return merchantId;
	}

	/**
	 * 
	 * @return The serialNumber
	 */
	public String getSerialNumber() {
		return serialNumber;
	}

}
