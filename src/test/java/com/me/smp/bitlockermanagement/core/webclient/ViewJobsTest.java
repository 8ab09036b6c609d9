/*
 * Opens the module's report and policy views through the console's view route and checks how their
 * cells are rendered. Setup enables the add-on once, and each test then builds its data three
 * ways: computers through SQL, agent data through TestServer.agent posts with numbered actions,
 * and policies and deployments through the REST API. view waits for the queue to go idle, fetches
 * one view and keeps only the rows whose id column matches the ids the test created, because the
 * database and its rows are shared across tests. Most expected cell values are message keys or
 * formatted labels taken from PREFIX_TEXT or VALUE.
 */
package com.me.smp.bitlockermanagement.core.webclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestServer;

/** W1-W10: the module's web-client views opened through the console's view route, cells rendered by the module's transformers. */
class ViewJobsTest {

    @BeforeAll
    static void addOnOn() {
        // The add-on is switched on once for the class, and the endpoint answers with the body
        // "true".
        assertEquals("true", TestServer.http("POST", "/console/addon?status=1", null).body());
    }

    // ------------------------------------------------------------------ helpers

    private static String unique(String prefix) {
        return prefix + "-" + System.nanoTime();
    }

    /** A managed Windows computer with the BitLocker agent component installed and a last contact. */
    private static long computer(String name) {
        // Each computer gets a managed row, an agent-status row for the BitLocker add-on (its id
        // looked up by name, version 11.2) and a last-contact time. groupComputers deletes that
        // contact to get a silent computer.
        long id = TestServer.addComputer(name, "VIEWDOM");
        TestServer.sql("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", id);
        TestServer.sql("INSERT INTO UESAgentStatusToResource (RESOURCE_ID, ADD_ON_ID, STATUS, AGENT_VERSION) SELECT ?, ADD_ON_ID, '1', '11.2' FROM AddOns WHERE ADD_ON_NAME = 'BitLocker'", id);
        TestServer.sql("INSERT INTO AgentContact (RESOURCE_ID, LAST_CONTACT_TIME) VALUES (?, 1700000000000)", id);
        return id;
    }

    private static void post(int action, long res, String json) {
        // The fragment is wrapped with the resource id. For example, res 5 and "\"x\":1" give
        // {"resource_id":"5","x":1}.
        String body = "{\"resource_id\":\"" + res + "\"," + json + "}";
        // Every agent post must answer 200, so a rejected payload fails at the call that sent it.
        assertEquals(200, TestServer.agent(action, res, body).status());
    }

    private static void drive(long res, int protection, int conversion, int method, int lock) {
        // The device id is built from res, so each computer's drive stays distinct. The
        // 256000000000-byte size later shows as "238.42 GB", since 256000000000 / 1024³ ≈ 238.42.
        post(2, res, "\"bitlocker\":[{\"device_id\":\"vol-" + res + "\",\"drive_letter\":\"C:\",\"dip\":\"dip\",\"version\":2,"
                + "\"persistent_volume_id\":\"{0a1b2c3d-0000-1111-2222-333344445555}\",\"volume_type\":0,\"encryption_percentage\":100,"
                + "\"conversion_status\":" + conversion + ",\"drive_size_in_bytes\":256000000000,\"drive_size\":\"256 GB\",\"protection_status\":" + protection
                + ",\"drive_type\":1,\"encryption_method\":" + method + ",\"encryption_flags\":0,\"lock_status\":" + lock
                + ",\"is_autounlock_enabled\":false,\"available_key_protectors\":[1,3]}]");
    }

    private static void tpm(long res, boolean enabled) {
        // Only is_enabled varies, so the TPM report filters can tell the two computers apart by
        // that field alone.
        post(1, res, "\"tpm\":{\"is_available\":true,\"is_activated\":true,\"is_enabled\":" + enabled + ",\"is_owned\":true,\"is_ready\":true,"
                + "\"manufacturer_id\":1229346816,\"manufacturer_id_txt\":\"IFX\",\"manufacturer_version\":\"7.63\",\"spec_version\":\"2.0\","
                + "\"manufacturer_version_info\":\"SLB9670\",\"physical_presence_version_info\":\"1.3\"}");
    }

