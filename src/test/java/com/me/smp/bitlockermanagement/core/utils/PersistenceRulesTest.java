/*
 * Checks the module's data-provider and handler methods against a live database reached through
 * TestServer. Each test seeds rows with raw SQL, mostly through the drive and recoveryKey helpers,
 * then calls one module method and checks the resulting tables with direct queries. The database
 * and the DP singleton are shared by every test and never reset. Tests therefore keep apart by
 * giving each row a name that differs per call, and by comparing counts against a baseline read
 * first, as countsAreReadAsIntegers does. start runs before every test so the server is reachable
 * when the first test calls DP.
 */
package com.me.smp.bitlockermanagement.core.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.adventnet.persistence.DataObject;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyDriveBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyKPTBean;
import com.me.smp.bitlockermanagement.api.v1.model.BLMRecKeyResourceBean;
import com.me.smp.bitlockermanagement.core.dashboard.BLMGraphDataProducer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestServer;

/** The persistence rules the module's data code rests on, run through the module's own methods on PostgreSQL. */
class PersistenceRulesTest {
    /**
     * One provider instance is shared by all tests, and rows written through it stay between
     * tests.
     */
    private static final IBitLockerDataProvider DP = BitLockerDataProvider.getInstance();

    @BeforeAll
    static void start() {
        // A trivial query that makes the server connect once before any test. If the database
        // cannot be reached, the class setup fails instead of the first test.
        TestServer.value("SELECT 1");
    }

    private static String unique(String prefix) {
        // Rows persist across tests and runs, so names carry a nanoTime suffix, for example
        // "blm-policy-" followed by a long number, to avoid clashing with earlier rows.
        return prefix + "-" + System.nanoTime();
    }

    private static long num(String query, Object... params) {
        // Whatever numeric type the driver returns, for a COUNT(*) or a RETURNING id, is converted
        // to long, so it compares equal to long literals such as 1L.
        return ((Number) TestServer.value(query, params)).longValue();
    }

    /** A new policy's properties, as BitLockerPolicyBean.fetchProperties hands them to addBitlocker. */
    private static Properties policy(String name, int status, int gracePeriod) {
        // The values are boxed Integers, Longs and Booleans, and getBitlockerPolicy is later
        // checked against the same boxed types. A provider that read 3 back as a Long would fail
        // those equality checks.
        Properties p = new Properties();
        p.put("policyName", name);
        p.put("description", "desc " + name);
        p.put("policyType", "BitLocker");
        p.put("platformID", 1);
        // The caller picks actionType through status. countsAreReadAsIntegers relies on status 2
        // being counted under enc_published_policy.
        p.put("actionType", status);
        p.put("action", 1);
        p.put("createdUserID", 1L);
        p.put("modifiedUserID", 1L);
        p.put("driveTypeID", 3);
        p.put("encryptionLevel", 2);
        p.put("isDomainControllerSyncEnabled", true);
        p.put("isTPMWithPinEnabled", false);
        p.put("isMachineWithoutTPMEnabled", true);
        p.put("passwordGracePeriod", gracePeriod);
        p.put("recoveryKeyExpiryPeriod", 30);
        p.put("isRotationPeriodEnabled", false);
        p.put("withTPMkptID", 4);
        p.put("withoutTPMkptID", 8);
        p.put("encryptWin10AndAboveId", 7);
        p.put("encryptWin8_1AndBelowId", 4);
        return p;
    }

    /** A BitLocker drive with its status row; returns BLD_ID. */
    private static long drive(long resourceId, String deviceId, String letter, int encryptionMethod) {
        // Every drive belongs to customer 1, the customer that addBitlocker and the count queries
        // use. RETURNING hands back the generated key, so no second query is needed.
        long bld = num("INSERT INTO BitLockerDrive (RESOURCE_ID, CUSTOMER_ID, DEVICE_ID, DRIVE_LETTER) VALUES (?, 1, ?, ?) RETURNING BLD_ID", resourceId, deviceId, letter);
        // The persistent volume id is built from the device id, for example "{vol-devC-…}", so it
        // stays distinct per drive. Only the encryption method varies between callers.
        TestServer.sql("INSERT INTO BitLockerStatus (BLD_ID, DRIVE_LETTER, PERSISTENT_VOLUME_ID, VOLUME_TYPE, ENCRYPTION_STATUS, ENCRYPTION_METHOD) VALUES (?, ?, ?, 0, 1, ?)",
                bld, letter, "{vol-" + deviceId + "}", encryptionMethod);
        return bld;
    }

