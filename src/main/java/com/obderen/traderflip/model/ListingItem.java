/*
 * Holds one marketplace listing: amounts are integer cents, plus shipping, digital-delivery and
 * escrow fields, photos, genres and tags. An item is built from a JSON object, from a Parcel, or
 * empty and then filled by setters. objectToJSON writes a subset of the fields back under the same
 * keys. writeToParcel and the Parcel constructor must handle the fields in exactly the same order.
 * validateContents and totalCost check the listing and derive the seller's net amount, and the
 * static parse methods turn a response's "data" array into filtered lists.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obderen.traderflip.lib.Helper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Most string fields start as empty strings, and the JSON constructor fills them with optString,
 * so the equals and isEmpty checks below expect non-null values; a null passed to a setter makes
 * those checks throw.
 */
public class ListingItem implements Parcelable{	
	/**
	 * These keys are used both when reading in the JSON constructor and when writing in
	 * objectToJSON, so renaming one changes both directions at once.
	 */
	public static final String LISTING_NAME = "name";
	public static final String LISTING_ID = "id";
	public static final String LISTING_OWNER = "owner";
	public static final String LISTING_DESCRIPTION = "description";
	public static final String LISTING_PRICE = "price";
	public static final String LISTING_COMMISSION = "commission";
	public static final String LISTING_CATEGORY = "category";	
	public static final String LISTING_PLATFORM = "platform";	
	public static final String LISTING_CONDITION = "condition";
	public static final String LISTING_UPC = "upc";
	public static final String LISTING_COMMENT = "comment";
	public static final String LISTING_STATUS = "status";
	public static final String LISTING_PHOTO = "photo";
	public static final String LISTING_COVER_PHOTO = "cover_photo";
	public static final String LISTING_SHIPPING_FEE = "shipping_fee";
	public static final String LISTING_SHIPPING_WITHIN_DAYS = "shipping_within_days";
	public static final String LISTING_SHIPPING_PAID_BY = "shipping_paid_by";
	public static final String LISTING_SHIPPING_PREDEFINED_PACKAGE = "shipping_predefined_package";
	public static final String LISTING_SHIPPING_FROM_STATE = "shipping_from_state";
	public static final String LISTING_EXPIRE_IN_DAYS = "expire_in_days";
	public static final String LISTING_EXPIRATION_TIME = "expiration";
	public static final String LISTING_DIGITAL = "digital";
	public static final String LISTING_DIGITAL_FEE = "digital_fee";
	public static final String LISTING_DIGITAL_REGION = "digital_region";
	public static final String LISTING_DIGITAL_DELIVERABLE = "digital_deliverable";
	public static final String LISTING_ESCROW_STATUS = "escrow_status";
	public static final String LISTING_CREATED_TIME = "created";
	public static final String LISTING_UPDATED_TIME = "updated";
	public static final String LISTING_VERSION = "version";
	public static final String LISTING_GENRE_LIST = "genre";
	public static final String LISTING_STEAM_PROPERTIES = "steam_properties";
	public static final String LISTING_MANAGE_URL = "manage_url";
	public static final String LISTING_VIEW_URL = "view_url";
	public static final String LISTING_TAGS = "tags";
	public static final String LISTING_DISPLAY_ORDER = "display_order";
	public static final String LISTING_TYPE_DIGITAL = "digital";
	public static final String LISTING_TYPE_PHYSICAL = "physical";

	public static final String SHIPPING_PACKAGE_LETTER = "Letter";
	public static final String SHIPPING_PACKAGE_PARCEL = "Parcel";
	public static final String SHIPPING_PACKAGE_NONE = "None";

	public static final String CONDITION_NEW = "new";
	public static final String CONDITION_LIKE_NEW = "like new";
	public static final String CONDITION_GOOD = "good";
	public static final String CONDITION_FAIR = "fair";
	public static final String CONDITION_POOR = "poor";

	public static final String STATUS_DRAFT = "draft";
	public static final String STATUS_ON_SALE = "onsale";
	public static final String STATUS_SOLD = "sold";
	public static final String STATUS_EXPIRED = "expired";
	public static final String STATUS_READY = "ready";

