/*
 * Holds one tradable item's attributes and moves them between three forms: JSON objects, Android
 * Parcels and plain fields behind getters and setters. JSON input is read field by field with
 * lenient opt lookups, and parseItems turns a JSON array into a list of items. Parceling writes
 * and reads the fields in one fixed sequence shared by writeToParcel and the Parcel constructor.
 * nullify turns empty text fields into null in place, and createCustomItem builds a placeholder
 * offer item with a fresh random id.
 */
package com.obderen.traderflip.model;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.obderen.traderflip.lib.Helper;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ItemModel implements Parcelable, Cloneable {
	private static final String TAG = "ItemModel";
	/**
	 * Keys the JSONObject constructor looks up for each field; the boolean is stored under an
	 * underscored key while its accessors are getIsCustom and setIsCustom.
	 */
	public static final String ID = "id";
	public static final String ORDER = "order";
	public static final String GAME = "game";
	public static final String CATEGORY = "category";
	public static final String PLATFORM = "platform";
	public static final String PRICE = "price";
	public static final String NAME = "name";
	public static final String PAINT = "paint";
	public static final String CERTIFICATION = "certification";
	public static final String RARITY = "rarity";
	public static final String TYPE = "type";
	public static final String COUNT = "count";
	public static final String IS_CUSTOM = "is_custom";
	public static final String IMAGE = "image";
	public static final String CREATED = "created";
	public static final String UPDATED = "updated";

	/**
	 * Android uses this to rebuild items from a Parcel and to allocate typed arrays; it delegates
	 * to the protected Parcel constructor, so it depends on that constructor's read order.
	 */
	public static final Parcelable.Creator<ItemModel> CREATOR = new Parcelable.Creator<ItemModel>() {
		public ItemModel createFromParcel(Parcel source) {
			return new ItemModel(source);
		}

		public ItemModel[] newArray(int size) {
			return new ItemModel[size];
		}
	};

	/**
	 * Text fields start as empty strings, so a fresh or JSON-built item returns non-null text
	 * until a setter, nullify, createCustomItem or a parcel carrying null puts null there.
	 */
	private String id = "";
	private int order = 0;
	private String game = "";
	private String platform = "";
	private String category = "";
	private String type = "";
	private String name = "";
	private String rarity = "";
	private String paint = "";
	private String certification = "";
	private String image = "";
	private boolean is_custom = false;
	private int count = 0;
	private String price = "";
	private String created = "";
	private String updated = "";

	public String getId() {
		return id;
	}

	public int getOrder() {
		return order;
	}

	public String getGame() {
		return game;
	}

	public String getPlatform() {
		return platform;
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	public String getRarity() {
		return rarity;
	}

	public String getPaint() {
		return paint;
	}

	public String getCertification() {
		return certification;
	}

	public String getImage() {
		return image;
	}

	public boolean getIsCustom() {
		return is_custom;
	}

	public int getCount() {
		return count;
	}

	public String getPrice() {
		return price;
	}

	public String getCreated() {
		return created;
	}

	public String getUpdated() {
		return updated;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setOrder(int order) {
		this.order = order;
	}

	public void setGame(String game) {
		this.game = game;
	}

	public void setPlatform(String platform) {
		this.platform = platform;
	}

	public void setCategory(String category) {
		this.category = category;
	}

	public void setType(String type) {
		this.type = type;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setRarity(String rarity) {
		this.rarity = rarity;
	}

	public void setPaint(String paint) {
		this.paint = paint;
	}

	public void setCertification(String certification) {
		this.certification = certification;
	}

	public void setImage(String image) {
		this.image = image;
	}

	public void setIsCustom(boolean is_custom) {
		this.is_custom = is_custom;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public void setPrice(String price) {
		this.price = price;
	}

	public void setCreated(String created) {
		this.created = created;
	}

	public void setUpdated(String updated) {
		this.updated = updated;
	}

	public ItemModel() {
		// Do nothing
	}

	/**
	 * Fields are read in exactly the order writeToParcel writes them, so the two lists must change
	 * together.
	 */
	protected ItemModel(Parcel in) {
		id = in.readString();
		game = in.readString();
		platform = in.readString();
		category = in.readString();
		type = in.readString();
		name = in.readString();
		rarity = in.readString();
		image = in.readString();
		created = in.readString();
		updated = in.readString();
		order = in.readInt();
		paint = in.readString();
		certification = in.readString();
		// The boolean travels as one byte, 1 for true and 0 for false; any nonzero byte reads back
		// as true.
		is_custom = in.readByte() != 0;
		count = in.readInt();
		price = in.readString();
	}

	/**
	 * Throws JSONException only when the text is not a JSON object; the delegated constructor uses
	 * opt lookups and cannot fail on missing keys.
	 */
	public ItemModel(String jsonString) throws JSONException {
		this(new JSONObject(jsonString));
	}

	/**
	 * Missing keys fall back to defaults: optString gives an empty string, optInt 0 and optBoolean
	 * false, so {"name":"Cap"} yields an item whose other text fields are empty and whose order
	 * and count are 0.
	 */
	public ItemModel(JSONObject jsonObject) {
		id = jsonObject.optString(ID);
		order = jsonObject.optInt(ORDER);
		game = jsonObject.optString(GAME);
		platform = jsonObject.optString(PLATFORM);
		category = jsonObject.optString(CATEGORY);
		type = jsonObject.optString(TYPE);
		name = jsonObject.optString(NAME);
		rarity = jsonObject.optString(RARITY);
		paint = jsonObject.optString(PAINT);
		certification = jsonObject.optString(CERTIFICATION);
		image = jsonObject.optString(IMAGE);
		is_custom = jsonObject.optBoolean(IS_CUSTOM);
		count = jsonObject.optInt(COUNT);
		price = jsonObject.optString(PRICE);
		created = jsonObject.optString(CREATED);
		updated = jsonObject.optString(UPDATED);
	}

	/**
	 * Returns 0 because no field holds a file descriptor.
	 */
	public int describeContents() {
		return 0;
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(game);
		dest.writeString(platform);
		dest.writeString(category);
		dest.writeString(type);
		dest.writeString(name);
		dest.writeString(rarity);
		dest.writeString(image);
		dest.writeString(created);
		dest.writeString(updated);
		dest.writeInt(order);
		dest.writeString(paint);
		dest.writeString(certification);
		dest.writeByte((byte) (is_custom ? 1 : 0));
		dest.writeInt(count);
		dest.writeString(price);
	}

	/**
	 * Bad array text is not reported to the caller: the stack trace is printed and an empty list
	 * is returned, so an empty result can mean either no items or invalid input.
	 */
	public static List<ItemModel> parseItems(String response) {
		List<ItemModel> items = new ArrayList<ItemModel>();
		try {
			items = parseItems(new JSONArray(response));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return items;
	}

	public static List<ItemModel> parseItems(JSONArray data) {
		List<ItemModel> items = new ArrayList<ItemModel>();
		try {
			final int dataLength = data.length();
			// If element i is not a JSON object, getJSONObject throws and the loop stops; items
			// already added are kept, so [{...}, 5, {...}] returns a list holding only the first
			// item.
			for (int i = 0; i < dataLength; i++) {
				final ItemModel item = new ItemModel(data.getJSONObject(i));
				items.add(item);
			}
		} catch (JSONException e) {
			Log.d(TAG, e.toString(), e);
		}
		return items;
	}

	// Replaces empty string fields with null
	public ItemModel nullify() {
		if (Helper.isEmpty(id))
			id = null;
		if (Helper.isEmpty(game))
			game = null;
		if (Helper.isEmpty(platform))
			platform = null;
		if (Helper.isEmpty(category))
			category = null;
		if (Helper.isEmpty(type))
			type = null;
		if (Helper.isEmpty(name))
			name = null;
		if (Helper.isEmpty(rarity))
			rarity = null;
		if (Helper.isEmpty(paint))
			paint = null;
		if (Helper.isEmpty(certification))
			certification = null;
		if (Helper.isEmpty(image))
			image = null;
		if (Helper.isEmpty(price))
			price = null;
		if (Helper.isEmpty(created))
			created = null;
		if (Helper.isEmpty(updated))
			updated = null;
		return this;
	}

	/**
	 * Category, type, rarity, price, created and updated keep their empty-string defaults and
	 * order stays 0; each call draws a new random UUID, so custom items for the same game get
	 * distinct ids.
	 */
	public static ItemModel createCustomItem(String game) {
		ItemModel customItem = new ItemModel();
		customItem.setId(UUID.randomUUID().toString());
		customItem.setGame(game);
		customItem.setPlatform("all");
		customItem.setName("Make Offer");
		customItem.setPaint("none");
		customItem.setCertification("none");
		// Image becomes null rather than the empty-string default.
		customItem.setImage(null);
		customItem.setIsCustom(true);
		customItem.setCount(1);
		return customItem;
	}
}
