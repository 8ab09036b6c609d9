/*
 * Drives the BitLocker policy REST endpoints end to end through TestServer. Each test creates
 * policies with the create helper, then checks them in one of three ways: over GET, by direct SQL
 * on the Policy tables, or through the per-policy JSON file written under server.home. A null
 * login acts as the default administrator, so createdUser reads back as "admin". A login from
 * TestServer.addLogin carries only the roles listed. Names get a nanoTime suffix so tests share
 * one schema without clashing, and the list test uses that suffix as a unique search token.
 */
package com.me.smp.bitlockermanagement.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.TestServer;
import standin.TestServer.Reply;

/** BitLocker policy jobs R1–R10 over REST, as an administrator's client (and a login with fewer roles) calls them. */
class PolicyJobsTest {
    private static final String API = "/api/bitlocker";
    /**
     * Shared tail of the create and edit bodies: bare comma-joined JSON members with no braces, so
     * callers splice it after their own members. Its values are asserted back later; for example,
     * withoutTPMkptID 8 reappears as protection_type_without_tpm 8 in the agent file, and
     * passwordGracePeriod 7 in the GET reply.
     */
    private static final String FULL = "\"platformID\":1,\"action\":1,\"driveTypeID\":1,\"encryptionLevel\":1,"
            + "\"isDomainControllerSyncEnabled\":true,\"isMachineWithoutTPMEnabled\":true,\"passwordGracePeriod\":7,"
            + "\"recoveryKeyExpiryPeriod\":30,\"isRotationPeriodEnabled\":true,\"withTPMkptID\":1,\"withoutTPMkptID\":8,"
            + "\"encryptWin10AndAboveId\":6,\"encryptWin8_1AndBelowId\":2";

    /**
     * Suffixes System.nanoTime so repeated runs and tests do not reuse a name; "encrypt" becomes
     * "encrypt-" followed by the nanos.
     */
    private static String unique(String name) {
        return name + "-" + System.nanoTime();
    }

    /**
     * Fails with the reply body as the message unless the status is 200, so a refused call shows
     * the server's reason. It then parses the body as a JSON object.
     */
    private static JSONObject ok(Reply r) {
        assertEquals(200, r.status(), r.body());
        return new JSONObject(r.body());
    }

    /**
     * Prepends policyName and actionType to body, so body must be bare members without a leading
     * comma. The name is spliced in unescaped and must not contain a quote. Returns the new
     * policyID; login null calls as the default administrator.
     */
    private static long create(Long login, String name, int actionType, String body) {
        Reply r = TestServer.http("POST", API + "/blmpolicies", "{\"policyName\":\"" + name + "\",\"actionType\":" + actionType + "," + body + "}", login);
        return ok(r).getLong("policyID");
    }

    /**
     * Calls without a login and asserts 200, so an unknown policy (404) or a bare one (204) fails
     * here instead of returning JSON.
     */
    private static JSONObject read(long id) {
        return ok(TestServer.http("GET", API + "/blmpolicies/" + id, null));
    }

    private static Reply put(String path, String body, Long login) {
        return TestServer.http("PUT", API + path, body, login);
    }

    /**
     * Reads one Policy column straight from the database, bypassing the API. The delete test
     * relies on it returning null when the row no longer exists.
     */
    private static Object column(String column, long id) {
        return TestServer.value("SELECT " + column + " FROM Policy WHERE POLICY_ID = ?", id);
    }

    /**
     * The path publishing writes, matching the relative POLICY_META_FILE value asserted in the
     * publish test: client-data/1/bitlocker-policy/id.json under server.home.
     */
    private static Path agentFile(long id) {
        return Path.of(System.getProperty("server.home"), "client-data", "1", "bitlocker-policy", id + ".json");
    }