	public static final String DIGITAL_REGION_NONE = "none";
	public static final String DIGITAL_DELIVERABLE_CODE = "code";
	public static final String DIGITAL_DELIVERABLE_TRANSFER = "transfer";

// Seller Bot States
	public static final String ESCROW_STATUS_START = "start";
	/**
	 * validateContents requires RECEIVED for bot-deliverable Steam items, and isDeletable refuses
	 * items in RECEIVED or RETURN_PENDING.
	 */
	public static final String ESCROW_STATUS_RECEIVE_PENDING = "receive_pending";
	public static final String ESCROW_STATUS_RECEIVED = "received";
	public static final String ESCROW_STATUS_DELIVER_PENDING = "deliver_pending";
	public static final String ESCROW_STATUS_DELIVERED = "delivered";
	public static final String ESCROW_STATUS_RETURN_PENDING = "return_pending";
	public static final String ESCROW_STATUS_RETURNED = "returned";

	/**
	 * Bounds are in cents. validateContents rejects price <= MINIMUM_PRICE, so 100 fails and 101
	 * passes, while 250000 itself passes.
	 */
	public static final int MINIMUM_PRICE = 100;
	public static final int MAXIMUM_PRICE = 250000;

	public static final int BOT_TRADE_DEFAULT_EXPIRE = 365; //days

	private static final String TAG = "ListingItem";

	private String name = "";
	private String id = "";
	private String owner = "";
	private String description = "";
	private int price = 0;
	private int commission = 0;
	private String category = "";
	/**
	 * imageURL has no setter and no JSON key; it only travels through the Parcel.
	 */
	private String imageURL = "";
	private String platform = "";
	private String condition = "";
	private String upc = "";
	private int comment = 0;
	private String status = "";
	/**
	 * Keyed by photo id. The JSON constructor uses each key of the photo object, and
	 * addPhotoObject uses the photo's own getId().
	 */
	private HashMap<String, PhotoObject> photoObjectMap;
	private String coverPhoto = "";
	private String shippingState = "";
	/**
	 * The value -1 marks "not set". totalCost subtracts the fee only when it is above 0, and the
	 * checks treat 0 days specially but let -1 pass.
	 */
	private int shippingFee = -1;
	private int shippingWithinDays = -1;
	private String shippingPaidBy = "";
	private String shippingPackageType = "";
	private int expireInDays = 0;
	private boolean digital = false;
	private int digitalFee = 0;
	private String digitalRegion = "";
	private String digitalDeliverable = "";
	/**
	 * digitalCode is neither read from nor written to JSON; only the setter and the Parcel carry
	 * it.
	 */
	private String digitalCode = "";
	private String escrowStatus = "";
	private List<String> genreList;
	/**
	 * The JSON constructor overwrites this with optString, so a missing key yields an empty string
	 * rather than "0".
	 */
	private String version = "0";
	private Date created = null;
	private Date updated = null;
	private Date expiration = null;
	/**
	 * The no-arg and Parcel constructors create an empty object here, but the JSON constructor
	 * does not call this() and leaves it null when the key is absent.
	 */
	private SteamPropertiesObject steamProperties;
	private List<String> tags;
	/**
	 * percentOff is not part of JSON or the Parcel, so it resets to 0 after either round trip.
	 */
	private int percentOff = 0;

	public ListingItem () {
		photoObjectMap = new HashMap<String, PhotoObject>();
		genreList = new ArrayList<String>();
		steamProperties = new SteamPropertiesObject();
		tags = new ArrayList<String>();
	}

