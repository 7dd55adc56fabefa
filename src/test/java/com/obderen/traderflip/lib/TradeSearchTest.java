/*
 * Checks that TradeSearch pages through its results: with two published trades and a page limit of
 * 1, each nextRequest delivers one more trade to the listener.
 */
package com.obderen.traderflip.lib;

import com.obderen.traderflip.AppTest;
import com.obderen.traderflip.model.SearchFilterObject;
import com.obderen.traderflip.model.TradeModel;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

public class TradeSearchTest extends AppTest {

    @Test
    public void pagesThroughAllTradesWithItsOwnLimit() throws Exception {
        String sid = signUp("pager");
        publishTrade(sid, "rl", "steam", "rl-octane");
        publishTrade(sid, "rl", "steam", "rl-zomba");
        final List<TradeModel> found = new ArrayList<>();
        // The last argument, 1, is the page size, so two trades take two requests.
        TradeSearch search = new TradeSearch(new TradeSearch.ResultListener() {
            @Override
            public void onResults(List<TradeModel> results) {
                found.addAll(results);
            }

            @Override
            public void onError(Exception e) {
            }
        }, context, new SearchFilterObject(), 1);

        search.nextRequest();
        // Waiting before the second request makes that request ask for the page after the first
        // result.
        waitFor(() -> found.size() == 1);
        search.nextRequest();
        waitFor(() -> found.size() == 2);
    }
}