    @Test
    void createsAndReadsPolicies() {
        String name = unique("encrypt");
        // The GET reply echoes stored fields and adds ones the body never set, such as policyType
        // and createdUser.
        long encrypt = create(null, name, 0, "\"description\":\"os drive\"," + FULL);
        JSONObject p = read(encrypt);
        assertEquals(name, p.getString("policyName"));
        assertEquals("os drive", p.getString("description"));
        assertEquals("BitLocker", p.getString("policyType"));
        assertEquals("admin", p.getString("createdUser"));
        assertEquals(0, p.getInt("actionType"));
        assertEquals(1, p.getInt("action"));
        assertEquals(1, p.getInt("encryptionLevel"));
        assertEquals(7, p.getInt("passwordGracePeriod"));
        assertEquals(30, p.getInt("recoveryKeyExpiryPeriod"));
        assertEquals(8, p.getInt("withoutTPMkptID"));
        assertTrue(p.getBoolean("isMachineWithoutTPMEnabled"));
        // Never sent in FULL, so it reads back false.
        assertFalse(p.getBoolean("isTPMWithPinEnabled"));
        // driveTypeID 1 comes back as [1], while driveTypeID 3 below comes back as [1,2]. So the
        // stored id is read back expanded into a list of drive types.
        assertEquals("[1]", p.getJSONArray("selectedDriveType").toString());
        // Each created policy is tied to customer 1 in PolicyToCustomerRel.
        assertEquals(1L, ((Number) TestServer.value("SELECT CUSTOMER_ID FROM PolicyToCustomerRel WHERE POLICY_ID = ?", encrypt)).longValue());

        // a policy without a description (and without the encryption settings) reads back too (jobs.md §4 item 10)
        long decrypt = create(null, unique("decrypt"), 1, "\"action\":2,\"driveTypeID\":3");
        JSONObject d = read(decrypt);
        assertEquals(decrypt, d.getLong("policyID"));
        // An omitted description reads back as JSON null.
        assertTrue(d.isNull("description"));
        assertEquals(2, d.getInt("action"));
        assertEquals(1, d.getInt("actionType"));
        assertEquals("[1,2]", d.getJSONArray("selectedDriveType").toString());
    }

    @Test
    void editsAndRenamesPolicy() {
        long id = create(null, unique("edit"), 0, "\"description\":\"old\"," + FULL);
        String name = unique("edited");
        // A full edit whose body policyID matches the path: it renames, changes the settings and
        // switches actionType from 0 to 1. POLICY_VERSION ends at 2.
        ok(put("/blmpolicies/" + id, "{\"policyID\":" + id + ",\"policyName\":\"" + name + "\",\"description\":\"new\",\"actionType\":1,"
                + "\"action\":1,\"driveTypeID\":3,\"encryptionLevel\":2,\"passwordGracePeriod\":3,\"withoutTPMkptID\":0}", null));
        JSONObject p = read(id);
        assertEquals(name, p.getString("policyName"));
        assertEquals("new", p.getString("description"));
        assertEquals(2, p.getInt("encryptionLevel"));
        assertEquals(3, p.getInt("passwordGracePeriod"));
        assertEquals(1, p.getInt("actionType"));
        assertEquals(2L, ((Number) column("POLICY_VERSION", id)).longValue());

        // A body policyID that differs from the path id is refused with 400, and the name checked
        // next shows the row was not touched.
        Reply other = put("/blmpolicies/" + id, "{\"policyID\":" + (id + 1000000) + ",\"policyName\":\"x\",\"actionType\":0}", null);
        assertEquals(400, other.status(), other.body());
        assertEquals(name, column("POLICY_NAME", id));

        // With summaryRequest true, only the name and description change. encryptionLevel stays 2
        // and POLICY_VERSION stays 2, unlike after the full edit above.
        ok(put("/blmpolicies/" + id, "{\"policyID\":" + id + ",\"policyName\":\"" + name + "-r\",\"description\":\"re\",\"summaryRequest\":true}", null));
        p = read(id);
        assertEquals(name + "-r", p.getString("policyName"));
        assertEquals("re", p.getString("description"));
        assertEquals(2, p.getInt("encryptionLevel"));
        assertEquals(2L, ((Number) column("POLICY_VERSION", id)).longValue());
    }

    @Test
    void listsPoliciesWithSearchAndPaging() {
        String token = unique("list");
        long older = create(null, token + "-a", 0, FULL);
        long newer = create(null, token + "-b", 1, FULL);
        // Only these two policies carry the token, so exactly two come back, with the newer first.
        JSONArray all = ok(TestServer.http("GET", API + "/policy/allpolicies?searchStr=" + token + "&limit=10", null)).getJSONArray("policyStatusBeans");
        assertEquals(2, all.length());
        assertEquals(newer, all.getJSONObject(0).getLong("policyID"));
        assertEquals(older, all.getJSONObject(1).getLong("policyID"));
        // startIndex is zero-based: skipping one with limit 1 leaves the older policy, the second
        // entry of the full list.
        JSONArray page = ok(TestServer.http("GET", API + "/policy/allpolicies?searchStr=" + token + "&startIndex=1&limit=1", null)).getJSONArray("policyStatusBeans");
        assertEquals(1, page.length());
        assertEquals(older, page.getJSONObject(0).getLong("policyID"));
    }

