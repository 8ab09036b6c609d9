/*
 * Runs the server-side BitLocker jobs against a shared test database and checks the rows, files
 * and log lines they leave. The jobs covered are the start-up upgrades in BLMService, the add-on
 * switch, console events reaching their listeners, tasks posted to the console task routes, and
 * the restore hook. Fixtures go in straight through SQL: deployToGroup links a policy to a custom
 * group through the config, collection and filter tables, and addKey writes a drive, a protector
 * link and a recovery key to both the live and audit tables. Names carry System.nanoTime so they
 * don't meet rows from other tests. Tests that turn the add-on off or add listeners put them back
 * before they end.
 */
package com.me.smp.bitlockermanagement.core.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.TestServer.http;
import static standin.TestServer.sql;
import static standin.TestServer.value;

import com.adventnet.sym.server.admin.SoMCoreHandler;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.smp.bitlockermanagement.core.filehandling.BLMMETrackErrorFileJson;
import com.me.smp.bitlockermanagement.core.listener.BLMCGListenerImpl;
import com.me.smp.bitlockermanagement.core.listener.BLMDomainListenerImpl;
import com.me.smp.bitlockermanagement.core.utils.BLMSyMUtil;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.TestServer;

/** Jobs the server itself starts: start-up (S1-S3), the add-on switch (D1-D3), listeners (L1-L3), tasks (T1-T4), restore hook (O4). */
class ServerJobsTest {
    /**
     * Milliseconds in one day, used to age policies and export files.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /**
     * The database may return Integer or Long, so values go through Number and are compared as
     * long.
     */
    private static long num(Object o) {
        return ((Number) o).longValue();
    }

    /**
     * Runs an INSERT ... RETURNING and gives back the generated id as a long.
     */
    private static long id(String insertReturning, Object... params) {
        return num(value(insertReturning, params));
    }

    /**
     * Deleting first leaves exactly one row for the name. Passing null just removes the parameter.
     */
    private static void param(String table, String name, String v) {
        sql("DELETE FROM " + table + " WHERE PARAM_NAME = ?", name);
        if (v != null) sql("INSERT INTO " + table + " (PARAM_NAME, PARAM_VALUE) VALUES (?, ?)", name, v);
    }