    /** A computer (as above) whose agent posted its BitLocker prerequisites. */
    private static long computer(String prefix, boolean available, int os, int bios, int tpm, int overall) {
        long res = computer(unique(prefix));
        // The integer arguments go straight into the prerequisite fields. The tests choose them to
        // land in or out of each incompatibility view.
        post(12, res, "\"blm_details\":{\"is_available\":" + available + ",\"machine_type\":1,\"is_os_support\":" + os
                + ",\"is_blm_affecting_gpo_available\":false,\"bios_mode\":" + bios + ",\"tpm_ownership\":" + tpm + ",\"overall_prerequisites\":" + overall + "}");
        return res;
    }

    private static long policy(String name, int action) {
        // actionType is fixed at 1. Only action varies: 1 for the encrypting policies and 2 for
        // the one W1 reads as decryption.
        TestServer.Reply r = TestServer.http("POST", "/api/bitlocker/blmpolicies", "{\"policyName\":\"" + name + "\",\"platformID\":1,\"actionType\":1,\"action\":" + action
                + ",\"encryptionLevel\":2,\"driveTypeID\":1}");
        assertEquals(200, r.status(), r.body());
        // The new policy's id is read from the policyID field of the JSON response.
        return new JSONObject(r.body()).getLong("policyID");
    }

