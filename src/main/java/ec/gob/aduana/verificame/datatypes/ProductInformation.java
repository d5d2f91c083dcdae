package ec.gob.aduana.verificame.datatypes;

import android.os.Parcel;
import android.os.Parcelable;

import com.belnovik.ssavp.sclib.net.protocol.datatypes.DataType;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Built from the server's productVerification JSON or from a Parcel. Fields missing from the JSON
 * stay null, except producerName, which then keeps its empty-string default.
 */
public class ProductInformation implements DataType, Parcelable
{

	public static final String JSON_OBJECT_NAME = "productVerification";

	public static final Creator<ProductInformation> CREATOR = new Creator<ProductInformation>()
	{
		@Override
		public ProductInformation createFromParcel(Parcel parcel)
		{
			return new ProductInformation(parcel);
		}

		@Override
		public ProductInformation[] newArray(int size)
		{
			return new ProductInformation[size];
		}
	};

	private String verificationId;

	private String skuId;

	private String imageUrl;

	private String description;

	private String barcode;
	
	private String producerName="";

	private String activationStatus;

	private String activationDate;

	private String productId;

	private String referenceId;

	private Authenticity materialAuthenticity;

	private byte[] rawImage;

	private HashMap<String, String> debugData;

    /**
     * Fields are read positionally and must follow the order writeToParcel uses. A length of 0
     * leaves rawImage null. materialAuthenticity and debugData are not parceled, so they are null
     * here.
     */
    protected ProductInformation(Parcel parcel)
    {
        verificationId = parcel.readString();
        skuId = parcel.readString();
        imageUrl = parcel.readString();
        description = parcel.readString();
        productId = parcel.readString();
        referenceId = parcel.readString();
        barcode = parcel.readString();
        activationStatus = parcel.readString();
        activationDate = parcel.readString();
        producerName = parcel.readString();
        int len = parcel.readInt();
        if (len != 0) {
            rawImage = new byte[len];
            parcel.readByteArray(rawImage);
        }
    }

    @Override
    public int describeContents () {
        return 0;
    }

    @Override
    public void writeToParcel (Parcel dest, int flags) {
        // Keep this order in step with the Parcel constructor; both sides rely on position alone.
        dest.writeString(verificationId);
        dest.writeString(skuId);
        dest.writeString(imageUrl);
        dest.writeString(description);
        dest.writeString(productId);
        dest.writeString(referenceId);
        dest.writeString(barcode);
        dest.writeString(activationStatus);
        dest.writeString(activationDate);
        dest.writeString(producerName);
        // The reader uses this length to decide whether to allocate and read rawImage, so a null or
        // empty image is written as the length 0 alone and comes back as null.
        dest.writeInt(rawImage != null ? rawImage.length : 0);
        if (rawImage != null && rawImage.length != 0) {
            dest.writeByteArray(rawImage);
        }
    }


	/**
	 * Private constructor; instances are built through {@link #fromJsonObject(JSONObject)}.
	 */
	private ProductInformation()
	{
	}


	/**
	 * Returns the transaction ID for verification.
	 * 
	 * @return Transaction ID string.
	 */
	public String getVerificationId()
	{
		return verificationId;
	}


	/**
	 * Returns SKU ID string. Value null is allowed.
	 * 
	 * @return SKU ID string. Value null is allowed.
	 */
	public String getSkuId()
	{
		return skuId;
	}


	/**
	 * Returns image URL string. Value null is allowed.
	 * 
	 * @return image URL string. Value null is allowed.
	 */
	public String getImageUrl()
	{
		return imageUrl;
	}


	/**
	 * Returns product description string. Value null is allowed.
	 * 
	 * @return product description string. Value null is allowed.
	 */
	public String getDescription()
	{
		return description;
	}


	/**
	 * Returns product barcode string. Value null is allowed.
	 * 
	 * @return product barcode string. Value null is allowed.
	 */
	public String getBarcode()
	{
		return barcode;
	}


	/**
	 * Returns product ID string. Value null is allowed.
	 * 
	 * @return product ID string. Value null is allowed.
	 */
	public String getProductId()
	{
		return productId;
	}


	/**
	 * Returns product activation status string. Value null is allowed.
	 * 
	 * @return product activation status string. Value null is allowed.
	 */
	public String getActivationStatus()
	{
		return activationStatus;
	}


	/**
	 * Returns product activation date string. Value null is allowed.
	 * 
	 * @return product activation date string. Value null is allowed.
	 */
	public String getActivationDate()
	{
		return activationDate;
	}


	/**
	 * Returns product reference ID string. Value null is allowed.
	 * 
	 * @return product reference ID string. Value null is allowed.
	 */
	public String getReferenceId()
	{
		return referenceId;
	}


