/*
 * Fetches the "titles" resource and turns each tab-separated line into a Title, grouped by region.
 * Regions keep the order in which they first appear. Each group is wrapped in its own map under
 * the key "titles", so the caller gets a list of one-entry maps, one per region.
 */
package com.fenlarex.android.services.contentmanager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import com.fenlarex.android.services.contentmanager.impl.StringDecoder;

/**
 * Every title, as a list of regions; each region is a map whose "titles" entry holds its titles.
 */
public class TitleListKey extends ContentKey {
    @Override
    public String getURLForSite(Credentials credentials, IConnectionManager connectionManager) {
        return url(credentials, "titles");
    }

    @Override
    public Object parse(byte[] data) throws IOException {
        // A LinkedHashMap keeps regions in first-seen order. For example, lines in regions X, Y, X
        // give [X: two titles, Y: one title]. A HashMap here would reorder the regions.
        Map<String, List<Title>> byRegion = new LinkedHashMap<String, List<Title>>();
        for (String line : lines(data)) {
            Title title = StringDecoder.titleFromStringTokenizer(new StringTokenizer(line, "\t"));
            if (!byRegion.containsKey(title.getRegion())) {
                byRegion.put(title.getRegion(), new ArrayList<Title>());
            }
            byRegion.get(title.getRegion()).add(title);
        }
        List<Map<String, List<Title>>> regions = new ArrayList<Map<String, List<Title>>>();
        for (List<Title> titles : byRegion.values()) {
            Map<String, List<Title>> region = new HashMap<String, List<Title>>();
            region.put("titles", titles);
            regions.add(region);
        }
        return regions;
    }
}