    /** A published encrypting policy deployed to a new static group of the given computers; returns {policy, group}. */
    private static long[] deployed(long... members) {
        long pid = policy(unique("deploy"), 1);
        // The policy is published before the group deployment.
        assertEquals(200, TestServer.http("PUT", "/api/bitlocker/policy/publish/" + pid, null).status());
        String name = unique("grp");
        // The group is a Resource row of type 101 plus a CustomGroup row, with one member row per
        // computer, created before the collections call.
        long cg = ((Number) TestServer.value("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'VIEWDOM', 101, 1) RETURNING RESOURCE_ID", name)).longValue();
        TestServer.sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, 1)", cg);
        for (long m : members) TestServer.sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", cg, m);
        TestServer.Reply r = TestServer.http("POST", "/api/bitlocker/policy/collections",
                "{\"policyID\":" + pid + ",\"resourceID\":" + cg + ",\"name\":\"" + name + "\",\"cgCategory\":1,\"platformID\":1,\"actionType\":1}");
        assertEquals(200, r.status(), r.body());
        return new long[]{pid, cg};
    }

    /** Rows of the view whose column equals one of the ids. */
    private static List<JSONObject> view(String pathAndQuery, String idColumn, long... ids) {
        return view(pathAndQuery, null, idColumn, ids);
    }

    private static List<JSONObject> view(String pathAndQuery, Long login, String idColumn, long... ids) {
        try {
            // Agent posts are handled through the queue, so the view is read only after awaitIdle
            // returns true.
            assertTrue(DCQueueHandler.awaitIdle());
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
        // With login null the request runs as the default login. selectionAndActionColumns treats
        // that login as the admin.
        TestServer.Reply r = TestServer.http("GET", "/console/view/" + pathAndQuery, null, login);
        assertEquals(200, r.status(), r.body());
        List<JSONObject> rows = new ArrayList<>();
        JSONArray all = new JSONObject(r.body()).getJSONArray("rows");
        for (int i = 0; i < all.length(); i++) {
            // optLong gives 0 for a missing VALUE, so such rows never match. A row is added once
            // per matching id, so repeated ids would repeat rows.
            for (long id : ids) if (all.getJSONObject(i).getJSONObject(idColumn).optLong("VALUE") == id) rows.add(all.getJSONObject(i));
        }
        return rows;
    }

    /** The cell's label: its styled prefix text when it has one, else its value. */
    private static String cell(JSONObject row, String column) {
        JSONObject c = row.getJSONObject(column);
        // A styled label wins over the raw value, so status cells compare by their message key.
        return String.valueOf(c.has("PREFIX_TEXT") ? c.get("PREFIX_TEXT") : c.get("VALUE"));
    }

    private static int count(String pathAndQuery, String idColumn, long... ids) {
        return view(pathAndQuery, idColumn, ids).size();
    }

    // ------------------------------------------------------------------ W1

    @Test
    void policyListAndTrashListThePoliciesByStatus() {
        long live = policy(unique("live"), 1);
        long draft = policy(unique("draft"), 2);
        long trashed = policy(unique("trashed"), 1);
        assertEquals(200, TestServer.http("PUT", "/api/bitlocker/policy/publish/" + live, null).status());
        assertEquals(200, TestServer.http("PUT", "/api/bitlocker/policy/trash", "{\"ids\":[" + trashed + "]}").status());

        String list = "BitLockerPolicyListView";
        // The default list leaves out the trashed policy, and blmPolicyStatus=all gives the same
        // two rows.
        assertEquals(2, count(list, "Policy.POLICY_ID", live, draft, trashed));
        assertEquals(2, count(list + "?blmPolicyStatus=all", "Policy.POLICY_ID", live, draft, trashed));
        List<JSONObject> published = view(list + "?blmPolicyStatus=2", "Policy.POLICY_ID", live, draft, trashed);
        assertEquals(1, published.size());
        // Status 2 keeps only the policy that was published.
        assertEquals("blm.status.publish", cell(published.get(0), "Policy.STATUS"));
        // encryption level and drive type are spelled out only for an encrypting policy
        assertEquals("blm.policy.usedencryption", cell(published.get(0), "BitLockerMgmtPolicy.ENCRYPTION_LEVEL"));
        assertEquals("blm.policy.onlyos", cell(published.get(0), "BitLockerMgmtPolicy.DRIVE_TYPE"));
        // The draft was created with action 2, so it reads as decryption.
        JSONObject decrypt = view(list, "Policy.POLICY_ID", draft).get(0);
        assertEquals("blm.decryption", cell(decrypt, "BitLockerMgmtPolicy.ACTION"));
        assertEquals("--", cell(decrypt, "BitLockerMgmtPolicy.ENCRYPTION_LEVEL"));
        assertEquals("--", cell(decrypt, "BitLockerMgmtPolicy.DRIVE_TYPE"));

        // The trash view ignores the status filter's other policies and lists only the trashed
        // one.
        List<JSONObject> trash = view("BitLockerPolicyTrashListView?blmPolicyStatus=2", "Policy.POLICY_ID", live, draft, trashed);
        assertEquals(1, trash.size());
        assertEquals(trashed, trash.get(0).getJSONObject("Policy.POLICY_ID").getLong("VALUE"));
    }

    @Test
    void selectionAndActionColumnsFollowTheRolesAndExport() {
        long pid = policy(unique("roles"), 1);
        // The writer has write and managed-computer roles but is not the admin.
        long writer = TestServer.addLogin(unique("writer"), 0, List.of("DataEncryption_Write", "All_Managed_Computer"));

        JSONObject asAdmin = view("BitLockerPolicyListView", "Policy.POLICY_ID", pid).get(0);
        assertTrue(asAdmin.has("CHECKBOX") && asAdmin.has("STATUS_ACTION"));
        JSONObject exported = view("BitLockerPolicyListView?isExport=true", "Policy.POLICY_ID", pid).get(0);
        // An export drops both the selection and the action columns.
        assertFalse(exported.has("CHECKBOX") || exported.has("STATUS_ACTION"));
        JSONObject asWriter = view("BitLockerPolicyListView", writer, "Policy.POLICY_ID", pid).get(0);
        // The writer loses the checkbox column but keeps the action column.
        assertFalse(asWriter.has("CHECKBOX"));
        assertTrue(asWriter.has("STATUS_ACTION"));
    }

    // ------------------------------------------------------------------ W2, W3

    @Test
    void deploymentViewsShowTheDeploymentsWithDeviceAndAppliedCounts() {
        long applied = computer(unique("dep-a"));
        long waiting = computer(unique("dep-w"));
        long[] d = deployed(applied, waiting);
        // Only the applied computer reports the policy as done, so one of the two members counts
        // as applied.
        post(7, applied, "\"policy_id\":[\"" + d[0] + "\"],\"remarks\":\"done\"");

        // Each of the three views, keyed by policy or by group, shows exactly one deployment row
        // for the group.
        for (String v : new String[]{"BLMDeployPolicyView?pid=" + d[0], "BLMDeployPolicySummeryView?pid=" + d[0], "BLMPolicyGroupView?gid=" + d[1]}) {
            List<JSONObject> rows = view(v, "Resource.RESOURCE_ID", d[1]);
            assertEquals(1, rows.size(), v);
            assertEquals(d[0], rows.get(0).getJSONObject("Policy.POLICY_ID").getLong("VALUE"));
            assertEquals("blm.encrypion", cell(rows.get(0), "BitLockerMgmtPolicy.ACTION"));
            assertFalse(rows.get(0).getJSONObject("BLM_POLICY_NAME").getJSONObject("PAYLOAD").getBoolean("isPolicyEmpty"));
        }
        for (String v : new String[]{"BLMDynamicGroupDeployView", "BLMCGPolicySummaryView"}) {
            JSONObject row = view(v + "?customGroupId=" + d[1], "Policy.POLICY_ID", d[0]).get(0);
            // DEVICE_COUNT counts both members, while APPLIED_COUNT counts only the one that
            // reported.
            assertEquals(2, row.getJSONObject("DEVICE_COUNT").getInt("VALUE"));
            assertEquals(1, row.getJSONObject("APPLIED_COUNT").getInt("VALUE"));
        }

        List<JSONObject> computers = view("BLMSystemPolicyView?pid=" + d[0], "Resource.RESOURCE_ID", applied, waiting);
        assertEquals(2, computers.size());
        for (JSONObject row : computers) {
            boolean isApplied = row.getJSONObject("Resource.RESOURCE_ID").getLong("VALUE") == applied;
            // A computer that hasn't reported shows "--" in its status cell.
            assertEquals(isApplied ? "blm.applied" : "--", cell(row, "ResourcePolicy.STATUS_ID"));
        }
    }

    // ------------------------------------------------------------------ W4

    @Test
    void groupComputersCarryPolicyCountsAndDeploymentStatus() {
        long applied = computer(unique("grp-a"));
        long silent = computer(unique("grp-s"));
        // Without a contact row, the silent computer gets the agent-not-installed remark.
        TestServer.sql("DELETE FROM AgentContact WHERE RESOURCE_ID = ?", silent);
        long[] d = deployed(applied, silent);
        post(7, applied, "\"policy_id\":[\"" + d[0] + "\"],\"remarks\":\"done\"");

        String v = "BLMSystemGroupListView?gid=" + d[1];
        for (JSONObject row : view(v, "Resource.RESOURCE_ID", applied, silent)) {
            boolean isApplied = row.getJSONObject("Resource.RESOURCE_ID").getLong("VALUE") == applied;
            assertEquals("dc.security_addon.component.enabled", cell(row, "BLM_STATUS"));
            assertEquals(isApplied ? "blm.applied_success" : "blm.yet_to_apply", cell(row, "DEPLOY_STATUS"));
            assertEquals(isApplied ? "blm.all_policy_applied" : "desktopcentral.webclient.tools.remotecontrol.agent_not_installed", cell(row, "DEPLOY_REMARKS"));
        }
        // deploymentStatus 0 keeps the silent computer and 1 keeps the applied one. Value 7 and
        // sorting by BLM_STATUS narrow nothing.
        assertEquals(List.of(silent), ids(view(v + "&deploymentStatus=0", "Resource.RESOURCE_ID", applied, silent)));
        assertEquals(List.of(applied), ids(view(v + "&deploymentStatus=1", "Resource.RESOURCE_ID", applied, silent)));
        assertEquals(2, count(v + "&deploymentStatus=7", "Resource.RESOURCE_ID", applied, silent));
        assertEquals(2, count(v + "&_SB=BLM_STATUS&_SO=A", "Resource.RESOURCE_ID", applied, silent));
        // without gid: the computers of every group, still with the BitLocker agent data
        List<JSONObject> any = view("BLMSystemGroupListView", "Resource.RESOURCE_ID", applied);
        assertEquals("dc.security_addon.component.enabled", cell(any.get(0), "BLM_STATUS"));
        // a gid that is no number fails the view rather than listing every group's computers unfiltered
        assertEquals(500, TestServer.http("GET", "/console/view/" + v.replace("gid=" + d[1], "gid=x" + d[1]), null).status());
    }

    private static List<Long> ids(List<JSONObject> rows) {
        List<Long> ids = new ArrayList<>();
        for (JSONObject r : rows) ids.add(r.getJSONObject("Resource.RESOURCE_ID").getLong("VALUE"));
        return ids;
    }

    // ------------------------------------------------------------------ W5

    @Test
    void driveReportListsTheDrivesAndItsFiltersNarrowIt() {
        long enc = computer("drv-e", true, 1, 2, 1, 1);
        long dec = computer("drv-d", true, 1, 2, 1, 1);
        drive(enc, 1, 1, 6, 0);
        drive(dec, 0, 0, 7, 1);

        String v = "BitLockerReportView";
        List<JSONObject> both = view(v, "Resource.RESOURCE_ID", enc, dec);
        assertEquals(2, both.size());
        // The row order isn't fixed, so the encrypted computer's row is picked by its id.
        JSONObject row = both.get(both.get(0).getJSONObject("Resource.RESOURCE_ID").getLong("VALUE") == enc ? 0 : 1);
        assertEquals("smp-status--success", row.getJSONObject("BitLockerStatus.PROTECTION_STATUS").getString("PREFIX_TEXT_CSS"));
        assertEquals("blm.status.fully_encrypted", cell(row, "BitLockerStatus.ENCRYPTION_STATUS"));
        assertEquals("XTS-AES 128", cell(row, "BitLockerStatus.ENCRYPTION_METHOD"));
        assertEquals("blm.drive.os_drive", cell(row, "BitLockerStatus.VOLUME_TYPE"));
        assertEquals("238.42 GB", cell(row, "BitLockerStatus.DRIVE_SIZE"));
        // The stored braces are stripped in ACTUAL_VALUE.
        assertEquals("0a1b2c3d-0000-1111-2222-333344445555", row.getJSONObject("BitLockerStatus.PERSISTENT_VOLUME_ID").getString("ACTUAL_VALUE"));
        assertEquals("/images/bitlocker/unlocked.png", row.getJSONObject("BitLockerStatus.LOCK_STATUS").getString("ICON"));

        for (String filter : new String[]{"protectionStatus=0", "encryptionStatus=0", "encryptionMethod=7", "lockStatus=1"}) {
            // Each filter value matches only the computer posted with protection 0, conversion 0,
            // method 7 and lock 1.
            assertEquals(List.of(dec), ids(view(v + "?" + filter, "Resource.RESOURCE_ID", enc, dec)), filter);
        }
        for (String filter : new String[]{"protectionStatus=all", "protectionStatus=9", "lockStatus=5", "encryptionMethod=99"}) {
            // "all" and values neither computer has leave both rows in.
            assertEquals(2, count(v + "?" + filter, "Resource.RESOURCE_ID", enc, dec), filter);
        }
        // the API view: installed/available narrowing and its own filters
        assertEquals(List.of(enc), ids(view(v + "?api=true&residfilter=" + enc, "Resource.RESOURCE_ID", enc, dec)));
        // The domain filter is given in lower case and still matches VIEWDOM.
        assertEquals(2, count(v + "?api=true&domainfilter=viewdom", "Resource.RESOURCE_ID", enc, dec));
    }

    // ------------------------------------------------------------------ W6, W7

    @Test
    void tpmAndAvailabilityReportsListWhatWasPosted() {
        long on = computer("tpm-on", true, 1, 2, 1, 1);
        long off = computer("tpm-off", true, 1, 2, 1, 1);
        // This computer reports BitLocker as unavailable and gets no TPM post.
        long none = computer("no-blm", false, 1, 2, 3, 1);
        tpm(on, true);
        tpm(off, false);

        List<JSONObject> rows = view("TPMReportView", "Resource.RESOURCE_ID", on, off, none);
        // Only the two computers with a TPM post appear, and both have the same manufacturer, so
        // row 0 works for either.
        assertEquals(2, rows.size());
        assertEquals("Infineon ( IFX )", cell(rows.get(0), "BLMTPMDetail.MANUFACTURER_ID_TXT"));
        assertEquals("dc.common.AVAILABLE", cell(rows.get(0), "BLMResourceDetail.IS_AVAILABLE"));
        List<JSONObject> disabled = view("TPMReportView?tpmEnabled=false", "Resource.RESOURCE_ID", on, off, none);
        assertEquals(List.of(off), ids(disabled));
        assertEquals("dc.common.NO", cell(disabled.get(0), "BLMTPMDetail.IS_ENABLED"));
        assertEquals(2, count("TPMReportView?tpmEnabled=all&tpmOwned=true", "Resource.RESOURCE_ID", on, off, none));
        JSONObject api = view("TPMReportView?api=true&residfilter=" + on, "Resource.RESOURCE_ID", on, off, none).get(0);
        // In API mode the availability cell is rendered as "--".
        assertEquals("--", cell(api, "BLMResourceDetail.IS_AVAILABLE"));

        String v = "BitLockerAvailabilityReportView";
        // The availability report lists all three computers, TPM or not.
        assertEquals(3, count(v, "Resource.RESOURCE_ID", on, off, none));
        JSONObject unavailable = view(v + "?blmAvailable=false", "Resource.RESOURCE_ID", on, off, none).get(0);
        assertEquals(none, unavailable.getJSONObject("Resource.RESOURCE_ID").getLong("VALUE"));
        assertEquals("blm.unavailable", cell(unavailable, "BLMResourceDetail.IS_AVAILABLE"));
        assertEquals("blm.unavailable", cell(unavailable, "BLMTPMDetail.IS_AVAILABLE"));
        assertEquals(List.of(none), ids(view(v + "?tpmAvailable=false", "Resource.RESOURCE_ID", on, off, none)));
        // The filter values are matched regardless of case ("TRUE"), and an unparseable value such
        // as "maybe" narrows nothing.
        assertEquals(2, count(v + "?tpmAvailable=true&blmAvailable=TRUE", "Resource.RESOURCE_ID", on, off, none));
        assertEquals(3, count(v + "?blmAvailable=maybe", "Resource.RESOURCE_ID", on, off, none));
    }

    // ------------------------------------------------------------------ W8

    @Test
    void prerequisiteAndBiosReportsListTheFailedComputers() {
        // The arguments are available, os, bios, tpm and overall. Two computers fail overall with
        // 2, and the third passes with all 1.
        long osOff = computer("pre-os", true, 2, 2, 1, 2);
        long tpmNotReady = computer("pre-tpm", true, 1, 1, 2, 2);
        long fine = computer("pre-ok", true, 1, 1, 1, 1);

        String v = "EncryptionPrerequisitesIncompatibilityReportView";
        // Only the failed computers are listed.
        assertEquals(2, count(v, "Resource.RESOURCE_ID", osOff, tpmNotReady, fine));
        List<JSONObject> os = view(v + "?prerequisiteFailureStatus=0", "Resource.RESOURCE_ID", osOff, tpmNotReady, fine);
        assertEquals(List.of(osOff), ids(os));
        assertEquals("blm.status.disabled", cell(os.get(0), "BLMResourceDetailsExt.OS_SUPPORT"));
        assertEquals("blm.bios.UEFI", cell(os.get(0), "BLMResourceDetailsExt.BIOS_TYPE"));
        assertEquals("blm.status.failed", cell(os.get(0), "BLMResourceDetailsExt.PREREQUISITE_STATUS"));
        // Failure status 0 keeps the OS failure, 3 keeps the TPM failure, and 8 narrows nothing.
        assertEquals(List.of(tpmNotReady), ids(view(v + "?prerequisiteFailureStatus=3", "Resource.RESOURCE_ID", osOff, tpmNotReady, fine)));
        assertEquals(2, count(v + "?prerequisiteFailureStatus=8", "Resource.RESOURCE_ID", osOff, tpmNotReady, fine));

        List<JSONObject> bios = view("BIOSModeIncompatibilityReportView", "Resource.RESOURCE_ID", osOff, tpmNotReady, fine);
        // Of the three computers, only the one posted with bios 1 appears in the BIOS report.
        assertEquals(List.of(tpmNotReady), ids(bios));
        assertEquals("blm.bios.legacy", cell(bios.get(0), "BLMResourceDetailsExt.BIOS_TYPE"));
        assertEquals("blm.status.not_ready", cell(bios.get(0), "BLMResourceDetailsExt.TPM_STATUS"));
    }

    // ------------------------------------------------------------------ W9

    @Test
    void customerSummaryCountsTheComputersByState() {
        String[] counts = {"MANAGED_COMPUTER", "BLM_AVAILABLE_COMP", "FULLY_ENC_COMP", "FULLY_DEC_COMP"};
        JSONObject before = view("CustomerBitLockerReportView", "CustomerInfo.CUSTOMER_ID", 1L).get(0);
        long enc = computer("sum-e", true, 1, 2, 1, 1);
        drive(enc, 1, 1, 6, 0);
        // This computer posts no prerequisites and no drive, so it adds only to MANAGED_COMPUTER.
        computer(unique("sum-n"));
        JSONObject after = view("CustomerBitLockerReportView", "CustomerInfo.CUSTOMER_ID", 1L).get(0);
        // The expected changes are 2 managed, 1 available (only sum-e posted details), 1 fully
        // encrypted and 0 fully decrypted.
        int[] delta = {2, 1, 1, 0};
        for (int i = 0; i < counts.length; i++) {
            assertEquals(delta[i], after.getJSONObject(counts[i]).getInt("VALUE") - before.getJSONObject(counts[i]).getInt("VALUE"), counts[i]);
        }
    }
}