    /** A recovery-key protector (KPT 3) with one plain key on the drive; returns BLD2KPT_ID. */
    private static long recoveryKey(long bld, String keyProtectorId) {
        // The generated BLD2KPT_ID links the key detail row below to this drive's protector row.
        long bld2kpt = num("INSERT INTO BitLockerDriveToProtectorType (BLD_ID, KPT_ID) VALUES (?, 3) RETURNING BLD2KPT_ID", bld);
        // ENC_STATUS FALSE stores the key as plain text. The created time 1 and modified time 2
        // are fixed so that the key rows differ only by protector id.
        TestServer.sql("INSERT INTO BLMRecoveryKeyDetail (BLD2KPT_ID, KEY_PROTECTOR_ID, RECOVERY_KEY, ENC_STATUS, CREATED_TIME, MODIFIED_TIME) VALUES (?, ?, ?, FALSE, 1, 2)",
                bld2kpt, keyProtectorId, "111111-222222-333333-444444-555555-666666-777777-888888");
        return bld2kpt;
    }

    @Test
    void addBitlockerStoresAPolicyThatGetBitlockerPolicyReadsBack() throws Exception {
        String name = unique("blm-policy");
        // The false flag means a new policy is added, and the call returns its POLICY_ID. The
        // modify test passes true together with a policyID instead.
        Long id = DP.addBitlocker(policy(name, 0, 5), false, 1L, true);

        assertEquals(name, TestServer.value("SELECT POLICY_NAME FROM Policy WHERE POLICY_ID = ?", id));
        // One add writes a row to each of three tables: Policy, the BitLocker policy row and the
        // customer link.
        assertEquals(1L, num("SELECT COUNT(*) FROM BitLockerMgmtPolicy WHERE POLICY_ID = ?", id));
        assertEquals(1L, num("SELECT COUNT(*) FROM PolicyToCustomerRel WHERE POLICY_ID = ? AND CUSTOMER_ID = 1", id));

        Properties read = DP.getBitlockerPolicy(id, 1L);
        assertEquals(id, read.get("policyID"));
        assertEquals(name, read.get("policyName"));
        assertEquals("desc " + name, read.get("description"));
        assertEquals("BitLocker", read.get("policyType"));
        assertEquals(0, read.get("actionType"));
        assertEquals(1L, read.get("createdUserID"));
        // bitLockerPolicyID is generated, so it is compared with the stored key rather than with a
        // literal.
        assertEquals(TestServer.value("SELECT BITLOCKER_POLICY_ID FROM BitLockerMgmtPolicy WHERE POLICY_ID = ?", id), read.get("bitLockerPolicyID"));
        assertEquals(1, read.get("action"));
        assertEquals(3, read.get("driveTypeID"));
        assertEquals(2, read.get("encryptionLevel"));
        assertEquals(true, read.get("isDomainControllerSyncEnabled"));
        assertEquals(false, read.get("isTPMWithPinEnabled"));
        assertEquals(true, read.get("isMachineWithoutTPMEnabled"));
        assertEquals(5, read.get("passwordGracePeriod"));
        assertEquals(30, read.get("recoveryKeyExpiryPeriod"));
        assertEquals(4, read.get("withTPMkptID"));
        assertEquals(8, read.get("withoutTPMkptID"));
        assertEquals(7, read.get("encryptWin10AndAboveId"));
        // Only driveTypeID 3 was put in, yet selectedDriveType reads back as the values 1 and 2.
        // The copy is sorted so the check does not depend on the order in which the provider
        // builds the list.
        assertEquals(List.of(1, 2), new ArrayList<>((List<?>) read.get("selectedDriveType")).stream().sorted().toList());
    }

    @Test
    void modifyingAPolicyWritesOnlyItsChangedLoadedRows() throws Exception {
        // The other policy exists first, so a modify that wrote beyond its own loaded rows would
        // show up in this policy's version or action.
        Long other = DP.addBitlocker(policy(unique("blm-other"), 0, 5), false, 1L, true);
        Long id = DP.addBitlocker(policy(unique("blm-modify"), 0, 5), false, 1L, true);
        Properties change = policy(unique("blm-modified"), 1, 9);
        change.put("policyID", id);
        change.put("action", 2);

        // With true and a policyID present, addBitlocker updates that policy and returns the same
        // id instead of inserting a new one.
        assertEquals(id, DP.addBitlocker(change, true, 1L, true));
        assertEquals(change.get("policyName"), TestServer.value("SELECT POLICY_NAME FROM Policy WHERE POLICY_ID = ?", id));
        // POLICY_VERSION goes from 1 to 2 on this one modify.
        assertEquals(2L, num("SELECT POLICY_VERSION FROM Policy WHERE POLICY_ID = ?", id));
        assertEquals(2L, num("SELECT ACTION FROM BitLockerMgmtPolicy WHERE POLICY_ID = ?", id));
        assertEquals(9L, num("SELECT PASSWORD_GRACE_PERIOD FROM BitLockerMgmtPolicy WHERE POLICY_ID = ?", id));
        // The untouched policy keeps version 1 and action 1.
        assertEquals(1L, num("SELECT POLICY_VERSION FROM Policy WHERE POLICY_ID = ?", other));
        assertEquals(1L, num("SELECT ACTION FROM BitLockerMgmtPolicy WHERE POLICY_ID = ?", other));
    }

