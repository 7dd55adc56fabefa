/*
 * Renders trades as list rows, each with owner-coloured bars, a status ribbon, a platform icon,
 * "have" and "want" item grids, a comment count, an age and a description. Static helpers build
 * the item tiles: an image loaded through Picasso with a backup for RL items, labels, a paint
 * colour, a count and a price. Each tile also gets a tap dialog offering to view the trade, zoom
 * the image or open the item in a browser. displayTrades first requests item prices, then builds
 * the adapter and binds it to an AbsListView found by id; displayTrade wraps a single trade. The
 * static mContext and mItemThumbnailWidth are set only by the constructor, so a TradeAdapter must
 * exist before populateTradeList or createItemView is called.
 */
package com.obderen.traderflip.adapter;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.obderen.traderflip.R;
import com.obderen.traderflip.activity.TradeActivity;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.PaintButtonView;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.TFGlobal;
import com.obderen.traderflip.lib.TFUser;
import com.obderen.traderflip.model.GameModel;
import com.obderen.traderflip.model.ItemModel;
import com.obderen.traderflip.model.TradeModel;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;

public class TradeAdapter extends ArrayAdapter<TradeModel> {

    // For logging
    private static final String TAG = "TradeAdapter";

    // Shared Context
    private static Context mContext;

    /**
     * Shared by all instances, so the most recently constructed adapter sets the tile size used
     * everywhere.
     */
    private static int mItemThumbnailWidth;

    // Main list
    private List<TradeModel> mTradeModels;

    /**
     * Read once at construction, so rows compare trade owners against the user who was signed in
     * when this adapter was built.
     */
    private String mUserId;
    /**
     * True in details mode: the full description is shown with links, and rows get no click
     * handler.
     */
    private boolean mIsDetails;

    private int mBarOwnerColor;
    private int mBarOtherColor;

    // Currency formatter
    private NumberFormat mNumberFormatter;

    private LinearLayout mCategoryLayout;
    private int mViewLayout;

    public TradeAdapter(Context context, List<TradeModel> tradeModels, int viewLayout, boolean isDetails) {
        super(context, android.R.layout.simple_list_item_1, tradeModels);

        mIsDetails = isDetails;

        // Save the application's context, also used by the static item view helpers, so no
        // activity is held after it is gone
        mContext = context.getApplicationContext();
        mViewLayout = viewLayout;

        mNumberFormatter = NumberFormat.getCurrencyInstance(
                TFGlobal.getInstance(context).getConfig().getCurrencyLocale()
        );

        // List
        mTradeModels = tradeModels;

        // Preload these color
        mBarOwnerColor = mContext.getResources().getColor(R.color.app_accent_gray);
        mBarOtherColor = mContext.getResources().getColor(R.color.app_primary_darker);
        // A null id makes every row use the "other" bar colour.
        mUserId = TFUser.getInstance().getUserId();

        // Item thumbnail size
        mItemThumbnailWidth = Helper.getItemThumbnailWidth(mContext);
    }

    @Override
    public View getView(int position, View rowView, ViewGroup parent) {
        TradeModel tradeModel = getItem(position);
        LayoutInflater inflater = (LayoutInflater) getContext()
                .getSystemService(Activity.LAYOUT_INFLATER_SERVICE);

        ViewHolder holder;

        // Recycled rows reuse the ViewHolder stored in the tag, so the findViewById lookups run
        // only once per row view.
        if (rowView == null) {
            rowView = inflater.inflate(R.layout.view_trade, parent, false);

            holder = new ViewHolder();
            holder.status = (ImageView) rowView.findViewById(R.id.trade_status);
            holder.haveBar = (TextView) rowView.findViewById(R.id.trade_have_bar);
            holder.wantBar = (TextView) rowView.findViewById(R.id.trade_want_bar);
            holder.haveList = (FlexboxLayout) rowView.findViewById(R.id.have_list);
            holder.wantList = (FlexboxLayout) rowView.findViewById(R.id.want_list);
            holder.description = (TextView) rowView.findViewById(R.id.trade_description);
            holder.descriptionDivider = rowView.findViewById(R.id.trade_description_divider);
            holder.time = (TextView) rowView.findViewById(R.id.trade_time);
            holder.price = (TextView) rowView.findViewById(R.id.listing_price);
            holder.platform = (ImageView) rowView.findViewById(R.id.trade_platform);
            holder.commentCount = (TextView) rowView.findViewById(R.id.trade_comment_count);

            rowView.setTag(holder);
        } else {
            holder = (ViewHolder) rowView.getTag();
        }

        if (mUserId != null && mUserId.equals(tradeModel.getOwner())) {
            holder.haveBar.setBackgroundColor(mBarOwnerColor);
            holder.wantBar.setBackgroundColor(mBarOwnerColor);
        } else {
            holder.haveBar.setBackgroundColor(mBarOtherColor);
            holder.wantBar.setBackgroundColor(mBarOtherColor);
        }

        // Hidden first so a recycled row drops its old ribbon. Only draft trades, closed trades
        // and expired active trades show one.
        holder.status.setVisibility(View.GONE);
        switch (tradeModel.getStatus()) {
            case "draft":
                holder.status.setImageResource(R.drawable.icon_ribbon_draft);
                holder.status.setVisibility(View.VISIBLE);
                break;
            case "closed":
                holder.status.setImageResource(R.drawable.icon_ribbon_completed);
                holder.status.setVisibility(View.VISIBLE);
                break;
            case "active":
                if (Helper.isTradeExpired(tradeModel)) {
                    holder.status.setImageResource(R.drawable.icon_ribbon_expired);
                    holder.status.setVisibility(View.VISIBLE);
                }
                break;
        }

        GameModel game = Helper.getGame(tradeModel);
        if (game != null) {
            holder.platform.setImageResource(game.getImage());
        } else {
            // Cleared so a recycled row does not keep the previous trade's platform icon.
            holder.platform.setImageDrawable(null);
        }

        // Display items
        populateTradeList(holder.haveList, tradeModel, true);
        populateTradeList(holder.wantList, tradeModel, false);

        holder.commentCount.setText(String.valueOf(tradeModel.getCommentCount()));
        holder.time.setText(Helper.timePassed(tradeModel.getUpdated()));

        String desc = tradeModel.getDescription();
        if (Helper.notEmpty(desc)) {
            // List rows show at most 300 characters through Helper.cut.
            if (!mIsDetails) {
                desc = Helper.cut(desc, 300);
            }

            holder.description.setText(desc);
            holder.description.setVisibility(View.VISIBLE);
            holder.descriptionDivider.setVisibility(View.VISIBLE);

            if (mIsDetails) {
                // Links are only made clickable in details mode.
                Linkify.addLinks(holder.description, Linkify.ALL);
            }
        } else {
            // Both the text and its divider are hidden, so an empty description leaves no gap.
            holder.description.setVisibility(View.GONE);
            holder.descriptionDivider.setVisibility(View.GONE);
        }

        return rowView;
    }

