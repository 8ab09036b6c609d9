/*
 * Checks the BitLocker dashboard's cards and graphs from end to end. Each test reads a card or
 * graph over the console routes, seeds three new computers through agent posts and a policy made
 * through the API, then reads it again. Other tests leave rows in the same database, so the
 * assertions look only at the change between the two reads: a per-position subtraction for cards,
 * and delta over name-to-value maps for graphs. seedThreeComputers turns the add-on on before any
 * agent post, and each test passes its own tag so its computer names stay apart.
 */
package com.me.smp.bitlockermanagement.core.dashboard;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.TestServer;

/**
 * The BitLocker dashboard through the console's dashboard routes, on three computers posted by their agents: A fully
 * encrypted (TPM, policy applied), B partially encrypted (no TPM, no policy), C prerequisites failed and no drives.
 * The database is shared, so counts of the administrator are compared before and after the posts.
 */
class DashboardJobsTest {

    @Test
    void encryptionSummaryCardCountsThePostedStatesInTheLoginsScope() throws Exception {
        // The snapshot before seeding; every value compared later is relative to it.
        long[] before = counts(card("encryption_summary", null));
        long[] ids = seedThreeComputers("card");
        long[] after = counts(card("encryption_summary", null));
        // Subtracting the earlier snapshot leaves only what the three seeded computers added. For
        // example, a FullyEncrypted count that goes from 5 to 6 yields 1.
        for (int i = 0; i < 4; i++) after[i] -= before[i];
        // PrerequisiteFailed C, AvailableForEncryption B (A has a policy), PartiallyEncrypted B, FullyEncrypted A
        assertArrayEquals(new long[]{1, 1, 1, 1}, after);

        // A technician without All_Managed_Computer sees only its mapped computers; only DataEncryption_Admin gets the deploy action
        long tech = TestServer.addLogin("tech-" + System.nanoTime(), 0, List.of("DataEncryption_Read"), ids);
        JSONArray scoped = card("encryption_summary", tech);
        assertArrayEquals(new long[]{1, 1, 1, 1}, counts(scoped));
        // Index 1 is AvailableForEncryption. The read-only login gets action false there, while
        // index 0 still reports true.
        assertEquals("AvailableForEncryption", scoped.getJSONObject(1).getString("name"));
        assertEquals(false, scoped.getJSONObject(1).get("action"));
        assertEquals(true, scoped.getJSONObject(0).get("action"));

        // An unknown card name still answers 200, since card asserts that status, and the body is
        // an empty array.
        assertEquals(0, card("no_such_card", null).length());
    }

    @Test
    void policyGraphSplitsComputersWithAndWithoutPolicyAndTheChartCarriesIt() throws Exception {
        Map<String, Long> before = values("computer_with_without_policy");
        seedThreeComputers("policy");
        // The policy is applied to A alone through action 7 in seedThreeComputers, so B and C both
        // count as without one.
        assertEquals(Map.of("computer_with_policy", 1L, "computer_without_policy", 2L), delta(before, values("computer_with_without_policy")));

        JSONObject graph = graph("computer_with_without_policy");
        JSONArray entries = graph.getJSONArray("entries");
        // Each chart data row is a [label, value] pair that must match entries in the same order
        // and number.
        JSONArray data = graph.getJSONObject("chart").getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data");
        assertEquals(entries.length(), data.length());
        for (int i = 0; i < entries.length(); i++) {
            assertEquals(entries.getJSONObject(i).getString("label"), data.getJSONArray(i).getString(0));
            assertEquals(entries.getJSONObject(i).getLong("value"), data.getJSONArray(i).getLong(1));
        }
        JSONObject pie = graph.getJSONObject("chart").getJSONObject("chart").getJSONObject("plot").getJSONObject("plotoptions").getJSONObject("pie");
        // The pie's start angle is a fixed chart option, and assertEquals compares this double
        // exactly.
        assertEquals(-1.57, pie.getDouble("startAngle"));

        // An unknown graph name gives JSON null entries, yet the chart still carries an empty data
        // array rather than leaving it out.
        JSONObject unknown = graph("no_such_graph");
        assertTrue(unknown.isNull("entries"));
        assertEquals(0, unknown.getJSONObject("chart").getJSONObject("seriesdata").getJSONArray("chartdata").getJSONObject(0).getJSONArray("data").length());
    }

