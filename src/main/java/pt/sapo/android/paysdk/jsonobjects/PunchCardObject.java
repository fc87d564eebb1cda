/*
 * Models a loyalty-card list read from JSON: a total count plus an array of card elements. The
 * static helpers turn element arrays or single elements into JSON and back using Gson. Each
 * element describes one card program: its merchant, punch counts, images, barcode settings and
 * custom fields. getProgramType sorts an element into a LoyaltyProgramType using its expiry date,
 * card type, whether it has a cardId, and its punch counts. setData copies barcode settings and
 * mandatory flags from another element of the same program into this one.
 */
package pt.sapo.android.paysdk.jsonobjects;

import android.text.TextUtils;
import android.text.format.DateUtils;

import com.google.gson.Gson;

import java.util.Date;

import pt.sapo.android.paysdk.utils.LoyaltyFieldType;
import pt.sapo.android.paysdk.utils.LoyaltyProgramType;
import pt.sapo.android.paysdk.utils.MyLog;
import pt.sapo.android.paysdk.utils.Utils;

public class PunchCardObject
{
	public static final String TAG = PunchCardObject.class.getSimpleName();

	/**
	 * Count as sent in the JSON; nothing here checks it against the length of elements.
	 */
	private int							total;
	private PunchCardElementObject[]	elements;

	public int getTotal()
	{
		return total;
	}

	public PunchCardElementObject[] getElements()
	{
		return elements;
	}

	/**
	 * Converts an array of PunchCardElementObject to a Json String
	 * 
	 * @param punchElements
	 * @return
	 */
	public static String convertPunchCardElementsToJson( PunchCardElementObject[] punchElements )
	{
		// A fresh Gson is built on each call, so these helpers share no state. A null array
		// serializes to the JSON literal null.
		Gson gson = new Gson();
		return gson.toJson( punchElements );
	}

	/**
	 * Converts a Json String to an Array of PunchCardElementObject
	 * 
	 * @param jsonPunchCardElementsObject
	 * @return
	 */
	public static PunchCardElementObject[] convertJsonToPunchCardElements( String jsonPunchCardElementsObject )
	{
		Gson gson = new Gson();
		// Returns null when the input string is null.
		return gson.fromJson( jsonPunchCardElementsObject, PunchCardElementObject[].class );
	}

	/**
	 * Converts an PunchCardElementObject to a Json String
	 * 
	 * @param punchCard
	 * @return
	 */
	public static String convertPunchCardElementToJson( PunchCardElementObject punchCard )
	{
		Gson gson = new Gson();
		return gson.toJson( punchCard );
	}

	/**
	 * Converts a Json String to a PunchCardElementObject
	 * 
	 * @param jsonPunchCardElementObject
	 * @return
	 */
	public static PunchCardElementObject convertJsonToPunchCardElement( String jsonPunchCardElementObject )
	{
		Gson gson = new Gson();
		return gson.fromJson( jsonPunchCardElementObject, PunchCardElementObject.class );
	}

	/**
	 * One custom field of a card. The type stays the raw string from JSON until getTypeEnum maps
	 * it.
	 */
	public class FieldsObject
	{
		private long				id;
		private String				name;
		private String				content;
		private String				type;
		private String[]			possibleValues;
		private boolean				mandatory;

		public long getId()
		{
			return id;
		}

		public String getName()
		{
			return name;
		}

		public String getType()
		{
			return type;
		}

		public String[] getPossibleValues()
		{
			return possibleValues;
		}

		public boolean isMandatory()
		{
			return mandatory;
		}
		
		/**
		 * Used by setData to take the mandatory flag from a matching field of another element.
		 */
		public void setMandatory( boolean mandatory )
		{
			this.mandatory = mandatory;
		}

		public String getContent()
		{
			return content;
		}