    /** A BitLocker policy of customer 1 (with its BitLockerMgmtPolicy row) deployed to a new custom group of the category. */
    private static long[] deployToGroup(String name, int category, boolean deleted, long modified) {
        // Created and modified times both take modified. This lets a test age a policy, such as 40
        // days back for trash cleanup, or pin it at a known value, such as 5000 for the start-up
        // check.
        long policy = id("INSERT INTO Policy (POLICY_NAME, POLICY_TYPE, STATUS, CREATED_TIME, MODIFIED_TIME, IS_DELETED, POLICY_VERSION) "
                + "VALUES (?, 'BitLocker', 2, ?, ?, ?, 1) RETURNING POLICY_ID", name, modified, modified, deleted);
        sql("INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (?, 1)", policy);
        // Both protector columns start at 99, so any value the start-up upgrade writes is visible.
        sql("INSERT INTO BitLockerMgmtPolicy (POLICY_ID, ACTION, MACHINES_WITHOUT_TPM, KPT_WITH_TPM, KPT_WITHOUT_TPM) VALUES (?, 1, true, 99, 99)", policy);
        // The custom group's Resource row and CustomGroup row share one id, and the category is
        // stored exactly as passed.
        long cg = id("INSERT INTO Resource (NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 101, 1) RETURNING RESOURCE_ID", name + "-cg");
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, ?)", cg, category);
        // The policy reaches the group through the chain ConfigData, Collection, Filter, group,
        // with one relation row per link.
        long cfg = id("INSERT INTO ConfigData (CONFIG_ID) VALUES (1020) RETURNING CONFIG_DATA_ID");
        sql("INSERT INTO CFGDataToPolicy (CONFIG_DATA_ID, POLICY_ID) VALUES (?, ?)", cfg, policy);
        long coll = id("INSERT INTO Collection (PLATFORM_ID) VALUES (1) RETURNING COLLECTION_ID");
        sql("INSERT INTO CfgDataToCollection (CONFIG_DATA_ID, COLLECTION_ID) VALUES (?, ?)", cfg, coll);
        long filter = id("INSERT INTO Filter DEFAULT VALUES RETURNING FILTER_ID");
        sql("INSERT INTO FilterToCollection (FILTER_ID, COLLECTION_ID) VALUES (?, ?)", filter, coll);
        sql("INSERT INTO FilterToCustomGroupRel (FILTER_ID, GROUP_RESOURCE_ID) VALUES (?, ?)", filter, cg);
        // The returned order is {policy id, group id, collection id}, and callers index into it.
        return new long[]{policy, cg, coll};
    }

    /** A recovery key of a drive of the computer (live row and audit row); returns the live row's id. */
    private static long addKey(long computer, String key, boolean encrypted) {
        // A new device id on each call gives each key its own drive row.
        long drive = id("INSERT INTO BitLockerDrive (RESOURCE_ID, CUSTOMER_ID, DEVICE_ID, DRIVE_LETTER) VALUES (?, 1, ?, 'C:') RETURNING BLD_ID", computer, "dev-" + System.nanoTime());
        long kpt = id("INSERT INTO BitLockerDriveToProtectorType (BLD_ID, KPT_ID) VALUES (?, 3) RETURNING BLD2KPT_ID", drive);
        // The same key protector id goes into the audit row and the live row.
        String kp = "{kp-" + System.nanoTime() + "}";
        sql("INSERT INTO BLMRecoveryKeyDetailAudit (RESOURCE_ID, CUSTOMER_ID, KEY_PROTECTOR_ID, RECOVERY_KEY, ENC_STATUS, CREATED_TIME) VALUES (?, 1, ?, ?, ?, 1)", computer, kp, key, encrypted);
        return id("INSERT INTO BLMRecoveryKeyDetail (BLD2KPT_ID, KEY_PROTECTOR_ID, RECOVERY_KEY, ENC_STATUS, CREATED_TIME) VALUES (?, ?, ?, ?, 1) RETURNING RECOVERY_KEY_ID", kpt, kp, key, encrypted);
    }

    /** Log messages (with their parameters) written while the action runs. */
    private static List<String> logged(Runnable action) {
        // Each log record becomes its message followed by its parameter array, so assertions can
        // find ids that were passed as parameters.
        return TestServer.logged(action).stream().map(r -> r.getMessage() + " " + Arrays.toString(r.getParameters())).toList();
    }

    private static String post(String path) {
        TestServer.Reply r = http("POST", path, null);
        assertEquals(200, r.status(), r.body());
        return r.body();
    }

    @Test
    void startUpRegistersTheModuleAndRunsEachParameterGatedUpgradeOnce() throws Exception {
        assertEquals(200, http("GET", "/api/bitlocker/policy/allpolicies", null).status());
        String n = "s3-" + System.nanoTime();
        // The category 2 policy keeps MACHINES_WITHOUT_TPM true, and the category 3 one is set to
        // false next, giving one policy of each kind.
        long withoutTpm = deployToGroup(n + "a", 2, false, 5000L)[0];
        long withTpm = deployToGroup(n + "b", 3, false, 5000L)[0];
        sql("UPDATE BitLockerMgmtPolicy SET MACHINES_WITHOUT_TPM = false WHERE POLICY_ID = ?", withTpm);
        // col, col+1 and col+2 become new criteria columns. col+1, col+12 and col+13 also serve as
        // the role ids the UVH rows resolve to.
        long col = System.nanoTime() % 1_000_000_000L;
        for (int i = 0; i < 3; i++) {
            // col and col+1 are BLMTPMDetail columns with search values 0 and 1. col+2 belongs to
            // another table and serves as a control.
            sql("INSERT INTO CRColumns (COLUMN_ID, TABLE_NAME) VALUES (?, ?)", col + i, i < 2 ? "BLMTPMDetail" : "Other");
            sql("INSERT INTO CriteriaColumnDetails (COLUMN_ID, SEARCH_VALUE) VALUES (?, ?)", col + i, i == 1 ? "1" : "0");
        }
        long m83 = id("INSERT INTO UMModule (ROLE_ID) VALUES (NULL) RETURNING UM_MODULE_ID");
        long m98 = id("INSERT INTO UMModule (ROLE_ID) VALUES (NULL) RETURNING UM_MODULE_ID");
        // UVHValues maps the patterns for modules 83 and 98 and roles 1, 12 and 13 to ids made
        // here, so the upgrade resolves them to this test's rows.
        String[][] uvh = {{"UMModule:UM_MODULE_ID:83", "" + m83}, {"UMModule:UM_MODULE_ID:98", "" + m98},
                {"UMRole:UM_ROLE_ID:1", "" + (col + 1)}, {"UMRole:UM_ROLE_ID:12", "" + (col + 12)}, {"UMRole:UM_ROLE_ID:13", "" + (col + 13)}};
        for (String[] u : uvh) {
            // An upsert, because these patterns may already exist from an earlier run or test.
            sql("INSERT INTO UVHValues (PATTERN, GENVALUES) VALUES (?, ?) ON CONFLICT (PATTERN) DO UPDATE SET GENVALUES = EXCLUDED.GENVALUES", u[0], Long.valueOf(u[1]));
        }
        // Module m83 is granted to role col+50 and to col+1, which is the id the UVH row for role
        // 1 names.
        sql("INSERT INTO UMRoleModuleRelation (UM_ROLE_ID, UM_MODULE_ID) VALUES (?, ?), (?, ?)", col + 50, m83, col + 1, m83);
        // Setting these parameters arms the upgrades they gate.
        for (String p : new String[]{"BLM_TPM_AND_PIN_INCL", "BLM_TPM_REPORT_FILTER", "BLM_POLICY_REPLICATION_FIX"}) param("UESParams", p, "yes");
        param("UESParams", "BLM_RECKEY_ROLE_MSP_FIX", "true");
        param("SyMParameter", "BLM_ENC_REC_KEY", "true");
        param("SyMParameter", "blm_ondemand_change_recovery_key", "stale");
        // Removing the scheduler row lets the test see start-up create it again.
        sql("DELETE FROM Scheduler WHERE SCHEDULER_NAME = 'BitLockerDecryptAllEncKeyTask'");

        // The listener lists are process-wide singletons. Their sizes are noted so the listeners
        // this start adds sit at these indexes and can be trimmed in finally.
        int somListeners = SoMCoreHandler.getInstance().getSoMListeners().size();
        int cgListeners = CustomGroupUtil.getInstance().getCustomGroupListeners().size();
        try {
            BLMService service = new BLMService();
            // The test calls synchronousStart and then asynchronousStart, in the same order both
            // times.
            service.synchronousStart();
            service.asynchronousStart();
            assertTrue(SoMCoreHandler.getInstance().getSoMListeners().get(somListeners) instanceof BLMDomainListenerImpl);
            assertTrue(CustomGroupUtil.getInstance().getCustomGroupListeners().get(cgListeners) instanceof BLMCGListenerImpl);

            String product = BLMSyMUtil.getBLMProductProperty("blm_ondemand_change_recoverykey");
            // The stale value is replaced from the product property: "true" only when the property
            // is exactly "true", and "false" otherwise.
            assertEquals("true".equals(product) ? "true" : "false", BLMSyMUtil.getSyMParameter("blm_ondemand_change_recovery_key"));
            // The no-TPM policy ends with (1, 8) and the TPM-only policy with (1, 0), both
            // replacing the starting (99, 99).
            assertEquals(List.of(1, 8, 1, 0), Arrays.asList(kpts(withoutTpm)[0], kpts(withoutTpm)[1], kpts(withTpm)[0], kpts(withTpm)[1]));
            // Among the BLMTPMDetail columns, search value 0 becomes "true" and 1 becomes "false".
            // The other table's "0" is left alone.
            assertEquals(Arrays.asList("true", "false", "0"), Arrays.asList(value("SELECT SEARCH_VALUE FROM CriteriaColumnDetails WHERE COLUMN_ID = ?", col),
                    value("SELECT SEARCH_VALUE FROM CriteriaColumnDetails WHERE COLUMN_ID = ?", col + 1), value("SELECT SEARCH_VALUE FROM CriteriaColumnDetails WHERE COLUMN_ID = ?", col + 2)));
            // The no-TPM policy's modified time moves from 5000 to 6000.
            assertEquals(6000L, num(value("SELECT MODIFIED_TIME FROM Policy WHERE POLICY_ID = ?", withoutTpm)));
            // Module 98 ends up with role col+50 only. Module 83's grant to the id named as role 1
            // is not carried over.
            assertEquals(List.of(col + 50), sql("SELECT UM_ROLE_ID FROM UMRoleModuleRelation WHERE UM_MODULE_ID = ?", m98).stream().map(r -> num(r[0])).toList());
            assertEquals(BitLockerDecryptAllEncKeyTaskName(), value("SELECT CLASS_NAME FROM Scheduler WHERE SCHEDULER_NAME = 'BitLockerDecryptAllEncKeyTask'"));
            // Each gating parameter is deleted once its upgrade runs, and that absence is what
            // stops a second run.
            for (String p : new String[]{"BLM_TPM_AND_PIN_INCL", "BLM_TPM_REPORT_FILTER", "BLM_POLICY_REPLICATION_FIX", "BLM_RECKEY_ROLE_MSP_FIX"}) {
                assertNull(value("SELECT PARAM_VALUE FROM UESParams WHERE PARAM_NAME = ?", p), p);
            }
            // BLM_ENC_REC_KEY is left at "true" after start-up.
            assertEquals("true", BLMSyMUtil.getSyMParameter("BLM_ENC_REC_KEY"));

            // Second start: cleared parameters (and one set to "no") do not run their upgrade again.
            sql("UPDATE BitLockerMgmtPolicy SET KPT_WITHOUT_TPM = 0 WHERE POLICY_ID = ?", withoutTpm);
            // A parameter set to "no" counts as not armed.
            param("UESParams", "BLM_TPM_AND_PIN_INCL", "no");
            service.synchronousStart();
            service.asynchronousStart();
            // A rerun of the protector upgrade would have changed this 0 again. It stays 0.
            assertEquals(0, kpts(withoutTpm)[1]);
            // The unchanged modified time shows there was no second increase.
            assertEquals(6000L, num(value("SELECT MODIFIED_TIME FROM Policy WHERE POLICY_ID = ?", withoutTpm)));
            // Unlike a parameter that has run, a "no" value is left in place.
            assertEquals("no", value("SELECT PARAM_VALUE FROM UESParams WHERE PARAM_NAME = 'BLM_TPM_AND_PIN_INCL'"));
        } finally {
            // Shared parameters are reset and the listener lists trimmed back to their noted
            // sizes, even on failure, so later tests see the server as it was.
            param("UESParams", "BLM_TPM_AND_PIN_INCL", null);
            param("SyMParameter", "BLM_ENC_REC_KEY", null);
            List<?> som = SoMCoreHandler.getInstance().getSoMListeners();
            while (som.size() > somListeners) som.remove(som.size() - 1);
            List<?> cg = CustomGroupUtil.getInstance().getCustomGroupListeners();
            while (cg.size() > cgListeners) cg.remove(cg.size() - 1);
        }
    }

    /**
     * Returns {KPT_WITH_TPM, KPT_WITHOUT_TPM} of the policy's BitLockerMgmtPolicy row.
     */
    private static Object[] kpts(long policy) {
        return sql("SELECT KPT_WITH_TPM, KPT_WITHOUT_TPM FROM BitLockerMgmtPolicy WHERE POLICY_ID = ?", policy).get(0);
    }

    private static String BitLockerDecryptAllEncKeyTaskName() {
        return com.me.smp.bitlockermanagement.core.schedule.BitLockerDecryptAllEncKeyTask.class.getName();
    }

    @Test
    void addOnSwitchMovesTheCustomerParameterTheAgentGateAndTheDailySchedulers() {
        long computer = TestServer.addComputer("d1-pc-" + System.nanoTime(), "WORKGROUP");
        // Action 9 on the servlet serves only as a probe of whether agent posts get through.
        String agentPost = "/bitlocker?actionToCall=9&resourceid=" + computer + "&customerId=1";
        String body = "{\"resource_id\":\"" + computer + "\"}";
        // Both daily cleanup workflows are expected to follow the switch together.
        String states = "SELECT SCHEDULER_STATE FROM Scheduler WHERE WORKFLOW_NAME IN ('BLMTrashCleanupDailyTasks', 'BLMRecKeyCleanupDailyTasks')";

        // status=0 sets the customer parameter to false, makes agent posts answer 403 and disables
        // both schedulers. status=1 undoes each, which also leaves the add-on on for other tests.
        assertEquals("true", post("/console/addon?status=0"));
        assertEquals("false", value("SELECT PARAM_VALUE FROM CustomerParams WHERE PARAM_NAME = 'BLM_ADDON_ENABLED' AND CUSTOMER_ID = 1"));
        assertEquals(403, http("POST", agentPost, body).status());
        List<Object[]> off = sql(states);
        // Checking for two rows ensures the forEach below really tests something and does not pass
        // on an empty result.
        assertEquals(2, off.size());
        off.forEach(r -> assertEquals(false, r[0]));

        assertEquals("true", post("/console/addon?status=1"));
        assertEquals("true", value("SELECT PARAM_VALUE FROM CustomerParams WHERE PARAM_NAME = 'BLM_ADDON_ENABLED' AND CUSTOMER_ID = 1"));
        assertEquals(200, http("POST", agentPost, body).status());
        sql(states).forEach(r -> assertEquals(true, r[0]));
    }

    @Test
    void licenceGatedJobsStayRefused() {
        // D2: a deployment outside the free edition's groups is kept, as the add-on licence refuses.
        long[] deployment = deployToGroup("d2-" + System.nanoTime(), 1, false, System.currentTimeMillis());
        long computer = TestServer.addComputer("d2-pc-" + System.nanoTime(), "WORKGROUP");
        // The computer-modified event is posted while a deployment targets a category 1 group. Its
        // collection stays undeleted and keeps its single filter link.
        post("/console/event/computersModified?resourceId=" + computer);
        assertEquals(false, value("SELECT IS_DELETED FROM Collection WHERE COLLECTION_ID = ?", deployment[2]));
        assertEquals(1L, num(value("SELECT COUNT(*) FROM FilterToCollection WHERE COLLECTION_ID = ?", deployment[2])));

        // T1: a BitLocker policy trashed 40 days ago stays.
        long trashed = deployToGroup("t1-" + System.nanoTime(), 1, true, System.currentTimeMillis() - 40 * DAY)[0];
        // The trash cleanup task runs on demand, and the policy trashed 40 days ago still has its
        // row afterwards.
        post("/console/task/BLMTrashCleanupDailyTasks");
        assertEquals(1L, num(value("SELECT COUNT(*) FROM Policy WHERE POLICY_ID = ?", trashed)));
    }

    @Test
    void addOnDescriptors() {
        long computer = TestServer.addComputer("d3-pc-" + System.nanoTime(), "WORKGROUP");
        // The same computer id is passed as both resource id and group id.
        JSONObject addon = new JSONObject(http("GET", "/console/addon?resourceId=" + computer + "&groupId=" + computer, null).body());
        assertEquals("BITLOCKER", addon.getString("addonApplicationName"));
        assertEquals(List.of("DataEncryption_Admin", "DataEncryptionRecoveryKey_Admin", "DataEncryption_Write", "DataEncryption_Read"), addon.getJSONArray("applicationRoles").toList());
        // viewIds must match the category 17000 report views: equal in count and containing every
        // one of them.
        List<Long> views = sql("SELECT VIEW_ID FROM ReportViewCategory WHERE CATEGORY_ID = 17000").stream().map(r -> num(r[0])).toList();
        List<Long> handled = addon.getJSONArray("viewIds").toList().stream().map(ServerJobsTest::num).toList();
        assertEquals(views.size(), handled.size());
        assertTrue(handled.containsAll(views));
        // The descriptor reports a licensed resource count of 100.
        assertEquals(100, addon.getInt("licensedResourceCount"));
        assertTrue(addon.getBoolean("resourceApplicable") && addon.getBoolean("groupApplicable"));
    }

    @Test
    void eventsReachTheirProcessors() {
        // The collection of this category 2 group is the one the domain and group events are
        // expected to log about.
        long[] dynamic = deployToGroup("l-" + System.nanoTime(), 2, false, System.currentTimeMillis());
        String domain = "DOM" + System.nanoTime();
        // logged captures log output during the post. The expected line names this collection id
        // and the new domain.
        List<String> l1 = logged(() -> post("/console/event/domainsAdded?domain=" + domain));
        assertTrue(l1.stream().anyMatch(m -> m.contains("collection meta data of " + dynamic[2] + " for domain " + domain)), l1::toString);

        // The body reports the new domain as added and no domain as removed.
        List<String> l3 = logged(() -> assertEquals(200, http("POST", "/console/event/customGroupModified", "{\"customGroupID\":" + dynamic[1]
                + ",\"newDomainAdded\":true,\"newlyAddedDomains\":[\"" + domain + "\"],\"domainRemoved\":false,\"removedDomains\":[]}").status()));
        assertTrue(l3.stream().anyMatch(m -> m.contains("collection " + dynamic[2] + " meta data after group change")), l3::toString);

        // L2: the deleted computer's keys (live and audit) are stamped as removed; another computer's are not.
        long gone = TestServer.addComputer("l2-gone-" + System.nanoTime(), "WORKGROUP");
        long kept = TestServer.addComputer("l2-kept-" + System.nanoTime(), "WORKGROUP");
        long goneKey = addKey(gone, "111111-111111-111111-111111-111111-111111-111111-111111", false);
        long keptKey = addKey(kept, "222222-222222-222222-222222-222222-222222-222222-222222", false);
        // Taken before the event, so the stamped removal times can be checked against a lower
        // bound.
        long before = System.currentTimeMillis();
        post("/console/event/computersDeleted?resourceId=" + gone);
        Object[] live = sql("SELECT RESOURCE_REMOVED_TIME, CREATED_TIME FROM BLMRecoveryKeyDetail WHERE RECOVERY_KEY_ID = ?", goneKey).get(0);
        assertTrue(num(live[0]) >= before);
        // The live row's CREATED_TIME is set to the same value as its RESOURCE_REMOVED_TIME.
        assertEquals(live[0], live[1]);
        assertTrue(num(value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetailAudit WHERE RESOURCE_ID = ?", gone)) >= before);
        // The other computer's live and audit rows keep a null removal time.
        assertNull(value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetail WHERE RECOVERY_KEY_ID = ?", keptKey));
        assertNull(value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetailAudit WHERE RESOURCE_ID = ?", kept));
    }

    @Test
    void purgeOfKeyExportsRemovesOnlyThisCustomersFilesOlderThan30Days() throws Exception {
        // server.home is read only after TestServer.port() has run.
        TestServer.port();
        String home = System.getProperty("server.home");
        // An export folder under server.home/BLMRecKey with subfolders 1 and 2, where 2 stands in
        // for another customer's files.
        File exports = new File(home, "BLMRecKey" + File.separator + "t2-" + System.nanoTime() + "__ID__1");
        File old = new File(exports, "1" + File.separator + "BLM_old( 1 ).csv");
        File recent = new File(exports, "1" + File.separator + "BLM_new( 1 ).csv");
        File otherCustomer = new File(exports, "2" + File.separator + "BLM_old( 1 ).csv");
        for (File f : new File[]{old, recent, otherCustomer}) {
            f.getParentFile().mkdirs();
            Files.writeString(f.toPath(), "x");
        }
        // 31 and 29 days fall on either side of the 30-day limit. The setLastModified result is
        // asserted because a false return would leave the file looking recent.
        assertTrue(old.setLastModified(System.currentTimeMillis() - 31 * DAY));
        assertTrue(otherCustomer.setLastModified(System.currentTimeMillis() - 31 * DAY));
        assertTrue(recent.setLastModified(System.currentTimeMillis() - 29 * DAY));
        // Only the 31-day file in subfolder 1 is removed. The 29-day file and the old file in
        // subfolder 2 remain.
        post("/console/task/BLMRecKeyCleanupDailyTasks");
        assertFalse(old.exists());
        assertTrue(recent.exists());
        assertTrue(otherCustomer.exists());
    }

    @Test
    void decryptTaskTurnsStoredEncryptedKeysPlain() {
        String plain = "123456-234567-345678-456789-567890-678901-789012-890123";
        long computer = TestServer.addComputer("t3-pc-" + System.nanoTime(), "WORKGROUP");
        // Stored keys here are encrypted with crypto key type 8, while the agent posts in the
        // servlet tests use type 9.
        long good = addKey(computer, ApiFactoryProvider.getCryptoAPI().encrypt(plain, 8), true);
        // A ciphertext that decrypts to text that is not a recovery key.
        String corruptText = ApiFactoryProvider.getCryptoAPI().encrypt("not a key", 8);
        long corrupt = addKey(computer, corruptText, true);
        post("/console/task/BitLockerDecryptAllEncKeyTask");
        // The valid key becomes plain with ENC_STATUS false. The corrupt one keeps its ciphertext
        // and true.
        assertEquals(Arrays.asList(plain, false), Arrays.asList(sql("SELECT RECOVERY_KEY, ENC_STATUS FROM BLMRecoveryKeyDetail WHERE RECOVERY_KEY_ID = ?", good).get(0)));
        assertEquals(Arrays.asList(corruptText, true), Arrays.asList(sql("SELECT RECOVERY_KEY, ENC_STATUS FROM BLMRecoveryKeyDetail WHERE RECOVERY_KEY_ID = ?", corrupt).get(0)));
        // Ordering by ENC_STATUS puts false first, so the audit rows read as the plain key and
        // then the untouched ciphertext.
        assertEquals(List.of(plain, corruptText), sql("SELECT RECOVERY_KEY FROM BLMRecoveryKeyDetailAudit WHERE RESOURCE_ID = ? ORDER BY ENC_STATUS", computer).stream().map(r -> r[0]).toList());
    }

    @Test
    void decryptTaskReachesKeysPastTheFirstBatchOf5000() {
        String cipher = ApiFactoryProvider.getCryptoAPI().encrypt("123456-234567-345678-456789-567890-678901-789012-890123", 8);
        long first = addKey(TestServer.addComputer("t3-many-" + System.nanoTime(), "WORKGROUP"), cipher, true);
        Object kpt = value("SELECT BLD2KPT_ID FROM BLMRecoveryKeyDetail WHERE RECOVERY_KEY_ID = ?", first);
        // 5000 more encrypted rows on the same protector link make 5001 in all, so stopping after
        // one batch of 5000 would leave at least one encrypted row.
        sql("INSERT INTO BLMRecoveryKeyDetail (BLD2KPT_ID, KEY_PROTECTOR_ID, RECOVERY_KEY, ENC_STATUS, CREATED_TIME) SELECT ?, 'kp-' || n, ?, true, 1 FROM generate_series(1, 5000) n", kpt, cipher);
        post("/console/task/BitLockerDecryptAllEncKeyTask");
        // No row on this protector link is left with ENC_STATUS true.
        assertEquals(0L, num(value("SELECT COUNT(*) FROM BLMRecoveryKeyDetail WHERE BLD2KPT_ID = ? AND ENC_STATUS", kpt)));
    }

    @Test
    void usageTaskCountsTheIncompatibilityReportLoads() {
        TestServer.port();
        String key = "prerequisites_failed_report_usage";
        // The counter is read from the tracking file, and a missing entry counts as 0.
        Object before = BLMMETrackErrorFileJson.getParamsFromFile(null).get(key);
        long start = before == null ? 0 : Long.parseLong(before.toString());
        post("/console/task/BitlockerMeTrackTask?ViewName=EncryptionPrerequisitesIncompatibilityReportView");
        // TPMReportView is posted as a control. After both posts the counter has risen by exactly
        // 1.
        post("/console/task/BitlockerMeTrackTask?ViewName=TPMReportView");
        // The file holds the count as a string, so the expected value is a string too.
        assertEquals(String.valueOf(start + 1), BLMMETrackErrorFileJson.getParamsFromFile(null).get(key));
    }

    @Test
    void restoreHookRegeneratesCustomerMetaOnlyAfterAManualRestoreWithTheAddOnOn() {
        // A manual restore with the add-on on regenerates the customer meta. A scheduled restore
        // does not, and neither does a manual restore with the add-on off.
        String manual = "/console/event/restored?Restore.RESTORE_PERFORMED=true&Restore.TYPE_OF_RESTORE=MANUAL_RESTORE";
        String scheduled = "/console/event/restored?Restore.RESTORE_PERFORMED=true&Restore.TYPE_OF_RESTORE=SCHEDULED_BACKUP";
        String meta = "customer meta data blm_all_rec_key of customer 1";
        post("/console/addon?status=1");
        assertTrue(logged(() -> post(manual)).stream().anyMatch(m -> m.contains(meta)));
        assertFalse(logged(() -> post(scheduled)).stream().anyMatch(m -> m.contains(meta)));
        post("/console/addon?status=0");
        try {
            assertFalse(logged(() -> post(manual)).stream().anyMatch(m -> m.contains(meta)));
        } finally {
            // Runs in finally so the add-on is back on for other tests even when the assertion
            // fails.
            post("/console/addon?status=1");
        }

    }
}