    @Test
    void tpmGraphCountsAvailableMissingAndUnknownTpm() throws Exception {
        Map<String, Long> before = values("computer_with_without_tpm");
        seedThreeComputers("tpm");
        // The prerequisites posts set tpm_ownership to 1 for A, 3 for B and 0 for C. With A and B
        // as the class description states, C lands in unknown.
        assertEquals(Map.of("computer_with_TPM", 1L, "computer_without_tpm", 1L, "unknown", 1L), delta(before, values("computer_with_without_tpm")));
    }

    @Test
    void driveGraphsGroupOsDriveKeyProtectorsAndEncryptionMethods() throws Exception {
        Map<String, Long> auth = values("authentication_method");
        Map<String, Long> method = values("encryption_method");
        seedThreeComputers("drives");
        // Two OS drives with TPM (the numerical password and B's data drive are not counted)
        assertEquals(Map.of("blm.keyprotector.tpm", 2L), delta(auth, values("authentication_method")));
        // The three drives post three different encryption_method codes (6, 7 and 0), which gives
        // one drive in each of three buckets.
        assertEquals(Map.of("None", 1L, "XTS-AES 128", 1L, "XTS-AES 256", 1L), delta(method, values("encryption_method")));
    }

    @Test
    void encryptionStatusGraphFoldsEachComputersDrives() throws Exception {
        Map<String, Long> before = values("encryption_status");
        seedThreeComputers("status");
        // A's only drive is 100% with conversion 1. B's C: matches it but sits beside an
        // unencrypted D:, so B folds to partially encrypted. C posted no drives and lands in
        // unknown.
        assertEquals(Map.of("blm.status.fully_encrypted", 1L, "blm.status.partially_encrypted", 1L, "blm.status.unknown", 1L),
                delta(before, values("encryption_status")));
    }

    /** Returns the ids of A, B, C after the add-on is on and their agents posted prerequisites, drives and A's applied policy. */
    private static long[] seedThreeComputers(String tag) {
        // System.nanoTime keeps the names unique against rows left in the shared database.
        String name = "dash-" + tag + "-" + System.nanoTime();
        long a = computer(name + "-a"), b = computer(name + "-b"), c = computer(name + "-c");
        // Agent posts are refused while the add-on is off, so it is turned on before any of them.
        assertEquals("true", TestServer.http("POST", "/console/addon?status=1", null).body());
        // Action 12 posts prerequisites. Only C sends overall_prerequisites 2, and C is the
        // computer the summary card counts as PrerequisiteFailed.
        post(12, a, prerequisites(a, 1, 1));
        post(12, b, prerequisites(b, 3, 1));
        post(12, c, prerequisites(c, 0, 2));
        // Action 2 posts drive status. Device ids are built from the resource id, so each
        // computer's drives get distinct ids.
        post(2, a, "{\"resource_id\":\"" + a + "\",\"bitlocker\":[" + drive(a + "c", "C:", 0, 100, 1, 6, "1,3") + "]}");
        post(2, b, "{\"resource_id\":\"" + b + "\",\"bitlocker\":[" + drive(b + "c", "C:", 0, 100, 1, 7, "1,3") + ","
                + drive(b + "d", "D:", 1, 0, 0, 0, "1") + "]}");
        // The policy is created through the API so that its id comes from the reply's policyID.
        // The body is passed as the failure message.
        TestServer.Reply policy = TestServer.http("POST", "/api/bitlocker/blmpolicies",
                "{\"policyName\":\"" + name + "\",\"description\":\"dashboard\",\"platformID\":1,\"actionType\":1,\"action\":1}");
        assertEquals(200, policy.status(), policy.body());
        // Action 7 reports that policy as applied on A only, which keeps A out of
        // AvailableForEncryption.
        post(7, a, "{\"resource_id\":\"" + a + "\",\"policy_id\":[\"" + new JSONObject(policy.body()).getLong("policyID") + "\"],\"remarks\":\"applied\"}");
        return new long[]{a, b, c};
    }

