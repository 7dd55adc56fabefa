/*
 * Lets the user build or edit one trade and sync it with the server. onCreate picks a game from
 * preferences and intent extras, then either loads a trade by id or creates a new one on the
 * server; either success callback stores a TradeModel in mTrade and calls createUI. Items chosen
 * in the search panel are copied into the trade's have or want list. redrawTrade then rebuilds
 * their views and numbers each item by its list position, which the item dialogs use to find the
 * entry to edit. saveTrade exports mTrade and sends it as a draft or an active trade, and menu
 * actions can switch game, close or delete the trade.
 */
package com.obderen.traderflip.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.flexbox.FlexboxLayout;
import com.google.gson.Gson;
import com.obderen.traderflip.R;
import com.obderen.traderflip.adapter.TradeAdapter;
import com.obderen.traderflip.lib.Constants;
import com.obderen.traderflip.lib.DialogCallback;
import com.obderen.traderflip.lib.Helper;
import com.obderen.traderflip.lib.RestApi;
import com.obderen.traderflip.lib.RestApiCallback;
import com.obderen.traderflip.lib.Search;
import com.obderen.traderflip.model.GameModel;
import com.obderen.traderflip.model.ItemModel;
import com.obderen.traderflip.model.TradeModel;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EditTradeActivity extends BaseActivity {
    /**
     * Intent extra key for the id of an existing trade; when present, the trade is loaded instead
     * of created.
     */
    public static final String TRADE_ID = "TRADE_ID";
    /**
     * Intent extra key for a game id, looked up in Constants.GAMES_MAP to replace the
     * preference-based default.
     */
    public static final String GAME = "GAME";

    private final String TAG = "EditTradeActivity";

    private Search mSearch;
    /**
     * Starts as an empty model so it is non-null before a server response replaces it.
     */
    private TradeModel mTrade = new TradeModel();
    private GameModel mGame;
    private Button mSave;
    private Button mDiscard;
    /**
     * Holds the activity itself so anonymous listeners and callbacks can build dialogs and toasts
     * without qualifying the outer instance.
     */
    private Context mContext = this;
    private EditText mSearchBar;
    private EditText mDesc;
    private List<ItemModel> mWantItems;
    private List<ItemModel> mHaveItems;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_trade);
        mDesc = (EditText) findViewById(R.id.edit_description);
        mSave = (Button) findViewById(R.id.edit_save);
        mDiscard = (Button) findViewById(R.id.edit_discard);

        // Runs before the extras are read so mGame has a value even with no GAME extra, which the
        // new-trade request below depends on.
        setDefaultGame();

        boolean isNewTrade = true;

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            String game = extras.getString(GAME);
            String tradeId = extras.getString(TRADE_ID);
            // An explicit game extra overrides the default; if the lookup throws a
            // NullPointerException, the preference default is applied again.
            if (game != null) {
                try {
                    mGame = Constants.GAMES_MAP.get(game);
                } catch (NullPointerException npe) {
                    setDefaultGame();
                    npe.printStackTrace();
                }
            }

            // With a trade id the existing trade is fetched, and no new trade is posted.
            if (tradeId != null) {
                isNewTrade = false;
                RestApi.getTrade(EditTradeActivity.this, tradeId, new RestApiCallback() {
                    @Override
                    public void success(JSONObject data) {
                        mTrade = new TradeModel(data);
                        mHaveItems = mTrade.getWantItems();
                        mGame = mTrade.getGameModel();
                        createUI();
                    }
                });
            }
        }

        // Without a trade id a new trade is created on the server for the current game and
        // platform, so a trade id exists before any save; if creation fails the user is sent to
        // the trades list instead.
        if (isNewTrade) {
            JSONObject params = new JSONObject();
            try {
                params.put("game", mGame.getGameId());
                params.put("platform", mGame.getPlatform());
            } catch (JSONException e) {
                e.printStackTrace();
            }

            RestApi.postTrade(EditTradeActivity.this, params, new RestApiCallback() {
                @Override
                public void success(JSONObject data) {
                    mTrade = new TradeModel(data);
                    createUI();
                }

                @Override
                public void error(JSONObject response) {
                    Intent intent = new Intent(EditTradeActivity.this, TradesActivity.class);
                    startActivity(intent);
                    finish();
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_edit_trade, menu);

        MenuItem change = menu.findItem(R.id.action_change_game);
        change.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // Lists every known game; picking one saves it as the default and restarts this
                // activity for that game with no trade id, so a new trade is created for it.
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.edit_change_game)
                       .setItems(Helper.getGameNames(), new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialogInterface, int i) {
                               // The dialog index maps straight into GAMES_ARRAY, so
                               // Helper.getGameNames is expected to list names in the same order.
                               GameModel game = Constants.GAMES_ARRAY.get(i);
                               SharedPreferences prefs = getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE);
                               SharedPreferences.Editor editor = prefs.edit();
                               // Stores the same id string that setDefaultGame later passes to
                               // GAMES_MAP.
                               editor.putString("DEFAULT_GAME", game.getId());
                               editor.apply();
                               Intent intent = new Intent(EditTradeActivity.this, EditTradeActivity.class);
                               intent.putExtra(EditTradeActivity.GAME, game.getId());
                               finish();
                               startActivity(intent);
                           }
                       })
                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                           @Override
                           public void onClick(DialogInterface dialogInterface, int i) {

                           }
                       });
                builder.create().show();
                return false;
            }
        });

        MenuItem draft = menu.findItem(R.id.action_draft);
        draft.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                saveTrade(true);
                // Calls the superclass directly so this class's onBackPressed does not run a
                // second draft save.
                EditTradeActivity.super.onBackPressed();
                return false;
            }
        });

        MenuItem complete = menu.findItem(R.id.action_complete);
        complete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // After confirmation the server closes the trade, the response replaces mTrade,
                // and one second later TradeActivity opens with that model under the extra
                // "tradeModel".
                Helper.showConfirmDialog(mContext, new DialogCallback() {
                    @Override
                    public void positive() {
                        RestApi.closeTrade(mContext, mTrade.getId(), new RestApiCallback() {
                            @Override
                            public void success(JSONObject data) {
                                Helper.toast(mContext, R.string.trades_closed);
                                mTrade = new TradeModel(data);
                                // The one second delay leaves the confirmation toast on screen
                                // before this activity finishes.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(EditTradeActivity.this, TradeActivity.class);
                                        intent.putExtra("tradeModel", mTrade);
                                        finish();
                                        startActivity(intent);
                                    }
                                }, 1000);
                            }
                        });
                    }
                });
                return false;
            }
        });

        MenuItem delete = menu.findItem(R.id.action_delete);
        delete.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                // After confirmation the trade is deleted on the server and, one second later,
                // this activity is replaced by the trades list.
                Helper.showConfirmDialog(mContext, new DialogCallback() {
                    @Override
                    public void positive() {
                        RestApi.deleteTrade(mContext, mTrade.getId(), new RestApiCallback() {
                            @Override
                            public void success(JSONObject data) {
                                Helper.toast(mContext, R.string.trades_deleted);
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        Intent intent = new Intent(EditTradeActivity.this, TradesActivity.class);
                                        finish();
                                        startActivity(intent);
                                    }
                                }, 1000);
                            }
                        });
                    }
                });
                return false;
            }
        });
        return true;
    }

    @Override
    public void onBackPressed() {
        // Saves a draft when the description field differs from the stored one or either list has
        // items. For example, one want item and no have items calls saveTrade, which only shows
        // the no-have toast, and the screen still closes.
        if (
            !mTrade.getDescription().equals(mDesc.getText().toString())
                || mTrade.getWantItems().size() > 0
                || mTrade.getHaveItems().size() > 0
            ) {
            saveTrade(true);
        }
        super.onBackPressed();
    }

    /**
     * Reads DEFAULT_GAME from the app preferences, with "rl_steam" when unset, and falls back to
     * Constants.GAME_RL_STEAM if the lookup throws a NullPointerException.
     */
    private void setDefaultGame() {
        String defaultGame = mContext
            .getSharedPreferences("com.obderen.traderflip.preferences", Context.MODE_PRIVATE)
            .getString("DEFAULT_GAME", "rl_steam");
        try {
            mGame = Constants.GAMES_MAP.get(defaultGame);
        } catch (NullPointerException npe) {
            mGame = Constants.GAME_RL_STEAM;
        }
    }

    /**
     * Must run only after mTrade and mGame hold server data, because it reads the game's images
     * and label and the trade's description and items.
     */
    private void createUI() {
        ImageView banner = (ImageView) findViewById(R.id.edit_banner);
        banner.setImageResource(mGame.getSlide());

        ImageView titleImage = (ImageView) findViewById(R.id.edit_title_image);
        titleImage.setImageResource(mGame.getImage());

        TextView title = (TextView) findViewById(R.id.edit_title);
        title.setText(mGame.getLabel());

        View searchParent = findViewById(R.id.item_search_parent);
        // The search panel hands each picked item to addItem along with the side it belongs to.
        mSearch = new Search(this, searchParent, mGame, new Search.SearchItemCallback() {
            @Override
            public void addItem(ItemModel item, boolean isHave) {
                EditTradeActivity.this.addItem(item, isHave);
            }
        });

        mDesc.setText(mTrade.getDescription());
        redrawTrade();

        mSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveTrade(false);
            }
        });

        // Discard closes the screen after confirmation and calls the superclass back handler, so
        // the draft save in onBackPressed is skipped.
        mDiscard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Helper.showConfirmDialog(mContext, new DialogCallback() {
                    @Override
                    public void positive() {
                        finish();
                        EditTradeActivity.super.onBackPressed();
                    }
                });
            }
        });
    }

    /**
     * Builds the action menu for one rendered item. Offer name is offered only for custom items,
     * and paint and certification only for items whose game is "rl". Each action changes the list
     * entry at the item's order index and then redraws.
     */
    private void bindItemView(final View itemView, final ItemModel item, final boolean isHave) {
        // Dialog variables
        List<String> itemActions = new ArrayList<>();
        itemActions.add("Remove");
        itemActions.add("Set Count");
        if (item.getIsCustom()) {
            itemActions.add("Set Offer Name");
        }
        if (item.getGame().equals("rl")) {
            itemActions.add("Set Paint");
            itemActions.add("Set Certification");
        }
        // The dialog reports a position, so actions are matched by label; each label added above
        // must match a case in the switch below.
        final String[] itemActionsList = itemActions.toArray(new String[0]);

        // The index is read when the item is clicked, not when it is bound. redrawTrade renumbers
        // items after every change, so it always matches the item's current list position.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Grab index for reference in dialog callbacks
                final int index = item.getOrder();

                // Create dialog alert
                AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getRootView().getContext());
                builder.setTitle(item.getName());
                builder.setItems(itemActionsList, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (itemActionsList[which]) {
                            // Removal shifts later items down; the redraw gives them new order
                            // values. For example, removing index 1 from [A, B, C] leaves [A, C],
                            // with C renumbered from 2 to 1.
                            case "Remove":
                                if (isHave) {
                                    mTrade.getHaveItems().remove(index);
                                } else {
                                    mTrade.getWantItems().remove(index);
                                }
                                redrawTrade();
                                break;
                            case "Set Count": {
                                final AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                                LayoutInflater inflater = getLayoutInflater();
                                final View containerView = inflater.inflate(R.layout.dialog_set_item_count, null);
                                final EditText countEdit = (EditText) containerView.findViewById(R.id.input_item_count);
                                // A count of zero or less leaves the field empty rather than
                                // showing that number.
                                if (item.getCount() > 0) {
                                    countEdit.setText(String.valueOf(item.getCount()));
                                }
                                builder.setView(containerView)
                                       .setTitle(R.string.edit_count)
                                       .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int id) {
                                               try {
                                                   // Input that is not an integer throws
                                                   // NumberFormatException, which is caught and
                                                   // printed, so the count stays as it was and nothing
                                                   // is redrawn.
                                                   int count = Helper.validateCount(Integer.parseInt(countEdit.getText().toString()));
                                                   if (isHave) {
                                                       mTrade.getHaveItems().get(index).setCount(count);
                                                   } else {
                                                       mTrade.getWantItems().get(index).setCount(count);
                                                   }
                                                   redrawTrade();
                                               } catch (NumberFormatException nfe) {
                                                   nfe.printStackTrace();
                                               }
                                           }
                                       })
                                       .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int id) {
                                           }
                                       });
                                // Asks for the soft keyboard to be visible when the dialog opens
                                // so the number can be typed at once.
                                AlertDialog countDialog = builder.create();
                                countDialog
                                    .getWindow()
                                    .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                countDialog.show();
                                break;
                            }
                            case "Set Offer Name":
                                if (item.getIsCustom()) {
                                    final AlertDialog.Builder nameBuilder = new AlertDialog.Builder(mContext);
                                    LayoutInflater nameInflater = getLayoutInflater();
                                    final View nameView = nameInflater.inflate(R.layout.dialog_set_item_name, null);
                                    final EditText nameEdit = (EditText) nameView.findViewById(R.id.input_item_name);
                                    if (Helper.notEmpty(item.getName())) {
                                        nameEdit.setText(item.getName());
                                    }

                                    nameBuilder.setView(nameView)
                                               .setTitle(R.string.edit_name)
                                               .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int id) {
                                                       // The name is trimmed and then passed to Helper.cut
                                                       // with a limit of 32.
                                                       String name = nameEdit.getText().toString().trim();
                                                       name = Helper.cut(name, 32);
                                                       if (isHave) {
                                                           mTrade.getHaveItems().get(index).setName(name);
                                                       } else {
                                                           mTrade.getWantItems().get(index).setName(name);
                                                       }
                                                       redrawTrade();
                                                   }
                                               })
                                               .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                                   @Override
                                                   public void onClick(DialogInterface dialog, int id) {
                                                   }
                                               });
                                    AlertDialog nameDialog = nameBuilder.create();
                                    nameDialog
                                        .getWindow()
                                        .setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                                    nameDialog.show();
                                } else {
                                    Helper.toast(mContext, R.string.edit_custom_name);
                                }
                                break;
                            case "Set Paint":
                                // This check uses the trade's game through Helper.isRL, while the
                                // menu entry itself was added based on the item's game.
                                if (Helper.isRL(mTrade.getGame())) {
                                    // The selected label is passed through Helper.uneveryCap
                                    // before being stored as the paint.
                                    final String[] actionList = Helper.mapToArray(Constants.RL_COLOR_MAP, true);
                                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getRootView().getContext());
                                    builder.setTitle(item.getName());
                                    builder.setItems(actionList, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (isHave) {
                                                mTrade.getHaveItems().get(index).setPaint(Helper.uneveryCap(actionList[which]));
                                            } else {
                                                mTrade.getWantItems().get(index).setPaint(Helper.uneveryCap(actionList[which]));
                                            }
                                            redrawTrade();
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    Helper.toast(mContext, R.string.edit_not_available);
                                }
                                break;
                            case "Set Certification":
                                if (Helper.isRL(mTrade.getGame())) {
                                    // Certifications come from a fixed array and are stored after
                                    // the same Helper.uneveryCap step as paint.
                                    final String[] actionList = Constants.RL_CERTIFICATIONS_ARRAY;
                                    AlertDialog.Builder builder = new AlertDialog.Builder(itemView.getRootView().getContext());
                                    builder.setTitle(item.getName());
                                    builder.setItems(actionList, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (isHave) {
                                                mTrade.getHaveItems().get(index).setCertification(Helper.uneveryCap(actionList[which]));
                                            } else {
                                                mTrade.getWantItems().get(index).setCertification(Helper.uneveryCap(actionList[which]));
                                            }
                                            redrawTrade();
                                        }
                                    });
                                    builder.create().show();
                                } else {
                                    Helper.toast(mContext, R.string.edit_not_available);
                                }
                                break;
                        }
                    }
                });
                // Done only closes the menu; each action has already applied its change.
                builder.setPositiveButton(R.string.done, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                    }
                });

                AlertDialog dialog = builder.create();
                dialog.show();
            }
        });
    }

    /**
     * Rebuilds both item areas from scratch on each call instead of updating single views, so the
     * views and order numbers always match the current lists.
     */
    private void redrawTrade() {
        if (mTrade != null) {
            List<ItemModel> haveItems = mTrade.getHaveItems();
            List<ItemModel> wantItems = mTrade.getWantItems();

            FlexboxLayout haveLayout = (FlexboxLayout) findViewById(R.id.have_list);
            FlexboxLayout wantLayout = (FlexboxLayout) findViewById(R.id.want_list);
            haveLayout.removeAllViews();
            wantLayout.removeAllViews();

            int counter = 0;
            for (ItemModel item : haveItems) {
                View itemView = TradeAdapter.createItemView(item, mTrade, true);
                haveLayout.addView(itemView);
                // Order values run 0 to n-1 separately for the have and want lists, matching each
                // item's index in its own list.
                item.setOrder(counter);
                bindItemView(itemView, item, true);
                counter++;
            }

            counter = 0;
            for (ItemModel item : wantItems) {
                View itemView = TradeAdapter.createItemView(item, mTrade, true);
                wantLayout.addView(itemView);
                item.setOrder(counter);
                bindItemView(itemView, item, false);
                counter++;
            }
        }
    }

    /**
     * Requires at least one have item; otherwise it only shows a toast and sends nothing.
     */
    private void saveTrade(final boolean isDraft) {
        if (mTrade.getHaveItems().size() == 0) {
            Helper.toast(mContext, R.string.edit_no_have);
        } else {
            // The save button stays disabled while the request runs so repeated taps do not send
            // duplicates. Only the error callback enables it again.
            mSave.setEnabled(false);
            // The description is trimmed and passed to Helper.cut with a limit of 500 before
            // export.
            mTrade.setDescription(Helper.cut(mDesc.getText().toString().trim(), 500));
            mTrade.setStatus(isDraft ? "draft" : "active");
            JSONObject params = mTrade.exportTrade();
            RestApi.putTrade(this, mTrade.getId(), params, new RestApiCallback() {
                @Override
                public void success(JSONObject data) {
                    // A draft save only shows a toast and keeps the screen open. An active save
                    // replaces mTrade with the server response and opens TradeActivity with it.
                    if (isDraft) {
                        Helper.toast(mContext, R.string.edit_unsaved);
                    } else {
                        mTrade = new TradeModel(data);
                        Intent intent = new Intent(EditTradeActivity.this, TradeActivity.class);
                        intent.putExtra("tradeModel", mTrade);
                        finish();
                        startActivity(intent);
                    }
                }

                @Override
                public void error(JSONObject response) {
                    mSave.setEnabled(true);
                }
            });
        }
    }

    /**
     * Adds a copy of the chosen item to the have or want list, each limited to eight entries. For
     * example, with eight have items, a ninth shows the limit toast and changes nothing.
     */
    private void addItem(ItemModel item, boolean isHave) {
        // The copy comes from a Gson JSON round trip, so several adds of the same search result
        // are separate objects that can be edited one by one.
        Gson gson = new Gson();
        // If the JSON parse throws JSONException, this custom item for the current game is added
        // instead of the copy.
        ItemModel clone = ItemModel.createCustomItem(mGame.getGameId());
        try {
            clone = new ItemModel(gson.toJson(item));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (isHave) {
            if (mTrade.getHaveItems().size() < 8) {
                mTrade.getHaveItems().add(clone);
                redrawTrade();
            } else {
                Helper.toast(mContext, R.string.edit_item_limit);
            }
        } else {
            if (mTrade.getWantItems().size() < 8) {
                mTrade.getWantItems().add(clone);
                redrawTrade();
            } else {
                Helper.toast(mContext, R.string.edit_item_limit);
            }
        }
    }
}
