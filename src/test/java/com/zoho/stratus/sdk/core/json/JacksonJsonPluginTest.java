/*
 * Checks the Json instance from JacksonJsonPlugin on two cases. The first reads a JSON array into
 * a typed list and expects an error for a non-array. The second reads a policy whose Action is a
 * single name.
 */
package com.zoho.stratus.sdk.core.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zoho.stratus.sdk.rest.model.Action;
import com.zoho.stratus.sdk.rest.model.Policy;
import com.zoho.stratus.sdk.rest.model.UserInGroup;

import java.util.List;
import org.junit.jupiter.api.Test;

class JacksonJsonPluginTest {

    @Test
    void readsAListResponseThroughItsCapturedType() throws Exception {
        Json json = new JacksonJsonPlugin().newInstance();
        List<UserInGroup> users = json.readStringToList(
                "[{\"zuid\":\"1\",\"display_name\":\"Ann\",\"email\":\"ann@example.com\",\"added_at\":\"today\"},"
                        + "{\"zuid\":\"2\",\"display_name\":\"Bo\",\"email\":\"bo@example.com\"}]",
                new Type<List<UserInGroup>>() { });

        assertEquals(2, users.size());
        assertEquals("bo@example.com", users.get(1).getEmail());
        // An object where a list is expected must fail with JsonException.
        assertThrows(JsonException.class, () -> json.readStringToList("{\"not\":\"a list\"}", new Type<List<UserInGroup>>() { }));
    }

    @Test
    void aPolicyStatementWithOneNamedActionKeepsThatActionOnly() throws Exception {
        Policy policy = new JacksonJsonPlugin().newInstance().readString("{\"Version\":\"1\",\"Statement\":[{\"Sid\":\"s\","
                + "\"Effect\":\"Allow\",\"Action\":\"GetObject\",\"Resource\":\"*\"}]}", Policy.class);
        // A single Action string is expected to be read as a one-element list.
        assertEquals(List.of(Action.GetObject), policy.getStatements().get(0).getAction());
    }
}