    @Test
    void joinedStatusReadIsSplitIntoRowsPerTable() throws Exception {
        long pc = TestServer.addComputer(unique("split-pc"), "WORKGROUP");
        long bld = drive(pc, unique("dev"), "C:", 6);
        long bs = num("SELECT BS_ID FROM BitLockerStatus WHERE BLD_ID = ?", bld);
        TestServer.sql("INSERT INTO BLMAvailableKeyProtector (BLD_ID, KPT_ID) VALUES (?, 1), (?, 3)", bld, bld);
        TestServer.sql("INSERT INTO BLMAutoUnlock (BS_ID, AUTOUNLOCK_KEY) VALUES (?, 'au-key')", bs);
        // The bare drive has only its status row, with no protector or auto-unlock rows, for the
        // absent-table case below.
        long bare = drive(pc, unique("dev"), "D:", 6);

        // The one joined read comes back split per table: one status row, two protector rows and
        // one auto-unlock row keyed by the same BS_ID.
        DataObject status = DP.getBLStatusForDrive(bld);
        assertEquals(1, count(status.getRows("BitLockerStatus")));
        assertEquals(2, count(status.getRows("BLMAvailableKeyProtector")));
        assertEquals(1, count(status.getRows("BLMAutoUnlock")));
        assertEquals(bs, status.getFirstValue("BLMAutoUnlock", "BS_ID"));

        DataObject bareStatus = DP.getBLStatusForDrive(bare);
        assertEquals(1, count(bareStatus.getRows("BitLockerStatus")));
        // A table with no joined rows is missing from the DataObject altogether, not present and
        // empty.
        assertFalse(bareStatus.containsTable("BLMAvailableKeyProtector"));
        assertFalse(bareStatus.containsTable("BLMAutoUnlock"));
    }

    private static int count(Iterator<?> it) {
        int n = 0;
        // Counting happens in the loop header and the body is empty. The iterator is used up by
        // the count.
        for (; it.hasNext(); it.next()) n++;
        return n;
    }

    @Test
    void recoveryKeysAreSortedToTheirDrivesByGetRowsWithCriteria() throws Exception {
        long pc = TestServer.addComputer(unique("keys-pc"), "WORKGROUP");
        String devC = unique("devC"), devD = unique("devD");
        String keyC = unique("KP-C"), keyD = unique("KP-D"), keyAudit = unique("KP-A");
        recoveryKey(drive(pc, devC, "C:", 6), keyC);
        recoveryKey(drive(pc, devD, "D:", 6), keyD);
        // The audited key is filed under devD only, so it must join the live key of devD and not
        // that of devC.
        TestServer.sql("INSERT INTO BLMRecoveryKeyDetailAudit (RESOURCE_ID, CUSTOMER_ID, DRIVE_ID, KEY_PROTECTOR_ID, RECOVERY_KEY, CREATED_TIME, MODIFIED_TIME) VALUES (?, 1, ?, ?, 'k', 1, 2)",
                pc, devD, keyAudit);

        // With the string filters empty, the call returns one resource bean for pc, with both
        // drives and their keys sorted under them.
        List<BLMRecKeyResourceBean> all = DP.getKeyProtectorIds(pc, "", 0L, "", 0L, "", 0, 50, true);
        assertEquals(1, all.size());
        assertEquals(List.of(keyC), keys(all.get(0), devC));
        // Under devD the live key comes before the audited one.
        assertEquals(List.of(keyD, keyAudit), keys(all.get(0), devD));

        // The search text is lower-cased, so the match ignores case. It also drops the drive whose
        // keys don't match, leaving only devD.
        List<BLMRecKeyResourceBean> found = DP.getKeyProtectorIds(pc, "", 0L, "", 0L, keyD.toLowerCase(), 0, 50, true);
        assertEquals(1, found.get(0).getDriveList().size());
        assertEquals(List.of(keyD), keys(found.get(0), devD));
    }