	/**
	 * Returns material authenticity data.
	 * 
	 * @return material authenticity data.
	 */
	public Authenticity getMaterialAuthenticity()
	{
		return materialAuthenticity;
	}


	/**
	 * Returns debug data.
	 * 
	 * @return debug data map.
	 */
	public HashMap<String, String> getDebugData()
	{
		return debugData;
	}


	/**
	 * Returns raw image.
	 * 
	 * @return raw image.
	 */
	public byte[] getRawImage()
	{
		return rawImage;
	}


	/**
	 * rawImage is never filled from JSON; only this setter and the Parcel constructor give it a
	 * value.
	 */
	public void setRawImage(byte[] rawData)
	{
		rawImage = rawData;
	}
	
	public String getProducerName(){
		return producerName;
	}


	@Override
	public String toString()
	{
		return ("[" + Key.VERIFICATION_ID + ": " + verificationId 
				+ ", " + Key.PRODUCT_SKU_ID + ": " + skuId 
				+ ", " + Key.PRODUCT_SKU_IMAGE_URL + ": " + imageUrl 
				+ ", " + Key.PRODUCT_SKU_DESCRIPTION + ": " + description 
				+ ", " + Key.PRODUCT_ID + ": " + productId 
				+ ", " + Key.PRODUCT_ACTIVATION_STATUS + ": " + activationStatus 
				+ ", " + Key.PRODUCT_ACTIVATION_DATE + ": " + activationDate 
				+ ", " + Key.PRODUCT_REFERENCE_ID + ": " + referenceId + "]");
	}


	/**
	 * Builds a new {@link ProductInformation} instance based on the raw data JSON Object that should have been received
	 * from the server.
	 * 
	 * @param jsonObject : Raw data JSON object.
	 * 
	 * @return New object instance or null if contained data is not well-formed.
	 */
	public static ProductInformation fromJsonObject(JSONObject jsonObject)
	{
		// Returns null for null input and for any parse failure. A missing productVerification
		// object, a missing required field or an unknown authenticity value discards the whole
		// object rather than returning it partly filled.
		JSONObject productInformationJsonObject;
		ProductInformation productInformation;

		productInformation = null;

		if (null != jsonObject)
		{
			productInformation = new ProductInformation();

			try
			{
				productInformationJsonObject = jsonObject.getJSONObject(ProductInformation.JSON_OBJECT_NAME);

				// The product block is optional. Without it every product field stays null, while
				// verificationId and the material result can still be set.
				if (productInformationJsonObject.has(ProductInformation.Key.PRODUCT.toString()))
				{
					loadProductInformation(productInformationJsonObject, productInformation);
				}

				if (productInformationJsonObject.has(ProductInformation.Key.VERIFICATION_ID.toString()))
				{
					productInformation.verificationId = productInformationJsonObject.getString(ProductInformation.Key.VERIFICATION_ID.toString());
				}

				// materialResult is optional, but once present it must carry an authenticity
				// value.
				if (productInformationJsonObject.has(Key.MATERIAL_RESULT.toString()))
				{
					JSONObject materialResultObject;

					materialResultObject = productInformationJsonObject.getJSONObject(Key.MATERIAL_RESULT.toString());

					loadProductAuthenticity(materialResultObject, productInformation);

					loadDebugInformation(materialResultObject, productInformation);
				}
			}
			catch (JSONException cause)
			{
				cause.printStackTrace();

				productInformation = null;
			}
		}

		return productInformation;
	}


	/**
	 * Loads the main product information.
	 * 
	 * @param productVerificationObject : JSON object
	 * @param productInformation : Object instance to load with product information from the JSON object.
	 * 
	 * @throws JSONException On parsing error.
	 */
	private static void loadProductInformation(JSONObject productVerificationObject, ProductInformation productInformation) throws JSONException
	{
		// activationStatus, activationDate, productId, skuId, hrcSerial, the sku object and its
		// description and imageUrl are all required; any one missing throws. barcode and subsystem
		// are optional.
		JSONObject productObject;
		JSONObject skuObject;

		productObject = productVerificationObject.getJSONObject(Key.PRODUCT.toString());

		productInformation.activationStatus = productObject.getString(Key.PRODUCT_ACTIVATION_STATUS.toString());
		productInformation.activationDate = productObject.getString(Key.PRODUCT_ACTIVATION_DATE.toString());
		productInformation.productId = productObject.getString(Key.PRODUCT_ID.toString());
		productInformation.skuId = productObject.getString(Key.PRODUCT_SKU_ID.toString());
		productInformation.referenceId = productObject.getString(Key.PRODUCT_REFERENCE_ID.toString());

		skuObject = productObject.getJSONObject(Key.PRODUCT_SKU.toString());

		productInformation.description = skuObject.getString(Key.PRODUCT_SKU_DESCRIPTION.toString());
		productInformation.imageUrl = skuObject.getString(Key.PRODUCT_SKU_IMAGE_URL.toString());

		if (skuObject.has(Key.PRODUCT_SKU_BARCODE.toString()))
		{
			productInformation.barcode = skuObject.getString(Key.PRODUCT_SKU_BARCODE.toString());
		}
		
		if(productObject.has(Key.PRODUCT_SUBSYSTEM_OBJECT.toString())){
			JSONObject subsystemObject;
			subsystemObject=productObject.getJSONObject(Key.PRODUCT_SUBSYSTEM_OBJECT.toString());
			// A site without a description still throws. Without site or subsystem, producerName
			// keeps its empty default.
			if(subsystemObject.has(Key.PRODUCT_SUBSYSTEM_SITE.toString())){
				JSONObject siteObject;
				siteObject=subsystemObject.getJSONObject(Key.PRODUCT_SUBSYSTEM_SITE.toString());
				productInformation.producerName=siteObject.getString(Key.PRODUCT_SUBSYSTEM_SITE_DESCRIPTION.toString());
			}
		}
			
	}