		/**
		 * Maps the raw type through LoyaltyFieldType.getSessionStatusType. Any exception thrown
		 * while mapping makes the field fall back to STRING, so an unrecognised type is treated as
		 * text.
		 */
		public LoyaltyFieldType getTypeEnum()
		{

			LoyaltyFieldType type;

			try
			{
				type = LoyaltyFieldType.getSessionStatusType( this.type );
			}
			catch ( Exception e )
			{
				type = LoyaltyFieldType.STRING;
			}

			// Logs the chosen type at verbose level on every call.
			MyLog.v( "Loyalty", "getTypeEnum: " + type.toString() );

			return type;
		}
	}

	/**
	 * One card or card program. getProgramType derives its display state from these fields.
	 */
	public class PunchCardElementObject
	{

		private int								id;
		private String							title;
		private String							merchantName;
		private String							merchantId;
		private int								totalNumberPunchesEvents;
		private int								currentNumberOfPunches;
		private String							expirationDate;
		private String							rewardCode;
		private String							rewardCodeExpirationDate;
		private String							rewardDescription;
		private String							cardImageMostCommonHexColor;
		private String							cardImageUrl;
		private String							cardNumber;
		/**
		 * Copied from another element by setData.
		 */
		private boolean							isCardNumberMandatory;
		private String							cardLogoUrl;
		private String							termsAndConditions;
		private String							requiredValueToPunch;
		private String							cardType;
		private int								cardImageWidth;
		private int								cardImageHeight;
		private int								cardLogoWidth;
		private int								cardLogoHeight;
		/**
		 * getProgramType picks the PF_ program types when this is null or empty, and the
		 * card-holding types otherwise.
		 */
		private String							cardId;
		private boolean							isFavorite;
		private FieldsObject[]					fields;
		private boolean							hasBarcode;
		private String							barcodeType;
		private boolean							hasFieldBarcodeNumber;
		private String							barcodeNumber;
		private String							cardUuid;
		private String							templateUuid;
		/**
		 * Not read directly by getTemplateId when it is zero or negative; id is used instead.
		 */
		private int								templateId;
		// simple cards
		private boolean							allowsSubscription	= false;
		private boolean							allowsRemoval;
		private boolean							isSharingAllowed	= false;
		private boolean							isMerchantAllowedToRegisterCards	= false;
		private boolean							updateAllowed		= false;
		private int								unreadMessages;
		private boolean							needsMerchantValidation	= false;
		private boolean							needsSubscriberValidation	= false;


		public String getCardId()
		{
			return cardId;
		}

		public void setCardId( String cardId )
		{
			this.cardId = cardId;
		}

		public int getTemplateId()
		{
			// Falls back to id when templateId is not positive. For example, templateId 0 with id
			// 42 gives 42, while templateId 7 gives 7.
			return templateId > 0 ? templateId : id;
		}

		public String getExpirationDate()
		{
			return expirationDate;
		}

		public String getTitle()
		{
			return title;
		}

		public int getTotalNumberPunchesEvents()
		{
			return totalNumberPunchesEvents;
		}

		public int getCurrentNumberOfPunches()
		{
			return currentNumberOfPunches;
		}

		public String getRewardCode()
		{
			return rewardCode;
		}

		public String getRewardCodeExpirationDate()
		{
			return rewardCodeExpirationDate;
		}

		public String getRewardDescription()
		{
			return rewardDescription;
		}

		public String getCardImageMostCommonHexColor()
		{
			return cardImageMostCommonHexColor;
		}

		public String getCardImageUrl()
		{
			return cardImageUrl;
		}

		public String getCardNumber()
		{
			return cardNumber;
		}

		public boolean isCardNumberMandatory()
		{
			return isCardNumberMandatory;
		}

		public String getMerchantId()
		{
			return merchantId;
		}

		public String getMerchantName()
		{
			return merchantName;
		}

		public boolean isAllowsRemoval()
		{
			return allowsRemoval;
		}

		public boolean isAllowsSubscription()
		{
			return allowsSubscription;
		}

		public boolean isSharingAllowed()
		{
			return isSharingAllowed;
		}

		public boolean isMerchantAllowedToRegisterCards()
		{
			return isMerchantAllowedToRegisterCards;
		}

		public boolean isUpdateAllowed()
		{
			return updateAllowed;
		}