	/**
	 * Missing keys fall back to the opt defaults: empty strings, 0 for most ints, and -1 for the
	 * shipping fee and days. The collections are created here because this() is not called.
	 */
	public ListingItem(JSONObject listingObject) {
		this.name = listingObject.optString(LISTING_NAME);
		this.id = listingObject.optString(LISTING_ID);
		this.owner = listingObject.optString(LISTING_OWNER);
		this.description = listingObject.optString(LISTING_DESCRIPTION);
		this.price = listingObject.optInt(LISTING_PRICE);
		this.commission = listingObject.optInt(LISTING_COMMISSION);
		this.category = listingObject.optString(LISTING_CATEGORY);
		this.platform = listingObject.optString(LISTING_PLATFORM);
		this.condition = listingObject.optString(LISTING_CONDITION );
		this.upc = listingObject.optString(LISTING_UPC);
		this.comment = listingObject.optInt(LISTING_COMMENT, 0);
		this.status = listingObject.optString(LISTING_STATUS);
		this.coverPhoto = listingObject.optString(LISTING_COVER_PHOTO);
		this.shippingState = listingObject.optString(LISTING_SHIPPING_FROM_STATE);
		this.shippingFee = listingObject.optInt(LISTING_SHIPPING_FEE, -1);
		this.shippingWithinDays = listingObject.optInt(LISTING_SHIPPING_WITHIN_DAYS, -1);
		this.shippingPaidBy = listingObject.optString(LISTING_SHIPPING_PAID_BY);
		this.shippingPackageType = listingObject.optString(LISTING_SHIPPING_PREDEFINED_PACKAGE);
		this.expireInDays = listingObject.optInt(LISTING_EXPIRE_IN_DAYS);
		this.digital = listingObject.optBoolean(LISTING_DIGITAL, false);
		this.digitalFee = listingObject.optInt(LISTING_DIGITAL_FEE, 0);
		this.digitalRegion = listingObject.optString(LISTING_DIGITAL_REGION);
		this.digitalDeliverable = listingObject.optString(LISTING_DIGITAL_DELIVERABLE);
		this.escrowStatus = listingObject.optString(LISTING_ESCROW_STATUS);
		this.photoObjectMap = new HashMap<String, PhotoObject>();
		this.genreList = new ArrayList<String>();
		this.tags = new ArrayList<String>();

		// Convert date string into Date Objects
		this.created = Helper.parseDateTime(listingObject.optString(LISTING_CREATED_TIME));
		this.updated = Helper.parseDateTime(listingObject.optString(LISTING_UPDATED_TIME));
		this.expiration = Helper.parseDateTime(listingObject.optString(LISTING_EXPIRATION_TIME));

		// optJSONObject returns null for an absent key or a non-object value, and in that case
		// steamProperties stays null.
		JSONObject steamPropsJSON = listingObject.optJSONObject(LISTING_STEAM_PROPERTIES);
		if (steamPropsJSON != null) {
			this.steamProperties = new SteamPropertiesObject(steamPropsJSON);
		}

		// The try covers only photos, genres and tags. A JSONException partway through keeps
		// whatever entries were already added, and version is still read after the catch.
		try {
			JSONObject photoObject = listingObject.optJSONObject(LISTING_PHOTO);

			if (photoObject != null) {
				// Convert photo entries into the map of Photo Objects
				Iterator<?> keys = photoObject.keys();
				while(keys.hasNext()) {
					String photoID = (String)keys.next();
					// Entries whose value is not a JSON object, JSONObject.NULL included, are
					// skipped, so they add nothing to the map.
					if (photoObject.get(photoID) instanceof JSONObject) {
						this.photoObjectMap.put(photoID, new PhotoObject(photoObject.getJSONObject(photoID), photoID ));
					}
				}
			}

			// Handle genre array
			JSONArray genreListJSON = listingObject.optJSONArray(LISTING_GENRE_LIST);
			if (genreListJSON != null) {
				for (int i=0; i<genreListJSON.length(); i++) {
					genreList.add(genreListJSON.optString(i));
				}
			}
			// Handle tags array
			JSONArray tagsListJSON = listingObject.optJSONArray(LISTING_TAGS);
			if (tagsListJSON != null) {
				for (int i=0; i<tagsListJSON.length(); i++) {
					tags.add(tagsListJSON.optString(i));
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}

		this.version = listingObject.optString(LISTING_VERSION);
	}

	/**
	 * Calls this() first so that tags, genreList and the photo map exist before readStringList and
	 * put fill them. Every read must mirror writeToParcel's order and types, or later fields read
	 * the wrong bytes.
	 */
	ListingItem(Parcel in) {
		this();
		this.name = in.readString();
		this.id = in.readString();
		this.owner = in.readString();
		this.description = in.readString();
		this.price = in.readInt();
		this.commission = in.readInt();
		this.category = in.readString();
		this.imageURL = in.readString();
		this.platform = in.readString();
		this.condition = in.readString();
		this.upc = in.readString();
		this.comment = in.readInt();
		this.status = in.readString();
		this.coverPhoto = in.readString();
		this.shippingState = in.readString();
		this.shippingFee = in.readInt();
		this.shippingWithinDays = in.readInt();
		this.shippingPaidBy = in.readString();
		this.shippingPackageType = in.readString();
		this.expireInDays = in.readInt();
		// The boolean travels as a byte: 1 for true and 0 for false, matching writeToParcel.
		this.digital = in.readByte() != 0;
		this.digitalFee = in.readInt();
		this.digitalRegion = in.readString();
		this.digitalDeliverable = in.readString();
		this.digitalCode = in.readString();
		this.escrowStatus = in.readString();
		this.steamProperties = in.readParcelable(SteamPropertiesObject.class.getClassLoader());
		in.readStringList(this.tags);

		// The map arrives as a count followed by that many id and photo pairs.
		int photoMapSize = in.readInt();
		for (int i = 0; i < photoMapSize; ++i) {
			String photoId = in.readString();
			PhotoObject photoObject = in.readParcelable(PhotoObject.class.getClassLoader());
			this.photoObjectMap.put(photoId, photoObject);
		}

		in.readStringList(this.genreList);
		this.version = in.readString();
		// Dates travel as strings produced by Helper.formatDateToString and are turned back into
		// Date objects here.
		this.created = Helper.parseDateTime(in.readString());
		this.updated = Helper.parseDateTime(in.readString());
		this.expiration = Helper.parseDateTime(in.readString());
	}

	/**
	 * All rules run without an early return, and the result is false if any of them fails. For
	 * example, a physical item with price 1000, seller-paid shipping of 500 and commission 100
	 * nets 400, which is fine, but expireInDays 0 still makes it invalid.
	 */
	public boolean validateContents() {
		boolean valid = true;

		if (name.isEmpty() || id.isEmpty() || description.isEmpty() || category.isEmpty()) {
			valid = false;
		}

		// A negative net means the fees exceed the price. With price 200, seller-paid shipping 300
		// and commission 0, the net is -100.
		if (totalCost() < 0) {
			valid = false;
		}

		// Only exactly 0 fails here, which is also the JSON default for a missing key; any other
		// value passes.
		if (expireInDays == 0) {
			valid = false;
		}

		if (price <= ListingItem.MINIMUM_PRICE || price > ListingItem.MAXIMUM_PRICE) {
			valid = false;
		}

		if (digital) {
			// The region may be empty only for Steam in-game items, and every digital item needs a
			// deliverable.
			if (!(isSteamDigital()) && (digitalRegion.isEmpty())) {
				valid = false;
			}
			if (digitalDeliverable.isEmpty()) {
				valid = false;
			}
		}

		// isSteamBotDeliverable does not look at the digital flag, so this rule applies whenever
		// its category, platform, deliverable and days conditions hold.
		if (isSteamBotDeliverable()) {
			//Seller Bot deliverable steam game
			if (!(escrowStatus.equals(ESCROW_STATUS_RECEIVED))) {
				valid = false;
			}
		}

		if (!digital) {
			// shippingWithinDays fails only at 0, so the unset value -1 passes this check.
			if (condition.isEmpty() || shippingWithinDays == 0 || shippingPaidBy.isEmpty()) {
				valid = false;
			}
		}

		return valid;
	}

	/**
	 * Requires shippingWithinDays to be exactly 0, so the -1 default never counts as
	 * bot-deliverable.
	 */
	public boolean isSteamBotDeliverable() {
		return isSteamDigital() && digitalDeliverable.equals(DIGITAL_DELIVERABLE_CODE) && shippingWithinDays == 0;
	}

	/**
	 * An empty or any other escrow status makes the listing deletable; only RECEIVED and
	 * RETURN_PENDING block it.
	 */
	public boolean isDeletable() {
		if (!(escrowStatus.equals(ESCROW_STATUS_RECEIVED)) && !(escrowStatus.equals(ESCROW_STATUS_RETURN_PENDING))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Returns the seller's net in cents. Worked example: price 2000, "seller" pays shipping 300,
	 * commission 150 gives 1550; if the item is also digital with fee 50, the result is 1500.
	 * Buyer-paid shipping and fees of 0 or less are not subtracted.
	 */
	public int totalCost() {
		int total = this.price;

		if (shippingPaidBy.equals("seller") && shippingFee > 0) {
			total -= shippingFee;
		}
		if (commission > 0) {
			total -=  commission;
		}

		// Subtract digital fee for digital items
		if (digital && digitalFee > 0) {
			total -= digitalFee;
		}

		return total;
	}

	@Override
	public int describeContents() { return 0; }

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(name);
		out.writeString(id);
		out.writeString(owner);
		out.writeString(description);
		out.writeInt(price);
		out.writeInt(commission);
		out.writeString(category);
		out.writeString(imageURL);
		out.writeString(platform);
		out.writeString(condition);
		out.writeString(upc);
		out.writeInt(comment);
		out.writeString(status);
		out.writeString(coverPhoto);
		out.writeString(shippingState);
		out.writeInt(shippingFee);
		out.writeInt(shippingWithinDays);
		out.writeString(shippingPaidBy);
		out.writeString(shippingPackageType);
		out.writeInt(expireInDays);
		out.writeByte((byte) (digital ? 1 : 0));
		out.writeInt(digitalFee);
		out.writeString(digitalRegion);
		out.writeString(digitalDeliverable);
		out.writeString(digitalCode);
		out.writeString(escrowStatus);
		out.writeParcelable(steamProperties, flags);
		out.writeStringList(tags);
		// The size is written first so the reader knows how many id and photo pairs follow. Each
		// key stays paired with its value even though the map's iteration order is not fixed.
		out.writeInt(photoObjectMap.size());
		for (Map.Entry<String,PhotoObject> entry : photoObjectMap.entrySet()) {
			out.writeString(entry.getKey());
			out.writeParcelable(entry.getValue(), flags);
		}
		out.writeStringList(genreList);
		out.writeString(version);
		// Dates are written as strings; the reader parses them back with Helper.parseDateTime.
		out.writeString(Helper.formatDateToString(created));
		out.writeString(Helper.formatDateToString(updated));
		out.writeString(Helper.formatDateToString(expiration));
	}

	/**
	 * The Parcelable contract needs this static CREATOR to rebuild items and arrays from a Parcel.
	 */
	public static final Parcelable.Creator<ListingItem> CREATOR
	= new Parcelable.Creator<ListingItem>() {
		@Override
		public ListingItem createFromParcel(Parcel in) {
			return new ListingItem(in);
		}

		@Override
		public ListingItem[] newArray(int size) {
			return new ListingItem[size];
		}
	};

	/**
	 * Divides cents as a double, so 1250.0 gives 12.5.
	 */
	public static double getDollarPrice(double balance) {
		return balance / 100;
	}

	/**
	 * The cast before dividing keeps the cents: 1250 gives 12.5 and 1999 gives 19.99.
	 */
	public static double getFullDollarPrice(int price) {
		return (double) price / 100;
	}

	/**
	 * Integer division drops the cents: 1250 gives 12 and -150 gives -1. Calling getDollarPrice
	 * with an int selects this overload, not the double one.
	 */
	public static int getDollarPrice(int price) {
		return price / 100;
	}

	public boolean isSteamDigital() {
		// Both comparisons are exact and case-sensitive.
		return category.equals("DIGITAL_INGAME") && platform.equals("steam");
	}

	/**
	 * Keeps every listing except sold ones. A missing "data" array yields an empty list, and a bad
	 * element stops parsing but returns the listings gathered before it.
	 */
	public static List<ListingItem> parseMyListings(JSONObject json) {
		List<ListingItem> listings = new ArrayList<ListingItem>();
		try {
			JSONArray listingArray = json.getJSONArray("data");
			int size = listingArray.length();

			for (int listingIndex = 0; listingIndex < size; ++listingIndex) {
				ListingItem listing = new ListingItem(listingArray.getJSONObject(listingIndex));
				String listStatus = listing.getStatus();
				if (!listStatus.equals(ListingItem.STATUS_SOLD)) {
					listings.add(listing);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}
		return listings;
	}

	/**
	 * Omits shipping package type, escrow status, digital code, steam properties, imageURL and
	 * percentOff. Dates use Helper.formatDate and are left out when null, and the photo key is
	 * always present, as an empty object when there are no photos.
	 */
	public JSONObject objectToJSON() {
		JSONObject json = new JSONObject();
		try {
			json.put(LISTING_NAME, name);
			json.put(LISTING_ID, id);
			json.put(LISTING_OWNER, owner);
			json.put(LISTING_DESCRIPTION, description);
			json.put(LISTING_PRICE, price);
			json.put(LISTING_COMMISSION, commission);
			json.put(LISTING_CATEGORY, category);
			json.put(LISTING_PLATFORM, platform);
			json.put(LISTING_CONDITION, condition);
			json.put(LISTING_UPC, upc);
			json.put(LISTING_COMMENT, comment);
			json.put(LISTING_STATUS, status);
			json.put(LISTING_COVER_PHOTO, coverPhoto);
			json.put(LISTING_SHIPPING_FROM_STATE, shippingState);
			json.put(LISTING_SHIPPING_FEE, shippingFee);
			json.put(LISTING_SHIPPING_WITHIN_DAYS, shippingWithinDays);
			json.put(LISTING_SHIPPING_PAID_BY, shippingPaidBy);
			json.put(LISTING_EXPIRE_IN_DAYS, expireInDays);
			json.put(LISTING_DIGITAL, digital);
			json.put(LISTING_DIGITAL_FEE, digitalFee);
			json.put(LISTING_DIGITAL_REGION, digitalRegion);
			json.put(LISTING_DIGITAL_DELIVERABLE, digitalDeliverable);
			json.put(LISTING_GENRE_LIST, new JSONArray(this.genreList));
			json.put(LISTING_TAGS, new JSONArray(this.tags));
			if (created != null) {
				json.put(LISTING_CREATED_TIME,  Helper.formatDate(created));
			}
			if (updated != null) {
				json.put(LISTING_UPDATED_TIME, Helper.formatDate(updated));
			}
			if (expiration != null) {
				json.put(LISTING_EXPIRATION_TIME, Helper.formatDate(expiration));
			}
			json.put(LISTING_VERSION, version);


			JSONObject photoListJSON = new JSONObject();

			// The setter can replace the map, so it is checked for null before iterating.
			if (photoObjectMap != null) {
				for (Map.Entry<String, PhotoObject> entry : photoObjectMap.entrySet()) {
					String key = entry.getKey();
					PhotoObject photoObject = entry.getValue();
					photoListJSON.put(key, PhotoObject.toJSON(photoObject));
				}
			}

			json.put(LISTING_PHOTO, photoListJSON);

		} catch (JSONException e) {
			e.printStackTrace();
		}

		return json;
	}

	/**
	 * Stops at the first photo whose status is "pending" and returns true; an empty map gives
	 * false.
	 */
	public boolean pendingUploadPhotos() {
		boolean result = false;
		for (Map.Entry<String, PhotoObject> entry : photoObjectMap.entrySet()) {
			PhotoObject photoObject = entry.getValue();
			if (photoObject.getStatus().equals("pending")) {
				result = true;
				break;
			}
		}

		return result;
	}

	/**
	 * Keeps only onsale and sold listings, a different filter from parseMyListings. Errors are
	 * handled the same way: whatever was parsed before the failure is returned.
	 */
	public static List<ListingItem> parseDisplayListings(JSONObject json) {
		List<ListingItem> listings = new ArrayList<ListingItem>();
		try {
			JSONArray listingArray = json.getJSONArray("data");
			int size = listingArray.length();

			for (int listingIndex = 0; listingIndex < size; ++listingIndex) {
				ListingItem listing = new ListingItem(listingArray.getJSONObject(listingIndex));
				if (listing.getStatus().equals(ListingItem.STATUS_ON_SALE) ||
						listing.getStatus().equals(ListingItem.STATUS_SOLD)  ) {
					listings.add(listing);
				}
			}
		} catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}
		return listings;
	}

	public String getName() {
		return name;
	}

	public String getId() {
		return id;
	}

	public String getDescription() {
		return description;
	}

	public int getPrice() {
		return price;
	}

	public int getCommission() {
		return commission;
	}

	/**
	 * Keeps the cents, so a price of 1999 gives 19.99.
	 */
	public double getPriceDollar() {
		return getFullDollarPrice(price);
	}

	public String getPlatform() {
		return platform;
	}

	public String getCondition() {
		return condition;
	}

	public String getCategory() {
		return category;
	}

	public String getUpc() {
		return upc;
	}

	public int getComment() {
		return comment;
	}

	public String getStatus() {
		return status;
	}

	// Photos with a display order, sorted by that order
	public List<PhotoObject> getPhotoList() {
		List<PhotoObject> photoObjectList = new ArrayList<PhotoObject>();

		for (PhotoObject photoObject : this.photoObjectMap.values()) {
			// Photos with a display order of -1 or lower are left out of the list but remain in
			// the map.
			if (photoObject.getDisplayOrder() > -1 ) {
				photoObjectList.add(photoObject);
			}
		}

		Collections.sort(photoObjectList, new Comparator<PhotoObject>() {
			@Override
			public int compare(PhotoObject obj1, PhotoObject obj2) {
				// Subtracting the orders sorts them ascending. Collections.sort is stable, so
				// photos with equal orders keep the HashMap's iteration order, which is not
				// defined.
				return obj1.getDisplayOrder() - obj2.getDisplayOrder();
			}
		});

		return photoObjectList;
	}

	public String getOwner() {
		return owner;
	}

	public String getCoverPhoto() {
		return coverPhoto;
	}

	public String getShippingState() {
		return shippingState;
	}

	public int getShippingFee() {
		return shippingFee;
	}

	/**
	 * Keeps the cents: 350 gives 3.5, and the unset value -1 gives -0.01.
	 */
	public double getShippingFeeDollar() {
		return getFullDollarPrice(shippingFee);
	}

	public int getShippingWithinDays() {
		return shippingWithinDays;
	}

	public int getExpireInDays() {
		return expireInDays;
	}

	public String getShippingPaidBy() {
		return shippingPaidBy;
	}

	public String getShippingPackageType() {
		return shippingPackageType;
	}

	/**
	 * Returns the live list, so a caller's changes alter this item and what gets serialized.
	 */
	public List<String> getGenreList() {
		return genreList;
	}

	public String getVersion() {
		return version;
	}

	public Date getCreatedDateTime() {
		return this.created;
	}

	public Date getUpdatedDateTime() {
		return this.updated;
	}

	public Date getExpireDateTime() {
		return this.expiration;
	}

	public boolean isDigital() {
		return digital;
	}

	public int getDigitalFee() {
		return digitalFee;
	}

	public String getDigitalRegion() {
		return digitalRegion;
	}

	public String getDigitalDeliverable() {
		return digitalDeliverable;
	}

	public String getDigitalCode() {
		return digitalCode;
	}

	public String getEscrowStatus() {
		return escrowStatus;
	}

	public SteamPropertiesObject getSteamProperties() {
		return steamProperties;
	}

	/**
	 * Returns the live map; changes made through it affect getPhotoList, the Parcel and the JSON
	 * output.
	 */
	public HashMap<String, PhotoObject> getMapPhotoObject() {
		return photoObjectMap;
	}

	public int getPercentOff() {
		return percentOff;
	}

	public List<String> getTags() {
		return this.tags;
	}

	public void setName(String newName) {
		this.name = newName;
	}

	public void setId(String newId) {
		this.id = newId;
	}

	public void setDescription(String newDescription) {
		this.description = newDescription;
	}

	public void setPrice(int newPrice) {
		this.price = newPrice;
	}

	public void setCommission(int newCommission) {
		this.commission = newCommission;
	}

	public void setPlatform(String newPlatform) {
		this.platform = newPlatform;
	}

	public void setCondition(String newCondition) {
		this.condition = newCondition;
	}

	public void setCategory(String newCategory) {
		this.category = newCategory;
	}

	public void setUpc(String newUpc) {
		this.upc = newUpc;
	}

	public void setComment(int newComment) {
		this.comment = newComment;
	}

	public void setStatus(String newStatus) {
		this.status = newStatus;
	}

	/**
	 * Stores the given map itself. addPhotoObject, getPhotoList, pendingUploadPhotos and
	 * writeToParcel use it without a null check.
	 */
	public void setPhotoObjectMap(HashMap<String, PhotoObject> photoMap) {
		this.photoObjectMap = photoMap;
	}

	public void setOwner(String newOwner) {
		this.owner = newOwner;
	}

	public void setCoverPhoto(String newCoverPhoto) {
		this.coverPhoto = newCoverPhoto;
	}

	public void setShippingState(String newShippingState) {
		this.shippingState = newShippingState;
	}

	public void setShippingFee(int newShippingFee) {
		this.shippingFee = newShippingFee;
	}

	public void setShippingWithinDays(int newShippingWithinDays) {
		this.shippingWithinDays = newShippingWithinDays;
	}

	public void setExpireInDays(int newExpireInDays) {
		this.expireInDays = newExpireInDays;
	}

	/**
	 * Sets the expiration date only; expireInDays is left unchanged and the two are not kept in
	 * step.
	 */
	public void setExpireDateTime(Date expireDate) {
		this.expiration = expireDate;
	}

	public void setShippingPaidBy(String newShippingPaidBy) {
		this.shippingPaidBy = newShippingPaidBy;
	}

	public void setShippingPackageType(String newShippingPackageType) {
		this.shippingPackageType = newShippingPackageType;
	}

	/**
	 * Stores the given list itself, so later calls to addGenreList append to the caller's list.
	 */
	public void setGenreList(List<String> newGenreList) {
		this.genreList = newGenreList;
	}

	public void setVersion(String newVersion) {
		this.version = newVersion;
	}

	public void setDigital(boolean newDigital) {
		this.digital = newDigital;
	}

	public void setDigitalFee(int newDigitalFee) {
		this.digitalFee = newDigitalFee;
	}

	public void setDigitalRegion(String newDigitalRegion) {
		this.digitalRegion = newDigitalRegion;
	}
	public void setDigitalDeliverable(String newDigitalDeliverable) {
		this.digitalDeliverable = newDigitalDeliverable;
	}


	public void setDigitalCode(String newDigitalCode) {
		this.digitalCode = newDigitalCode;
	}

	public void setEscrowStatus(String newEscrowStatus) {
		this.escrowStatus = newEscrowStatus;
	}

	public void setSteamProperties(SteamPropertiesObject newSteamProperties) {
		this.steamProperties = newSteamProperties;
	}

	/**
	 * Keyed by the photo's id, so adding a photo with an id already present replaces the earlier
	 * entry.
	 */
	public void addPhotoObject(PhotoObject photoItem) {
		this.photoObjectMap.put(photoItem.getId(), photoItem);
	}

	/**
	 * Appends without checking, so duplicate genres are kept and serialized twice.
	 */
	public void addGenreList(String genre) {
		this.genreList.add(genre);
	}

	public void setPercentOff(int percent) {
		this.percentOff = percent;
	}

	public void setCreatedDateTime(Date createdDate) {
		this.created = createdDate;
	}

	public void setUpdatedDateTime(Date updatedDate) {
		this.updated = updatedDate;
	}

	public void setTags(List<String> newTags) {
		this.tags = newTags;
	}

	/**
	 * Removing an id that is not in the map leaves it unchanged.
	 */
	public void removePhotoObject(String photoId) {
		this.photoObjectMap.remove(photoId);
	}
}