    private static List<String> keys(BLMRecKeyResourceBean resource, String deviceId) {
        List<String> keys = new ArrayList<>();
        for (BLMRecKeyDriveBean d : resource.getDriveList()) {
            // Only keys under the drive with this device id are collected. An unknown device id
            // gives an empty list.
            if (d.getDriveID().equals(deviceId)) for (BLMRecKeyKPTBean k : d.getKeyprotectorList()) keys.add(k.getKey());
        }
        return keys;
    }

    @Test
    void deletingADriveByCriteriaCascadesToItsChildrenAfterAuditingItsKeys() throws Exception {
        long pc = TestServer.addComputer(unique("cascade-pc"), "WORKGROUP");
        String devC = unique("devC"), keyC = unique("KP-C");
        long bldC = drive(pc, devC, "C:", 6);
        long bld2kpt = recoveryKey(bldC, keyC);
        TestServer.sql("INSERT INTO BLMAvailableKeyProtector (BLD_ID, KPT_ID) VALUES (?, 3)", bldC);
        long bldD = drive(pc, unique("devD"), "D:", 6);
        recoveryKey(bldD, unique("KP-D"));

        // The drive is picked by computer and device id. The second drive on the same computer
        // must survive.
        DP.deleteResourceDriveDetails(pc, devC);

        assertEquals(0L, num("SELECT COUNT(*) FROM BitLockerDrive WHERE BLD_ID = ?", bldC));
        assertEquals(0L, num("SELECT COUNT(*) FROM BitLockerStatus WHERE BLD_ID = ?", bldC));
        assertEquals(0L, num("SELECT COUNT(*) FROM BitLockerDriveToProtectorType WHERE BLD_ID = ?", bldC));
        assertEquals(0L, num("SELECT COUNT(*) FROM BLMRecoveryKeyDetail WHERE BLD2KPT_ID = ?", bld2kpt));
        assertEquals(0L, num("SELECT COUNT(*) FROM BLMAvailableKeyProtector WHERE BLD_ID = ?", bldC));
        // The deleted key now exists as exactly one audit row, so the audit write runs before the
        // cascade removes the key.
        assertEquals(1L, num("SELECT COUNT(*) FROM BLMRecoveryKeyDetailAudit WHERE RESOURCE_ID = ? AND DRIVE_ID = ? AND KEY_PROTECTOR_ID = ?", pc, devC, keyC));
        // The key of the sibling drive is still reachable through its protector row.
        assertEquals(1L, num("SELECT COUNT(*) FROM BLMRecoveryKeyDetail k JOIN BitLockerDriveToProtectorType t ON t.BLD2KPT_ID = k.BLD2KPT_ID WHERE t.BLD_ID = ?", bldD));
    }