		public int getUnreadMessages()
		{
			return unreadMessages;
		}

		public boolean isNeedsMerchantValidation()
		{
			return needsMerchantValidation;
		}

		public boolean isNeedsSubscriberValidation()
		{
			return needsSubscriberValidation;
		}

		public String getCardType()
		{
			return cardType;
		}
		
		public boolean isPunch()
		{
			// The match ignores case, so "punch" also counts. A null or empty cardType gives
			// false.
			return !TextUtils.isEmpty(cardType) && "PUNCH".equalsIgnoreCase( cardType );
		}

		public boolean isSimple()
		{
			return !TextUtils.isEmpty(cardType) && "SIMPLE".equalsIgnoreCase( cardType );
		}
		
		public boolean isFavorite()
		{
			return this.isFavorite;
		}

		public void setFavorite( boolean isFavorite )
		{
			this.isFavorite = isFavorite;
		}

		public int getCardImageWidth()
		{
			return cardImageWidth;
		}

		public int getCardImageHeight()
		{
			return cardImageHeight;
		}

		public int getCardLogoWidth()
		{
			return cardLogoWidth;
		}

		public int getCardLogoHeight()
		{
			return cardLogoHeight;
		}

		public String getCardUuid()
		{
			return cardUuid;
		}

		public String getTemplateUuid()
		{
			return templateUuid;
		}

		/**
		 * Branches are checked in order, so an expired date wins over the card type and the punch
		 * counts.
		 */
		public LoyaltyProgramType getProgramType()
		{
			LoyaltyProgramType progType;

			// Converts the date string with Utils.formatPcDateToMillis; the result is only used
			// when expirationDate is non-null.
			long expirationDateInMilis = Utils.formatPcDateToMillis( this.expirationDate );

			// A date counts as expired only when it is in the past and not today, so a card whose
			// expiry falls on today still gets its normal type.
			if ( this.expirationDate != null && ( !DateUtils.isToday( expirationDateInMilis ) ) && (new Date( System.currentTimeMillis() )).after( new Date( expirationDateInMilis ) ) )
			{
				progType = LoyaltyProgramType.EXPIRED;
			}
			else if ( isSimple() )
			{
				// For simple cards without a cardId, the result is PF_SIMPLE_ADD if subscription
				// is allowed and PF_SIMPLE_NOT_ADD otherwise. With a cardId, pending merchant
				// validation gives SC_PENDING_MERCHANT, then pending subscriber validation gives
				// SC_PROPOSAL_PENDING_CLIENT, otherwise SC. Merchant validation wins when both
				// flags are set.
				progType = TextUtils.isEmpty(getCardId()) ? (isAllowsSubscription() ? LoyaltyProgramType.PF_SIMPLE_ADD : LoyaltyProgramType.PF_SIMPLE_NOT_ADD) : isNeedsMerchantValidation() ? LoyaltyProgramType.SC_PENDING_MERCHANT : isNeedsSubscriberValidation() ? LoyaltyProgramType.SC_PROPOSAL_PENDING_CLIENT : LoyaltyProgramType.SC;
			}
			else if ( isPunch() )
			{
				if ( TextUtils.isEmpty( getCardId() ) )
				{
					progType = LoyaltyProgramType.PF_PUNCH;
				}
				else if ( isPunch() && getTotalNumberPunchesEvents() > 0 && getCurrentNumberOfPunches() < getTotalNumberPunchesEvents() )
				{
					progType = LoyaltyProgramType.PC_STAMP;
				}
				else if ( isPunch() && getCurrentNumberOfPunches() == getTotalNumberPunchesEvents() )
				{
					progType = LoyaltyProgramType.PC_BONUS;
				}
				else
				{
					progType = LoyaltyProgramType.NULL;
				}
			}
			else
			{
				// Reached when cardType is null, empty, or neither PUNCH nor SIMPLE.
				progType = LoyaltyProgramType.NULL;
			}

			return progType;
		}

		public String getCardLogoUrl()
		{
			return cardLogoUrl;
		}

