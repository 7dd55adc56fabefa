/*
 * Each case builds a model from values or server JSON and checks what it produces:
 * SearchFilterObject's query and saved-search JSON, TransferFeeProvider's fee for an amount,
 * ItemModel through a Parcel, ListingItem through its own JSON, and JSON nulls read by Profile and
 * UserModel. Round trips feed a model's output back into its constructor and compare the fields.
 */
package com.obderen.traderflip.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * The models' search queries, saved searches, fees, parcels and the server's JSON nulls.
 */
@RunWith(RobolectricTestRunner.class)
public class ModelTest {

    @Test
    public void aSearchSendsItsCategoryGenresPriceMediaAndEveryPlatform() {
        SearchFilterObject filter = new SearchFilterObject();
        filter.setCategoryList("GAMES");
        filter.setGenre(Arrays.asList("action", "racing"));
        filter.setPriceRange(new int[] {100, 5000});
        filter.setDigital(SearchFilterObject.DIGITAL_MEDIA);
        // Platform ids join a game and a platform with an underscore, and the query splits them
        // into two lists: rl_steam gives rl and steam.
        filter.setPlatformList(Arrays.asList("rl_steam", "csgo_pc"));

        // The game and platform lists are joined with an encoded comma, while genre and price use
        // a plain one; limit comes first, from the argument.
        assertEquals("limit=20&category=GAMES&game=rl%2Ccsgo&platform=steam%2Cpc&genre=action,racing"
                + "&price=100,5000&digital=true", filter.constructSearchQuery(20));
    }

    @Test
    public void aSavedSearchKeepsItsRangesAndListsAsArrays() throws Exception {
        SearchFilterObject filter = new SearchFilterObject();
        filter.setDigitalDeliverableMethod(SearchFilterObject.DIGITAL_DELIVERABLE_METHOD_MANUAL_DELIVERY);
        filter.setPriceRange(new int[] {100, 5000});
        filter.setGenre(Arrays.asList("action"));

        JSONObject body = new JSONObject(filter.constructParams().toString());
        // Manual delivery brings a ships-within range of 1 to 9 days, sent as a JSON array.
        assertEquals("[1,9]", body.getJSONArray(SearchFilterObject.SHIPS_WITHIN_DAYS_RANGE).toString());

        // searchFilterJSON gives the stored form, which the JSON constructor reads back.
        SearchFilterObject again = new SearchFilterObject(new JSONObject(filter.searchFilterJSON().toString()));
        assertEquals(100, again.getPriceRange()[0]);
        assertEquals(Arrays.asList("action"), again.getGenre());
    }

    @Test
    public void aFlatFeeWithoutAPercentageIsCharged() throws Exception {
        TransferFeeProvider provider = new TransferFeeProvider("paypal",
                new JSONArray("[{\"gte\":0,\"fee\":{\"amt\":30}}]"));

        assertEquals(30, provider.getTransferFee(1000));
    }

    @Test
    public void itemsAndListingsKeepTheirValuesThroughParcelsAndJson() throws Exception {
        ItemModel item = new ItemModel(new JSONObject("{\"id\":\"rl-octane-tw\",\"order\":2,\"paint\":\"titanium white\","
                + "\"certification\":\"striker\",\"is_custom\":true,\"count\":3,\"price\":\"$6.00\"}"));
        Parcel parcel = Parcel.obtain();
        item.writeToParcel(parcel, 0);
        // Rewinds the parcel so CREATOR reads from the start.
        parcel.setDataPosition(0);
        ItemModel back = ItemModel.CREATOR.createFromParcel(parcel);
        assertEquals("2 titanium white striker true 3 $6.00", back.getOrder() + " " + back.getPaint() + " "
                + back.getCertification() + " " + back.getIsCustom() + " " + back.getCount() + " " + back.getPrice());

        ListingItem listing = new ListingItem();
        listing.addGenreList("racing");
        listing.setTags(Arrays.asList("rare"));
        listing.setShippingFee(350);
        // The fee is kept in hundredths, so 350 reads back as 3.5 dollars.
        assertEquals(3.5, listing.getShippingFeeDollar(), 0);
        ListingItem parsed = new ListingItem(new JSONObject(listing.objectToJSON().toString()));
        assertEquals(Arrays.asList("racing"), parsed.getGenreList());
        assertEquals(Arrays.asList("rare"), parsed.getTags());
    }

    @Test
    public void aJsonNullFromTheServerIsNoValue() throws Exception {
        // A JSON null counts as not verified, while a timestamp string counts as verified.
        assertFalse(new Profile(new JSONObject("{\"verified\":null}")).isVerified());
        assertTrue(new Profile(new JSONObject("{\"verified\":\"2024-01-31T12:34:56Z\"}")).isVerified());

        UserModel user = new UserModel(new JSONObject("{\"username\":\"trader\",\"display_name\":null,\"steam_id\":null}"));
        // With display_name null the preferred name falls back to the username, and a null
        // steam_id reads as empty.
        assertEquals("trader", user.getPreferredName());
        assertEquals("", user.getSteamId());
    }
}