    @Test
    void publishesAndWritesAgentFile() throws Exception {
        long id = create(null, unique("publish"), 1, FULL);
        Files.deleteIfExists(agentFile(id)); // left by an earlier run (the schema is new each run, server-home is not)
        // Publish answers with the id under key iD, sets STATUS to 2 and stores the file path
        // relative to server.home.
        assertEquals(id, ok(put("/policy/publish/" + id, null, null)).getLong("iD"));
        assertEquals(2, ((Number) column("STATUS", id)).intValue());
        assertEquals("client-data/1/bitlocker-policy/" + id + ".json", column("POLICY_META_FILE", id));
        // The agent file uses snake_case names: withoutTPMkptID 8 becomes
        // protection_type_without_tpm, and isMachineWithoutTPMEnabled becomes
        // protect_machine_without_tpm.
        JSONObject file = new JSONObject(Files.readString(agentFile(id)));
        assertEquals(id, file.getLong("policy_id"));
        assertEquals(1, file.getInt("drive_type"));
        assertEquals(8, file.getInt("protection_type_without_tpm"));
        assertTrue(file.getBoolean("protect_machine_without_tpm"));
        assertFalse(file.getBoolean("protect_machine_with_tpm"));

        // One second of slack keeps coarse file timestamps from failing the freshness check below.
        long before = System.currentTimeMillis() - 1000;
        // actionType 2 publishes during create, so the file exists without a separate publish
        // call.
        long direct = create(null, unique("publish-now"), 2, FULL);
        assertTrue(Files.getLastModifiedTime(agentFile(direct)).toMillis() >= before); // written now, not by an earlier run
        assertEquals(direct, new JSONObject(Files.readString(agentFile(direct))).getLong("policy_id"));
    }

    @Test
    void declinesOnlyUnpublishedPolicy() {
        long pending = create(null, unique("decline"), 1, FULL);
        // A policy created with actionType 1 is not published yet and can be declined; its STATUS
        // becomes 5.
        assertEquals(pending, ok(put("/policy/decline/" + pending, null, null)).getLong("iD"));
        assertEquals(5, ((Number) column("STATUS", pending)).intValue());

        long published = create(null, unique("decline-pub"), 2, FULL);
        // A policy already published at create (STATUS 2) cannot be declined and keeps its status.
        assertEquals(400, put("/policy/decline/" + published, null, null).status());
        assertEquals(2, ((Number) column("STATUS", published)).intValue());
    }

    @Test
    void trashesRestoresAndDeletesPolicies() {
        long kept = create(null, unique("trash-a"), 0, FULL);
        long gone = create(null, unique("trash-b"), 2, FULL);
        assertTrue(Files.exists(agentFile(gone)));
        // Trash takes an ids array and answers with the ids it handled, in request order. Rows are
        // only flagged IS_DELETED, not removed.
        Reply trashed = put("/policy/trash", "{\"ids\":[" + kept + "," + gone + "]}", null);
        assertEquals("[" + kept + "," + gone + "]", trashed.body());
        assertEquals(true, column("IS_DELETED", kept));
        assertEquals(true, column("IS_DELETED", gone));

        assertEquals("[" + kept + "]", put("/policy/restore", "{\"ids\":[" + kept + "]}", null).body());
        assertEquals(false, column("IS_DELETED", kept));
        // A second restore of a policy no longer in the trash gets 400. So does deleting it, since
        // delete accepts only trashed policies; IS_DELETED staying false confirms nothing
        // happened.
        assertEquals(400, put("/policy/restore", "{\"ids\":[" + kept + "]}", null).status());
        assertEquals(400, put("/policy/delete", "{\"ids\":[" + kept + "]}", null).status());
        assertEquals(false, column("IS_DELETED", kept));

        // Delete removes the Policy row, its BitLockerMgmtPolicy and PolicyToCustomerRel rows, and
        // the published policy's agent file.
        assertEquals("[" + gone + "]", put("/policy/delete", "{\"ids\":[" + gone + "]}", null).body());
        assertNull(column("POLICY_ID", gone));
        assertNull(TestServer.value("SELECT POLICY_ID FROM BitLockerMgmtPolicy WHERE POLICY_ID = ?", gone));
        assertNull(TestServer.value("SELECT POLICY_ID FROM PolicyToCustomerRel WHERE POLICY_ID = ?", gone));
        assertFalse(Files.exists(agentFile(gone)));
    }