	/**
	 * Loads material result authenticity information.
	 * 
	 * @param materialResultObject : JSON object
	 * @param productInformation : Object instance to load with product information from the JSON object.
	 * 
	 * @throws JSONException On parsing error.
	 */
	private static void loadProductAuthenticity(JSONObject materialResultObject, ProductInformation productInformation) throws JSONException
	{
		try
		{
			// valueOf matches constant names exactly and case-sensitively: "GENUINE" parses,
			// "genuine" does not. The IllegalArgumentException is rethrown as JSONException so
			// fromJsonObject's single catch turns it into a null result.
			productInformation.materialAuthenticity = Authenticity.valueOf(materialResultObject.getString(Key.MATERIAL_AUTHENTICITY.toString()));
		}
		catch (IllegalArgumentException cause)
		{
			throw new JSONException("Invalid material result value");
		}
	}


	/**
	 * Loads debug information returned by the server.
	 * 
	 * @param materialResultObject : JSON object
	 * @param productInformation : Object instance to load with product information from the JSON object.
	 * 
	 * @throws JSONException On parsing error.
	 */
	private static void loadDebugInformation(JSONObject materialResultObject, ProductInformation productInformation) throws JSONException
	{
		// debugData stays null when additionalData is absent, so callers must handle null as well
		// as an empty map.
		if (materialResultObject.has(Key.MATERIAL_ADITIONAL_DATA.toString()))
		{
			JSONObject additionalDataObject;
			Iterator<String> iter;

			additionalDataObject = materialResultObject.getJSONObject(Key.MATERIAL_ADITIONAL_DATA.toString());

			productInformation.debugData = new HashMap<String, String>();

			iter = additionalDataObject.keys();

			while (iter.hasNext())
			{
				String key;
				String value;

				key = iter.next();

				value = additionalDataObject.getString(key);

				productInformation.debugData.put(key, value);
			}
		}
	}


	@Override
	public Type getType()
	{
		return Type.PRODUCT_INFORMATION;
	}


	/**
	 * Wire names used in the server JSON. Two constants share "description" but are read from
	 * different objects, sku and site.
	 */
	private enum Key
	{
		VERIFICATION_ID("verificationId"),

		PRODUCT("product"),
		PRODUCT_REFERENCE_ID("hrcSerial"),
		PRODUCT_SKU_ID("skuId"),
		PRODUCT_ID("productId"),
		PRODUCT_ACTIVATION_STATUS("activationStatus"),
		PRODUCT_ACTIVATION_DATE("activationDate"),

		PRODUCT_SKU("sku"),
		PRODUCT_SKU_IMAGE_URL("imageUrl"),
		PRODUCT_SKU_DESCRIPTION("description"),
		PRODUCT_SKU_BARCODE("barcode"),
		
		PRODUCT_SUBSYSTEM_OBJECT("subsystem"),
		PRODUCT_SUBSYSTEM_SITE("site"),
		PRODUCT_SUBSYSTEM_SITE_DESCRIPTION("description"),

		MATERIAL_RESULT("materialResult"),
		MATERIAL_AUTHENTICITY("authenticity"),
		MATERIAL_ADITIONAL_DATA("additionalData");

		private final String value;


		private Key(String value)
		{
			this.value = value;
		}


		@Override
		public String toString()
		{
			return value;
		}
	}

	/**
	 * The server's authenticity text is matched against these names, so renaming a constant breaks
	 * parsing of that value.
	 */
	public static enum Authenticity
	{
		GENUINE,
		SUSPICIOUS,
		FAKE,
		FOUND,
		NOT_FOUND,
		NOT_ACTIVATED,
		TOO_FREQUENT,
		HISTORY
	}
}