    @Test
    void updatesAndDeletesWithJoinsTouchOnlyTheJoinedRows() throws Exception {
        long pc = TestServer.addComputer(unique("join-pc"), "WORKGROUP");
        long otherPc = TestServer.addComputer(unique("join-other"), "WORKGROUP");
        long bld2kpt = recoveryKey(drive(pc, unique("dev"), "C:", 6), unique("KP"));
        long otherBld2kpt = recoveryKey(drive(otherPc, unique("dev"), "C:", 6), unique("KP"));
        // Both audit rows have identical values apart from RESOURCE_ID, so only the resource
        // condition can tell them apart.
        TestServer.sql("INSERT INTO BLMRecoveryKeyDetailAudit (RESOURCE_ID, CUSTOMER_ID, DRIVE_ID, KEY_PROTECTOR_ID, RECOVERY_KEY) VALUES (?, 1, 'd', 'k', 'k'), (?, 1, 'd', 'k', 'k')", pc, otherPc);

        // The removed time is set on the key detail row, reached through drive and protector, and
        // on the audit row, but only for pc.
        DP.updateResRemovedTimeForRecKey(1L, pc);
        assertNotNull(TestServer.value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetail WHERE BLD2KPT_ID = ?", bld2kpt));
        assertNotNull(TestServer.value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetailAudit WHERE RESOURCE_ID = ?", pc));
        assertNull(TestServer.value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetail WHERE BLD2KPT_ID = ?", otherBld2kpt));
        assertNull(TestServer.value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetailAudit WHERE RESOURCE_ID = ?", otherPc));

        Long oldPolicy = DP.addBitlocker(policy(unique("rp-old"), 2, 5), false, 1L, true);
        Long newPolicy = DP.addBitlocker(policy(unique("rp-new"), 2, 5), false, 1L, true);
        long foreign = num("INSERT INTO Policy (POLICY_NAME, POLICY_TYPE) VALUES (?, 'Other') RETURNING POLICY_ID", unique("rp-foreign"));
        TestServer.sql("INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (?, 1)", foreign);
        // pc holds the old BitLocker policy and a policy of another type, and otherPc holds the
        // old policy too.
        for (Object[] rp : new Object[][]{{pc, oldPolicy}, {pc, foreign}, {otherPc, oldPolicy}}) {
            TestServer.sql("INSERT INTO ResourcePolicy (RESOURCE_ID, POLICY_ID, STATUS_ID) VALUES (?, ?, 1)", rp);
        }

        // The body has the same shape as the agent's applied-policy report. Only the BitLocker
        // policies of this resource are replaced.
        BitLockerHandler.getInstance().addOrUpdateComputerPolicyDetails(
                "{\"resource_id\":\"" + pc + "\",\"policy_id\":[\"" + newPolicy + "\"],\"remarks\":\"applied\"}", 1L);
        List<Object> left = new ArrayList<>();
        for (Object[] r : TestServer.sql("SELECT POLICY_ID FROM ResourcePolicy WHERE RESOURCE_ID = ? ORDER BY POLICY_ID", pc)) left.add(r[0]);
        // Policy ids are generated, so min and max give the ascending order that the ORDER BY
        // query returns.
        assertEquals(List.of(Math.min(newPolicy, foreign), Math.max(newPolicy, foreign)), left);
        // The same old policy on the other computer keeps its row.
        assertEquals(1L, num("SELECT COUNT(*) FROM ResourcePolicy WHERE RESOURCE_ID = ? AND POLICY_ID = ?", otherPc, oldPolicy));
    }

    @Test
    void countsAreReadAsIntegers() throws Exception {
        // The database is shared, so the count is read as a baseline first. Assigning it to int
        // and comparing with int values passes only when the counts come back as Integer.
        int published = DP.getPolicyCountByStatus(null, 1L, "enc_published_policy").get("enc_published_policy");
        DP.addBitlocker(policy(unique("count-policy"), 2, 5), false, 1L, true);
        assertEquals(published + 1, DP.getPolicyCountByStatus(null, 1L, "enc_published_policy").get("enc_published_policy"));
        // The grace period is close to Integer.MAX_VALUE (2,147,483,647), so a maximum held in a
        // narrower type would not read back equal. The check holds while no stored policy has a
        // larger grace period.
        DP.addBitlocker(policy(unique("count-grace"), 2, 2_000_000_000), false, 1L, true);
        assertEquals(2_000_000_000, DP.getPolicyCountByStatus(null, 1L, "max_grace_period").get("max_grace_period"));

        Properties graph = new Properties();
        graph.put("custId", 1L);
        graph.put("techId", 1L);
        long before = xtsAes128Drives(graph);
        long pc = TestServer.addComputer(unique("graph-pc"), "WORKGROUP");
        // Managed, available and BitLocker-agent rows are all added before the two method-6
        // drives, so the graph counts the drives and the value rises by exactly 2.
        TestServer.sql("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", pc);
        TestServer.sql("INSERT INTO BLMResourceDetail (RESOURCE_ID, IS_AVAILABLE) VALUES (?, TRUE)", pc);
        TestServer.sql("INSERT INTO UESAgentStatusToResource (RESOURCE_ID, ADD_ON_ID, STATUS) SELECT ?, ADD_ON_ID, '1' FROM AddOns WHERE ADD_ON_NAME = 'BitLocker'", pc);
        drive(pc, unique("dev"), "C:", 6);
        drive(pc, unique("dev"), "D:", 6);
        assertEquals(before + 2, xtsAes128Drives(graph));
    }

    /** Value of the XTS-AES 128 (method 6) entry of the encryption-method graph, 0 when absent. */
    private static long xtsAes128Drives(Properties graph) {
        var entries = BLMGraphDataProducer.getInstance().getEncryptionMethodGraphEntries(graph);
        // A null entry list is read as no drives, so the baseline can start at 0.
        if (entries == null) return 0;
        // Only entries whose action link ends in "=6" are summed.
        return entries.stream().filter(e -> e.getActionLink().endsWith("=6")).mapToLong(e -> e.getValue()).sum();
    }
}
