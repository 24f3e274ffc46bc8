/*
 * Loads support-data.json once for the class, turns each table's array of JSON objects into rows,
 * and hands them to SupportLinkPopulator; the tests then read the data back through CommunityHome,
 * CommunityHandler and the persistence layer. Every test works on that one seeded store, and one
 * test rewrites a CommunityProperties row in it, so changes made in one test are visible to the
 * others.
 */
package com.zoho.za.communityclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.manageengine.ads.fw.util.CommonUtil;
import com.zoho.za.communityclient.populator.SupportLinkPopulator;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class CommunityHomeTest {

    /**
     * Loaded by base name from the class path and passed as the first argument to getSupportLinks.
     */
    private static final ResourceBundle BUNDLE = ResourceBundle.getBundle("com.zoho.za.communityclient.CommunityResources");

    /** Seeds the tables from the shipped support data, as the host does at setup. */
    @BeforeAll
    static void seed() throws Exception {
        // The JSON file is read from next to this class as UTF-8; each top-level key is a table
        // name and its value an array of column-to-value objects.
        JSONObject data = new JSONObject(new String(CommunityHomeTest.class.getResourceAsStream("support-data.json").readAllBytes(), "UTF-8"));
        DataObject supportConf = new DataObject();
        for (String table : data.keySet()) {
            for (Object values : data.getJSONArray(table)) {
                Row row = new Row(table);
                ((JSONObject) values).toMap().forEach(row::set);
                supportConf.addRow(row);
            }
        }
        // Writes the rows; populatorStampsEveryRowWithOneCreationTime expects this call to have
        // set CREATEDTIME on each of them.
        new SupportLinkPopulator().populate(supportConf);
    }

    @Test
    void supportLinksAreReadBackFromTheDatabaseForAnUnlicensedProduct() {
        // The null second argument is the no-licence case that the assertions below describe.
        JSONObject links = CommunityHome.getSupportLinks(BUNDLE, null);

        assertEquals("https://community.example.com/kb", links.getJSONObject("KnowledgeBase").getString("link"));
        assertEquals("kb", links.getJSONObject("KnowledgeBase").getString("tileLinkRedirect"));
        // The update link is expected with build and version already filled in as query
        // parameters.
        assertEquals("https://community.example.com/updates?build=1000&version=1.0",
                links.getJSONArray("UpdateArray").getJSONObject(0).getString("Link"));
        assertEquals("update-icon", links.getJSONObject("ProductUpdateBuildText").getString("imageClass"));
        // No licence: classic contacts only, and the demo tile stays.
        assertTrue(links.has("ClassicSupportContact") && links.has("ScheduleDemo"));
        assertFalse(links.has("TalkToUs") || links.has("PremiumSupportContact") || links.has("EnterpriseSupportContact"));
        // Two phone entries are expected, in order, with +1 555 0100 first.
        assertEquals(2, links.getJSONObject("ContactDetails").getJSONArray("Phone").length());
        assertEquals("+1 555 0100", links.getJSONObject("ContactDetails").getJSONArray("Phone").getJSONObject(0).getString("contactNumber"));
    }

    @Test
    void populatorStampsEveryRowWithOneCreationTime() throws Exception {
        Set<Object> times = new HashSet<>();
        // The three tables the populator is expected to have written; all their CREATEDTIME values
        // go into one set.
        for (String table : new String[] {"SupportLinks", "MECModuleCustomization", "CommunityProperties"}) {
            // A null criteria selects every row of the table.
            Iterator<Row> rows = CommonUtil.getPersistence().get(table, (Criteria) null).getRows(table);
            while (rows.hasNext()) {
                times.add(rows.next().get("CREATEDTIME"));
            }
        }
        // Size one means every row in the three tables shares one timestamp; a column left null
        // everywhere would also give size one, which the next line rules out.
        assertEquals(1, times.size());
        assertNotNull(times.iterator().next());
    }

    @Test
    void homeLayoutFollowsRowAndColumnOrder() {
        JSONObject layout = CommunityHome.getHomeCustomizationData();

        // The wrappers come comma-joined in row order.
        assertEquals("SupportTilesWrapper,PostsWrapper", layout.getString("parent"));
        assertEquals("SixSupportTiles", layout.getString("tileWrapperChild"));
        // A JSON string keyed by row number: a row holding two tiles becomes an array in column
        // order, a row holding one tile becomes a bare string.
        assertEquals("{\"1\":[\"KnowledgeBase\",\"Forum\"],\"2\":\"ScheduleDemo\"}", layout.getString("sixSupportTilesChild"));
        assertEquals("ForumPosts", layout.getString("postWrapperChild"));
    }

    @Test
    void populatorUpdateRewritesRowsByKey() throws Exception {
        Row row = new Row("CommunityProperties");
        row.set("KEY", "forum_name");
        row.set("VALUE", "exampleforum");
        DataObject changed = new DataObject();
        changed.addRow(row);

        // Expected to rewrite the existing row whose KEY matches instead of inserting a second
        // one.
        new SupportLinkPopulator().update(changed);

        assertEquals("exampleforum", CommunityHandler.getCommunityPropertyByKey("forum_name"));
        // A key not in the changed data keeps its seeded value, so the update left other rows
        // alone.
        assertEquals("exampleproduct", CommunityHandler.getCommunityPropertyByKey("product_key"));
    }
}