		public String getRequiredValueToPunch()
		{
			return requiredValueToPunch;
		}

		public String getTermsAndConditions()
		{
			return termsAndConditions;
		}

		public FieldsObject[] getFields()
		{
			return fields;
		}

		public String getBarcodeNumber()
		{
			return barcodeNumber;
		}

		public String getBarcodeType()
		{
			return barcodeType;
		}

		public boolean isHasBarcode()
		{
			return hasBarcode;
		}

		public boolean isHasFieldBarcodeNumber()
		{
			return hasFieldBarcodeNumber;
		}

		/**
		 * True only when a barcode is enabled with a non-empty type and a number is available.
		 * With hasFieldBarcodeNumber the number comes from barcodeNumber, otherwise from
		 * cardNumber. For example, hasFieldBarcodeNumber false with an empty cardNumber gives
		 * false, even if barcodeNumber is set.
		 */
		public boolean isBarcodeOk()
		{			
			return ( this.hasBarcode && !TextUtils.isEmpty( this.barcodeType ) && ( ( this.hasFieldBarcodeNumber && !TextUtils.isEmpty( this.barcodeNumber ) ) || ( !this.hasFieldBarcodeNumber && !TextUtils
					.isEmpty( this.cardNumber ) ) ) );
		}
		
		/**
		 * Copies barcode settings, the card-number mandatory flag and per-field mandatory flags
		 * from p. All other fields of this element are kept, and p must not be null.
		 */
		public void setData ( PunchCardElementObject p )
		{
			this.barcodeType = p.getBarcodeType();
			this.hasBarcode = p.isHasBarcode();
			this.hasFieldBarcodeNumber = p.isHasFieldBarcodeNumber();
			this.isCardNumberMandatory = p.isCardNumberMandatory;			

			// Field flags are copied only when both elements have a fields array.
			if ( p.getFields() != null && this.fields != null )
			{
				// Fields are paired by position, as far as the shorter of the two arrays.
				for ( int i = 0; i < p.getFields().length && i < this.fields.length; i++ )
				{
					// Fields at the same index must share an id. On a mismatch a warning is logged
					// and that field keeps its own flag.
					if ( p.getFields()[i].getId() == (this.fields[i].getId() ) )
					{
						this.fields[i].setMandatory( p.getFields()[i].isMandatory() ); 
					}
					else
					{
						MyLog.w( TAG, "setFieldsMandatory: this should not happen: " + p.getFields()[i].getId()  ); 
					}
				}
			}
		}

		/**
		 * Debug text of the barcode settings only.
		 */
		public String printBarcode()
		{

			String str = String.format( "Barcode: has: %b \ttype: %s \ttexto: %s \thas field barcode: %s", this.hasBarcode, this.barcodeType, this.barcodeNumber, this.hasFieldBarcodeNumber );

			return str;
		}
		
		/**
		 * Debug text of the main card data. "carimbos" shows current/total punches.
		 */
		public String print()
		{

			String str = String.format( "merchant name: %s \tcard name: %s \ttype: %s \tprog id: %d \tcard id: %s \tcarimbos: %d/%d \tcardImage: %dx%d \tLogo: %dx%d \tcardImageUrl: %s \tcardLogoUrl: %s ", merchantName, title,
			        cardType, templateId, cardId, currentNumberOfPunches, totalNumberPunchesEvents, cardImageWidth, cardImageHeight, cardLogoWidth, cardLogoHeight, cardImageUrl, cardLogoUrl );

			return str;
		}
		
		/**
		 * Debug text of the simple-card flags and cardId.
		 */
		public String printSimple()
		{

			String str = String.format( "card id: %s \tallowsSubscription %b \tallowsRemoval %b \tneedsMerchantValidation %b \tneedsSubscriberValidation %b \tupdateAllowed %b \tisFavorite %b \tisCardNumberMandatory %b",
			        												cardId,       allowsSubscription,  allowsRemoval,  needsMerchantValidation,    needsSubscriberValidation,  updateAllowed,      isFavorite,      isCardNumberMandatory );

			return str;
		}
	}

}