    /** A managed, security-managed computer whose agent runs the BitLocker add-on (the server's rows). */
    private static long computer(String name) {
        // Besides the base computer row, a security-managed row and a status row for the BitLocker
        // add-on are inserted. The INSERT ... SELECT adds no status row if AddOns has no row named
        // BitLocker.
        long id = TestServer.addComputer(name, "CORP");
        TestServer.sql("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", id);
        TestServer.sql("INSERT INTO UESAgentStatusToResource (RESOURCE_ID, ADD_ON_ID, STATUS, AGENT_VERSION)"
                + " SELECT ?, ADD_ON_ID, '1', '1.0' FROM AddOns WHERE ADD_ON_NAME = 'BitLocker'", id);
        return id;
    }

    /**
     * Builds the action 12 body. Only tpm_ownership and overall_prerequisites vary between the
     * computers.
     */
    private static String prerequisites(long id, int tpm, int overall) {
        return "{\"resource_id\":\"" + id + "\",\"blm_details\":{\"is_available\":true,\"machine_type\":1,\"is_os_support\":1,"
                + "\"is_blm_affecting_gpo_available\":false,\"bios_mode\":2,\"tpm_ownership\":" + tpm + ",\"overall_prerequisites\":" + overall + "}}";
    }

    /**
     * Builds one entry of the bitlocker array. kpts is spliced raw into a JSON array, so "1,3"
     * yields two protector codes and "1" yields one.
     */
    private static String drive(String device, String letter, int volumeType, int percentage, int conversion, int method, String kpts) {
        return "{\"device_id\":\"" + device + "\",\"drive_letter\":\"" + letter + "\",\"dip\":\"" + device + "\",\"version\":2,"
                + "\"volume_type\":" + volumeType + ",\"encryption_percentage\":" + percentage + ",\"conversion_status\":" + conversion
                + ",\"drive_format\":\"NTFS\",\"drive_size_in_bytes\":100000000000,\"protection_status\":1,\"drive_type\":3,"
                + "\"encryption_method\":" + method + ",\"encryption_flags\":0,\"lock_status\":0,\"is_autounlock_enabled\":false,"
                + "\"available_key_protectors\":[" + kpts + "]}";
    }

    private static void post(int action, long id, String body) {
        // Every agent post must answer the literal body Success, so a refused or failed post stops
        // the test at once.
        assertEquals("Success", TestServer.agent(action, id, body).body());
    }

    /**
     * A null login is the administrator view named in the class description, and a non-null id
     * reads the card as that login.
     */
    private static JSONArray card(String name, Long login) {
        TestServer.Reply r = TestServer.http("GET", "/console/dashboard/card/" + name, null, login);
        assertEquals(200, r.status(), r.body());
        return new JSONArray(r.body());
    }

    private static long[] counts(JSONArray cards) {
        // Cards are read by position, so the reply must hold exactly four, in the order given by
        // the first test's comment.
        assertEquals(4, cards.length(), cards.toString());
        long[] counts = new long[4];
        for (int i = 0; i < 4; i++) counts[i] = cards.getJSONObject(i).getLong("count");
        return counts;
    }

    private static JSONObject graph(String name) {
        TestServer.Reply r = TestServer.http("GET", "/console/dashboard/graph/" + name, null);
        assertEquals(200, r.status(), r.body());
        return new JSONObject(r.body());
    }

    /** Graph entries by name (empty when the producer gives none). */
    private static Map<String, Long> values(String name) {
        JSONObject graph = graph(name);
        Map<String, Long> values = new HashMap<>();
        // Graphs whose producer gives nothing return JSON null entries, which become an empty map
        // instead of throwing.
        if (!graph.isNull("entries")) {
            for (Object e : graph.getJSONArray("entries")) values.put(((JSONObject) e).getString("name"), ((JSONObject) e).getLong("value"));
        }
        return values;
    }

    /**
     * Keys found only in before are ignored, keys found only in after count from 0, and zero
     * changes are dropped. For example, before {x=3} and after {x=5, y=1} give {x=2, y=1}, so
     * Map.of can list just what changed.
     */
    private static Map<String, Long> delta(Map<String, Long> before, Map<String, Long> after) {
        Map<String, Long> delta = new HashMap<>();
        after.forEach((k, v) -> {
            long d = v - before.getOrDefault(k, 0L);
            if (d != 0) delta.put(k, d);
        });
        return delta;
    }
}