    public static void populateTradeList(FlexboxLayout list, TradeModel tradeModel, boolean isHave) {
        List<ItemModel> items;

        if (isHave) {
            items = tradeModel.getHaveItems();
        } else {
            items = tradeModel.getWantItems();
        }

        // Cleared first because the grid may belong to a recycled row that still holds another
        // trade's tiles.
        list.removeAllViews();

        // An empty want list gets a single custom "make offer" tile, so the grid is never blank.
        // Custom tiles get a dialog without actions.
        if (!isHave && items.size() == 0) {
            // Custom item to show that user is open for offers
            ItemModel custom = new ItemModel();
            custom.setName(mContext.getString(R.string.make_offer));
            custom.setIsCustom(true);
            items.add(custom);
        }

        for (final ItemModel item : items) {
            // Passing false gives every grid tile the tap dialog.
            View itemView = TradeAdapter.createItemView(item, tradeModel, false);
            list.addView(itemView);
        }
    }

    // Create an item view
    public static View createItemView(final ItemModel item, final TradeModel trade, boolean isEditable) {
        // The order here must match cases 0, 1 and 2 in the dialog's switch below.
        final String[] itemActions = new String[]{
                "View This Trade",
                "Zoom-In Item",
                "Buy Now on Gameflip" + '\u2122'
        };

        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Activity.LAYOUT_INFLATER_SERVICE);
        final View itemView = inflater.inflate(R.layout.view_trade_item, null, false);

        final String itemImageUrl = Helper.itemImageUrl(item, trade.getId());

