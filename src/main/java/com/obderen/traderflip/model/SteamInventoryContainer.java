package com.obderen.traderflip.model;

import java.util.ArrayList;

/**
 * Singleton Class to encapsulate and manage Steam Inventory for the whole application state
 */
public class SteamInventoryContainer {
    public ArrayList<SteamPropertiesObject> mSteamItems;

    private static SteamInventoryContainer instance = null;

    public SteamInventoryContainer() {   }

    /**
     * Creates the shared instance on the first call and returns that same instance afterwards.
     * mSteamItems is never assigned here, so it starts as null.
     */
    public static SteamInventoryContainer getInstance() {
        if (instance != null)
            return instance;

        instance = new SteamInventoryContainer();
        return instance;
    }
}