    @Test
    void refusesEmptyIdListsAndUnknownPolicies() {
        // Each bulk job rejects an empty ids array with 400 and the same message.
        for (String job : List.of("/policy/trash", "/policy/restore", "/policy/delete")) {
            Reply r = put(job, "{\"ids\":[]}", null);
            assertEquals(400, r.status(), job);
            assertTrue(r.body().contains("policyID should be a digit"), r.body());
        }
        // Max id plus 1000, or 1000 on an empty table thanks to COALESCE, cannot exist yet. So GET
        // answers 404 and trash answers 400.
        long unknown = ((Number) TestServer.value("SELECT COALESCE(MAX(POLICY_ID), 0) + 1000 FROM Policy")).longValue();
        assertEquals(404, TestServer.http("GET", API + "/blmpolicies/" + unknown, null).status());
        assertEquals(400, put("/policy/trash", "{\"ids\":[" + unknown + "]}", null).status());

        // a BitLocker policy row of the customer without its BitLocker settings: the controller answers no content
        Object bare = TestServer.value("INSERT INTO Policy (POLICY_NAME, POLICY_TYPE, STATUS, PLATFORM_ID) VALUES (?, 'BitLocker', 0, 1) RETURNING POLICY_ID", unique("bare"));
        // The customer link makes the bare row count as the customer's policy. That is what yields
        // 204 here instead of the 404 seen for an unknown id.
        TestServer.sql("INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (?, 1)", bare);
        assertEquals(204, TestServer.http("GET", API + "/blmpolicies/" + bare, null).status());
    }

    @Test
    void userWithoutAdminRoleIsRefusedOnPublishedPolicy() {
        // tech holds only DataEncryption_Read and DataEncryption_Write.
        long tech = TestServer.addLogin(unique("tech"), 0, List.of("DataEncryption_Read", "DataEncryption_Write"));
        // Creating with actionType 2, which publishes at once, is refused with 401 for tech;
        // actionType 1 just below succeeds.
        assertEquals(401, TestServer.http("POST", API + "/blmpolicies", "{\"policyName\":\"" + unique("t") + "\",\"actionType\":2," + FULL + "}", tech).status());
        long own = create(tech, unique("tech"), 1, FULL);
        // Format arguments are the policyID and then the new name.
        String edit = "{\"policyID\":%d,\"policyName\":\"%s\",\"actionType\":1," + FULL + "}";
        ok(put("/blmpolicies/" + own, String.format(edit, own, "tech-edit-" + own), tech));
        assertEquals("tech-edit-" + own, column("POLICY_NAME", own));

        long adminDraft = create(null, unique("admin-draft"), 1, FULL);
        // tech may edit its own draft but not the administrator's (401).
        assertEquals(401, put("/blmpolicies/" + adminDraft, String.format(edit, adminDraft, "nope"), tech).status());

        // Publishing needs a role tech lacks (403). Once the administrator publishes, tech can
        // neither edit (401) nor trash (403), and the name and IS_DELETED checks show neither call
        // changed anything.
        assertEquals(403, put("/policy/publish/" + own, null, tech).status());
        ok(put("/policy/publish/" + own, null, null));
        assertEquals(401, put("/blmpolicies/" + own, String.format(edit, own, "nope"), tech).status());
        assertEquals(403, put("/policy/trash", "{\"ids\":[" + own + "]}", tech).status());
        assertEquals("tech-edit-" + own, column("POLICY_NAME", own));
        assertEquals(false, column("IS_DELETED", own));
        // Listing all policies also needs a role tech lacks.
        assertEquals(403, TestServer.http("GET", API + "/policy/allpolicies", null, tech).status());
    }
}