        // Editable tiles get no tap handler at all.
        if (!isEditable) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The dialog is built on the tapped view's root context rather than on the
                    // application context held in mContext, because a dialog needs a window to
                    // attach to.
                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getRootView().getContext());
                    builder.setTitle(item.getName());

                    // Custom tiles show only their name as the title, with a Done button.
                    if (!item.getIsCustom()) {
                        builder.setItems(itemActions, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // The 'which' argument contains the index position
                                // of the selected item
                                switch (which) {
                                    case 0:
                                        // View this trade
                                        Context context = itemView.getRootView().getContext();
                                        Intent intent = new Intent(context, TradeActivity.class);
                                        intent.putExtra("tradeModel", trade);
                                        context.startActivity(intent);
                                        break;
                                    case 1:
                                        // Zoom-In Image
                                        Helper.showImageDialog(
                                                itemView.getRootView().getContext(),
                                                itemImageUrl
                                        );
                                        break;
                                    case 2:
                                        // Open this item in default browser
                                        Intent browserIntent = new Intent(
                                                Intent.ACTION_VIEW, Uri.parse(Helper.gfItemUrl(item, trade)));
                                        // Opens the Gameflip URL built by Helper.gfItemUrl in
                                        // whatever app handles ACTION_VIEW.
                                        itemView.getRootView().getContext().startActivity(browserIntent);
                                        break;
                                }
                            }
                        });
                    }

                    builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {

                        }
                    });

                    AlertDialog dialog = builder.create();
                    dialog.show();
                }
            });
        }

        // Display item photo
        final ImageView imageView = (ImageView) itemView.findViewById(R.id.item_image);
        // The placeholder shows until the image loads. On error, only RL trades retry with the
        // backup photo URL, and the retry has no placeholder or callback.
        Picasso.with(mContext).load(itemImageUrl).placeholder(R.drawable.item_photo_bg_320)
                .into(imageView, new Callback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError() {

                        // for RL items, fall back to the backup photo url
                        if (Helper.isRL(trade.getGame())) {

                            String backupImgUrl = Helper.itemPhotoUrl(item.getId(), item, true);

                            Picasso.with(mContext).load(backupImgUrl).into(imageView);
                        }
                    }
                });

        // Forces a square tile, with both sides set to the shared thumbnail width.
        imageView.getLayoutParams().width = mItemThumbnailWidth;
        imageView.getLayoutParams().height = mItemThumbnailWidth;
        imageView.requestLayout();
        imageView.invalidate();

        TextView info = (TextView) itemView.findViewById(R.id.item_info);
        // Only custom tiles show the info text, with the name cut to 32 characters.
        if (item.getIsCustom()) {
            info.setText(Helper.cut(item.getName(), 32));
            info.setVisibility(View.VISIBLE);
        }

        // Set the rest
        String labelStr = "";
        TextView label = (TextView) itemView.findViewById(R.id.item_label);

        // The label starts empty for games other than "csgo" and "rl", and stays empty for "rl"
        // items without a certification.
        switch (item.getGame()) {
            case "csgo":
                labelStr = Helper.getCSGOWear(item);
                label.setText(labelStr);
                break;
            case "rl":
                String certification = item.getCertification();
                if (Helper.exists(certification)) {
                    labelStr = Helper.firstCap(certification);
                    label.setText(labelStr);
                }
                break;
        }

        String paint = item.getPaint();
        // The paint swatch is shown only when a paint value exists; its click listener does
        // nothing.
        if (Helper.exists(paint)) {
            PaintButtonView color = (PaintButtonView) itemView.findViewById(R.id.item_color);
            color.setColor(Helper.getRLColor(paint));

            color.setVisibility(View.VISIBLE);
            color.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                }
            });

        }

        TextView count = (TextView) itemView.findViewById(R.id.item_count);
        // The count badge appears only for quantities above one, so a single item shows no number.
        if (item.getCount() > 1) {
            count.setText(Integer.toString(item.getCount()));
            count.setVisibility(View.VISIBLE);
        }

        String price = item.getPrice();
        // The price is appended on its own line under any existing label. For example, a
        // "Certified" label becomes "Certified", a newline, then the price; with no label, the
        // price stands alone.
        if (Helper.notEmpty(price)) {
            if (Helper.isEmpty(labelStr)) {
                labelStr = price;
            } else {
                labelStr += "\n" + price;
            }

            label.setText(labelStr);
        }

        return itemView;
    }

    // Display a list of trades
    public static void displayTrades(final Activity context, final List<TradeModel> trades, final int listViewId, final boolean isDetails) {
        // Prices are requested before the list is built. success() maps them onto the trades'
        // items, and the adapter is created inside always() rather than in success().
        RestApi.getItemPrices(context, trades, new RestApiCallback() {
            @Override
            public void success(JSONArray itemsPrices) {
                // Get the prices
                Helper.mapPricesToTradeItems(itemsPrices, trades);
            }

            @Override
            public void always() {
                AbsListView listView = (AbsListView) context.findViewById(listViewId);

                // The view_trade_item layout passed here is stored in mViewLayout; rows themselves
                // are inflated from view_trade in getView.
                final TradeAdapter tradeAdapter = new TradeAdapter(context, trades, R.layout.view_trade_item, isDetails);
                listView.setAdapter(tradeAdapter);

                // Only list mode opens a trade on row tap; details mode leaves rows inert.
                if (!isDetails) {
                    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                            Intent intent = new Intent(context, TradeActivity.class);
                            TradeModel tradeClicked = tradeAdapter.getItem(position);
                            intent.putExtra("tradeModel", tradeClicked);
                            context.startActivity(intent);
                        }
                    });
                }
            }
        });
    }

    // Display a single trade
    public static void displayTrade(final Activity context, final TradeModel trade, final int listViewId) {
        // Wraps the single trade in a list so it goes through the same price lookup and adapter,
        // in details mode.
        List<TradeModel> trades = new ArrayList<>();
        trades.add(trade);

        TradeAdapter.displayTrades(context, trades, listViewId, true);
    }

    /**
     * Caches one row's child views, stored in the row's tag and reused while the row is recycled.
     */
    public static class ViewHolder {
        ImageView platform;
        FlexboxLayout haveList;
        FlexboxLayout wantList;
        TextView haveBar;
        TextView wantBar;
        TextView time;
        ImageView status;
        TextView price;
        TextView description;
        View descriptionDivider;
        TextView commentCount;
    }
}
