/*
 * Posts agent requests to the BitLocker servlet by action number, in the form an agent sends them,
 * then reads the tables to check what each action stored, replaced, moved to audit or refused.
 * post builds the query, sends the body and waits for the queue to go idle, so every assertion
 * sees finished processing. Small helpers build the JSON fixtures: drive identity, full drive
 * status, recovery keys encrypted with crypto key type 9, and TPM details. The add-on is turned on
 * before each test because refusedPosts and other test classes turn it off.
 */
package com.me.smp.bitlockermanagement.core.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import standin.TestServer;
import standin.TestServer.Reply;

/** The agent jobs A1–A11: posts to BitLockerServlet as an agent sends them, then the tables they leave. */
class AgentPostJobsTest {

    /**
     * Agent posts answer 403 while the add-on is off, and tests elsewhere leave it off for a time.
     */
    @BeforeEach
    void addOnOn() {
        assertEquals("true", TestServer.http("POST", "/console/addon?status=1", null).body());
    }

    private static long computer(String tag) {
        return TestServer.addComputer(tag + "-" + System.nanoTime(), "CORP");
    }

    /** Posts to the servlet for the computer (null = none) with extra query text; waits for the queue. */
    private static Reply post(int action, Long resourceId, String query, Object body) throws Exception {
        // Key protector ids are wrapped in braces, which are percent-encoded so the query stays a
        // valid URI. For example, kp_id={x} is sent as kp_id=%7Bx%7D.
        String path = "/bitlocker?actionToCall=" + action + (resourceId == null ? "" : "&resourceid=" + resourceId)
                + query.replace("{", "%7B").replace("}", "%7D");
        Reply reply = TestServer.http("POST", path, body == null ? null : body.toString());
        // Processing is queued, so the reply can come before the tables change. Waiting for an
        // idle queue makes later reads see the result.
        assertTrue(DCQueueHandler.awaitIdle());
        return reply;
    }

    /**
     * from holds the table and WHERE text, and params bind its placeholders.
     */
    private static long count(String from, Object... params) {
        return ((Number) TestServer.value("SELECT COUNT(*) FROM " + from, params)).longValue();
    }

    private static String newKey() {
        StringBuilder key = new StringBuilder();
        // Builds eight zero-padded six-digit groups joined by dashes, such as 004213-918000-...,
        // random so each test stores a distinct key.
        for (int i = 0; i < 8; i++) {
            key.append(i == 0 ? "" : "-").append(String.format("%06d", ThreadLocalRandom.current().nextInt(1000000)));
        }
        return key.toString();
    }

    private static JSONObject drive(String id, String letter) {
        // dip is built from the id, so it differs for each drive.
        return new JSONObject().put("device_id", id).put("drive_letter", letter).put("dip", "STORAGE\\VOLUME\\" + id);
    }

    /** A recovery key entry as the agent posts it: the password encrypted with the server's key type 9. */
    private static JSONObject key(String driveId, String letter, String kpId, String plain) {
        return drive(driveId, letter).put("key_protector_id", kpId)
                .put("recovery_password", ApiFactoryProvider.getCryptoAPI().encrypt(plain, 9));
    }

    /**
     * Only percentage and conversion vary. Everything else is fixed, including protectors 1 and 3,
     * which give two available-protector rows per drive.
     */
    private static JSONObject status(String id, String letter, int percentage, int conversion) {
        return drive(id, letter).put("version", 2).put("persistent_volume_id", "{pv-" + id + "}").put("volume_type", 0)
                .put("encryption_percentage", percentage).put("conversion_status", conversion).put("drive_format", "NTFS")
                .put("drive_size_in_bytes", 256000000000L).put("drive_size", "238 GB").put("protection_status", 1)
                .put("drive_type", 1).put("encryption_method", 6).put("encryption_flags", 0).put("lock_status", 0)
                .put("is_autounlock_enabled", false).put("available_key_protectors", new JSONArray().put(1).put(3));
    }

    private static Object keyOf(String kpId) {
        return TestServer.value("SELECT RECOVERY_KEY FROM BLMRecoveryKeyDetail WHERE KEY_PROTECTOR_ID = ?", kpId);
    }

    private static Object auditedKeyOf(String kpId) {
        return TestServer.value("SELECT RECOVERY_KEY FROM BLMRecoveryKeyDetailAudit WHERE KEY_PROTECTOR_ID = ?", kpId);
    }

    /** Posts one drive C: with one recovery key (action 2) and returns the plain key. */
    private static String driveWithKey(long res, String kpId) throws Exception {
        // Action 2 with one C: drive at 100% and conversion 1, plus one recovery key.
        String plain = newKey();
        JSONObject body = new JSONObject().put("resource_id", res + "")
                .put("bitlocker", new JSONArray().put(status("vol-c", "C:", 100, 1)))
                .put("recovery_key", new JSONArray().put(key("vol-c", "C:", kpId, plain)));
        assertEquals("Success", post(2, res, "&customerId=1", body).body());
        // The stored key equals the plain text, so the posted password is decrypted before it is
        // saved.
        assertEquals(plain, keyOf(kpId));
        return plain;
    }

    private static JSONObject tpm() {
        // All TPM fields are present and is_available is true, so the action 1 post stores a row.
        return new JSONObject().put("tpm", new JSONObject().put("is_available", true).put("is_activated", true).put("is_enabled", true)
                .put("is_owned", false).put("is_ready", true).put("manufacturer_id", 1229346816).put("manufacturer_id_txt", "IFX")
                .put("manufacturer_version", "7.63").put("spec_version", "2.0, 0, 1.16")
                .put("manufacturer_version_info", "SLB9670").put("physical_presence_version_info", "1.3"));
    }

    @Test
    void tpmDetailsAreStoredAndRemovedWhenNotAvailable() throws Exception {
        long res = computer("tpm");
        assertEquals("Success", post(1, res, "&customerId=1", tpm().put("resource_id", res + "")).body());
        Object[] row = TestServer.sql("SELECT IS_OWNED, MANUFACTURER_ID, SPEC_VERSION FROM BLMTPMDetail WHERE RESOURCE_ID = ?", res).get(0);
        // IS_OWNED and SPEC_VERSION read back as posted, and MANUFACTURER_ID reads back as a long.
        assertEquals(List.of(false, 1229346816L, "2.0, 0, 1.16"), List.of(row));

        // Posting is_available false removes the stored row.
        post(1, res, "&customerId=1", new JSONObject().put("resource_id", res + "").put("tpm", new JSONObject().put("is_available", false)));
        assertEquals(0, count("BLMTPMDetail WHERE RESOURCE_ID = ?", res));
    }

    @Test
    void driveStatusKeysAndPassphrasesFollowThePosts() throws Exception {
        long res = computer("drives");
        String plain = newKey();
        String kpD = "{kp-d-" + res + "}";
        String autoKey = "{au-" + res + "}";
        // The first post sends C: at 100% with conversion 2, D: at 40% with auto-unlock, a
        // recovery key on D: and a passphrase on C:.
        JSONObject first = new JSONObject().put("resource_id", res + "")
                .put("bitlocker", new JSONArray().put(status("vol-c", "C:", 100, 2))
                        .put(status("vol-d", "D:", 40, 2).put("is_autounlock_enabled", true).put("autounlock_key_protector_id", autoKey)))
                .put("recovery_key", new JSONArray().put(key("vol-d", "D:", kpD, plain)))
                .put("passphrase", new JSONArray().put(drive("vol-c", "C:").put("key_protector_id", "{pp-" + res + "}")));
        assertEquals("Success", post(2, res, "&customerId=1", first).body());

        List<Object[]> rows = TestServer.sql("SELECT d.DEVICE_ID, s.ENCRYPTION_PERCENTAGE, s.DRIVE_SIZE, s.IS_AUTOUNLOCK_ENABLED"
                + " FROM BitLockerDrive d JOIN BitLockerStatus s ON s.BLD_ID = d.BLD_ID WHERE d.RESOURCE_ID = ? ORDER BY d.DEVICE_ID", res);
        assertEquals(2, rows.size());
        // C: was posted at 100% with conversion 2 but reads 99. The second post, with conversion
        // 1, reads 100.
        assertEquals(List.of("vol-c", 99, 256000000000L, false), List.of(rows.get(0)));
        assertEquals(List.of("vol-d", 40, 256000000000L, true), List.of(rows.get(1)));
        assertEquals(autoKey, TestServer.value("SELECT AUTOUNLOCK_KEY FROM BLMAutoUnlock a JOIN BitLockerStatus s ON s.BS_ID = a.BS_ID"
                + " JOIN BitLockerDrive d ON d.BLD_ID = s.BLD_ID WHERE d.RESOURCE_ID = ?", res));
        // Two drives, each with protectors 1 and 3, give four rows.
        assertEquals(4, count("BLMAvailableKeyProtector a JOIN BitLockerDrive d ON d.BLD_ID = a.BLD_ID WHERE d.RESOURCE_ID = ?", res));
        assertEquals(plain, keyOf(kpD));
        // The passphrase is filed under the C: drive's link with protector type 8.
        assertEquals("vol-c", TestServer.value("SELECT d.DEVICE_ID FROM BLMPasswordDetail p JOIN BitLockerDriveToProtectorType k"
                + " ON k.BLD2KPT_ID = p.BLD2KPT_ID AND k.KPT_ID = 8 JOIN BitLockerDrive d ON d.BLD_ID = k.BLD_ID WHERE p.KEY_PROTECTOR_ID = ?", "{pp-" + res + "}"));

        // The second post lists only C:, at conversion 1, with no keys or passphrases.
        JSONObject second = new JSONObject().put("resource_id", res + "")
                .put("bitlocker", new JSONArray().put(status("vol-c", "C:", 100, 1)));
        post(2, res, "&customerId=1", second);
        assertEquals(List.of("vol-c", 100), List.of(TestServer.sql("SELECT d.DEVICE_ID, s.ENCRYPTION_PERCENTAGE FROM BitLockerDrive d"
                + " JOIN BitLockerStatus s ON s.BLD_ID = d.BLD_ID WHERE d.RESOURCE_ID = ?", res).get(0)));
        // D: is dropped. Its key leaves the live table but stays in audit, and C:'s passphrase row
        // remains.
        assertEquals(1, count("BitLockerDrive WHERE RESOURCE_ID = ?", res));
        assertNull(keyOf(kpD));
        assertEquals(plain, auditedKeyOf(kpD));
        assertEquals(1, count("BLMPasswordDetail WHERE KEY_PROTECTOR_ID = ?", "{pp-" + res + "}"));
    }

    @Test
    void recoveryKeysOnlyPostReplacesTheKeys() throws Exception {
        long res = computer("keys");
        String kpOld = "{kp-old-" + res + "}";
        String old = driveWithKey(res, kpOld);
        String kpNew = "{kp-new-" + res + "}";
        String fresh = newKey();
        JSONObject body = new JSONObject().put("resource_id", res + "").put("recovery_key", new JSONArray().put(key("vol-c", "C:", kpNew, fresh)));
        // Action 13 carries keys only. The old protector's key moves to audit and the new one
        // becomes live.
        assertEquals("Success", post(13, res, "&customerId=1", body).body());
        assertEquals(fresh, keyOf(kpNew));
        assertNull(keyOf(kpOld));
        assertEquals(old, auditedKeyOf(kpOld));
    }

    @Test
    void keyProtectorIsKnownOnlyWhenStoredAndNothingIsPending() throws Exception {
        long res = computer("known");
        String kp = "{kp-" + res + "}";
        // Action 3 answers is_available false before any key is stored.
        assertEquals("{\"is_available\":false}", post(3, res, "&customerId=1&kp_id=" + kp, null).body());
        driveWithKey(res, kp);
        // There is no pending queue row for the computer, so the check below can answer true.
        assertEquals(0, count("UESQueueBitLockerInfoExtn WHERE RESOURCE_ID = ?", res));
        assertEquals("{\"is_available\":true}", post(3, res, "&customerId=1&kp_id=" + kp, null).body());

        // A pending queue row alone turns the answer false even though the key is stored. The row
        // is deleted afterwards so it does not remain for this computer.
        TestServer.sql("INSERT INTO UESQueueBitLockerInfoExtn (RESOURCE_ID) VALUES (?)", res);
        assertEquals("{\"is_available\":false}", post(3, res, "&customerId=1&kp_id=" + kp, null).body());
        TestServer.sql("DELETE FROM UESQueueBitLockerInfoExtn WHERE RESOURCE_ID = ?", res);
    }

    @Test
    void postedKeyIsCheckedOrInserted() throws Exception {
        long res = computer("check");
        String kp = "{kp-" + res + "}";
        String plain = driveWithKey(res, kp);
        Object modified = TestServer.value("SELECT MODIFIED_TIME FROM BLMRecoveryKeyDetail WHERE KEY_PROTECTOR_ID = ?", kp);
        // The pause ensures any rewrite of the row would show a later MODIFIED_TIME.
        Thread.sleep(5);
        // Action 14 with the same key answers true and leaves MODIFIED_TIME unchanged.
        assertEquals("{\"is_available\":true}", post(14, res, "&customerId=1", key("vol-c", "C:", kp, plain).put("resource_id", res + "")).body());
        assertEquals(modified, TestServer.value("SELECT MODIFIED_TIME FROM BLMRecoveryKeyDetail WHERE KEY_PROTECTOR_ID = ?", kp));
        String changed = newKey();
        // A different key for the same protector answers true and replaces the stored key.
        assertEquals("{\"is_available\":true}", post(14, res, "&customerId=1", key("vol-c", "C:", kp, changed).put("resource_id", res + "")).body());
        assertEquals(changed, keyOf(kp));

        String kpNew = "{kp-e-" + res + "}";
        String fresh = newKey();
        // An unknown protector on a new drive E: is inserted.
        assertEquals("{\"is_available\":true}", post(14, res, "&customerId=1", key("vol-e", "E:", kpNew, fresh).put("resource_id", res + "")).body());
        assertEquals(fresh, keyOf(kpNew));

        String kpBad = "{kp-bad-" + res + "}";
        JSONObject corrupt = drive("vol-c", "C:").put("key_protector_id", kpBad).put("resource_id", res + "")
                .put("recovery_password", ApiFactoryProvider.getCryptoAPI().encrypt("not-a-key", 9));
        // Ciphertext of a non-key answers false and stores 000000 as the key.
        assertEquals("{\"is_available\":false}", post(14, res, "&customerId=1", corrupt).body());
        assertEquals("000000", keyOf(kpBad));
    }

    @Test
    void removedKeyMovesToAudit() throws Exception {
        long res = computer("removed");
        String kp = "{kp-" + res + "}";
        String plain = driveWithKey(res, kp);
        // Action 15 answers is_deleted true. The key leaves the live table, and its audit row
        // carries the computer's id.
        assertEquals("{\"is_deleted\":true}", post(15, res, "&customerId=1&kp_id=" + kp, null).body());
        assertNull(keyOf(kp));
        assertEquals(plain, auditedKeyOf(kp));
        assertEquals(res, ((Number) TestServer.value("SELECT RESOURCE_ID FROM BLMRecoveryKeyDetailAudit WHERE KEY_PROTECTOR_ID = ?", kp)).longValue());
    }

    @Test
    void appliedPoliciesAreRecordedAndCleared() throws Exception {
        long res = computer("policies");
        long bitLocker = ((Number) TestServer.value("INSERT INTO Policy (POLICY_NAME, POLICY_TYPE, STATUS, PLATFORM_ID)"
                + " VALUES (?, 'BitLocker', 2, 1) RETURNING POLICY_ID", "applied-" + res)).longValue();
        long other = ((Number) TestServer.value("INSERT INTO Policy (POLICY_NAME, POLICY_TYPE, STATUS, PLATFORM_ID)"
                + " VALUES (?, 'Other', 2, 1) RETURNING POLICY_ID", "other-" + res)).longValue();
        // Both policies belong to customer 1, so only POLICY_TYPE tells them apart.
        TestServer.sql("INSERT INTO PolicyToCustomerRel (POLICY_ID, CUSTOMER_ID) VALUES (?, 1), (?, 1)", bitLocker, other);
        JSONObject body = new JSONObject().put("resource_id", res + "")
                .put("policy_id", new JSONArray().put(bitLocker + "").put(other + "")).put("remarks", "applied");
        assertEquals("Success", post(7, res, "&customerId=1", body).body());
        // Only the BitLocker policy is recorded, with STATUS_ID 1 and the posted remarks. The
        // count of 1 below confirms the Other policy is skipped.
        assertEquals(List.of(bitLocker, 1, "applied"), List.of(TestServer.sql(
                "SELECT POLICY_ID, STATUS_ID, REMARKS FROM ResourcePolicy WHERE RESOURCE_ID = ?", res).get(0)));
        assertEquals(1, count("ResourcePolicy WHERE RESOURCE_ID = ?", res));

        // Action 9 clears all of the computer's ResourcePolicy rows.
        post(9, res, "&customerId=1", new JSONObject().put("resource_id", res + ""));
        assertEquals(0, count("ResourcePolicy WHERE RESOURCE_ID = ?", res));
    }

    @Test
    void agentErrorIsStored() throws Exception {
        long res = computer("error");
        JSONObject body = new JSONObject().put("resource_id", res + "").put("action", 3).put("description", "TPM not ready").put("error_code", "2150694912");
        assertEquals("Success", post(10, res, "&customerId=1", body).body());
        // REMARKS joins the action number and the description with " - ", and error_code is not
        // part of it.
        assertEquals(List.of(3, "3 - TPM not ready"), List.of(TestServer.sql("SELECT STATUS, REMARKS FROM ResToBLMErrorStatus WHERE RESOURCE_ID = ?", res).get(0)));
    }

    @Test
    void finishedRotationRemovesItsRequest() throws Exception {
        long res = computer("rotation");
        // Two pending rotation requests, one for each drive.
        TestServer.sql("INSERT INTO BLMChangeRecoveryKey (RESOURCE_ID, DRIVE_ID, DRIVE_LETTER, KEY_PROTECTOR_ID, VIEWED_TIME)"
                + " VALUES (?, 'vol-c', 'C:', '{kp}', 1), (?, 'vol-d', 'D:', '{kp2}', 1)", res, res);
        JSONObject body = new JSONObject().put("resource_id", res + "").put("drive_id", "vol-c").put("drive_letter", "C:");
        // Action 11 for C: removes only that drive's request and keeps D:'s.
        assertEquals("Success", post(11, res, "&customerId=1", body).body());
        assertEquals(List.of("vol-d"), List.of(TestServer.sql("SELECT DRIVE_ID FROM BLMChangeRecoveryKey WHERE RESOURCE_ID = ?", res).get(0)));
        assertEquals(1, count("BLMChangeRecoveryKey WHERE RESOURCE_ID = ?", res));
    }

    @Test
    void prerequisitesAreStoredAndUpdated() throws Exception {
        long res = computer("prereq");
        JSONObject details = new JSONObject().put("is_available", true).put("machine_type", 1).put("is_os_support", 1)
                .put("is_blm_affecting_gpo_available", true).put("bios_mode", 2).put("tpm_ownership", 1).put("overall_prerequisites", 1);
        assertEquals("Success", post(12, res, "&customerId=1", new JSONObject().put("resource_id", res + "").put("blm_details", details)).body());
        // machine_type is stored as DEVICE_TYPE.
        assertEquals(List.of(true, 1), List.of(TestServer.sql("SELECT IS_AVAILABLE, DEVICE_TYPE FROM BLMResourceDetail WHERE RESOURCE_ID = ?", res).get(0)));
        // is_blm_affecting_gpo_available true reads back as GPO_SUPPORT 2, and the other values
        // read back as posted.
        assertEquals(List.of(1, 2, 2, 1, 1), List.of(TestServer.sql("SELECT OS_SUPPORT, GPO_SUPPORT, BIOS_TYPE, TPM_STATUS, PREREQUISITE_STATUS"
                + " FROM BLMResourceDetailsExt WHERE RESOURCE_ID = ?", res).get(0)));

        details.put("is_available", false).put("tpm_ownership", 3).put("overall_prerequisites", 2);
        // Reposting updates the rows in place, and BLMResourceDetail keeps a single row.
        post(12, res, "&customerId=1", new JSONObject().put("resource_id", res + "").put("blm_details", details));
        assertEquals(false, TestServer.value("SELECT IS_AVAILABLE FROM BLMResourceDetail WHERE RESOURCE_ID = ?", res));
        assertEquals(List.of(3, 2), List.of(TestServer.sql("SELECT TPM_STATUS, PREREQUISITE_STATUS FROM BLMResourceDetailsExt WHERE RESOURCE_ID = ?", res).get(0)));
        assertEquals(1, count("BLMResourceDetail WHERE RESOURCE_ID = ?", res));
    }

    @Test
    void refusedPosts() throws Exception {
        long res = computer("refused");
        String name = (String) TestServer.value("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", res);
        JSONObject tpm = tpm();

        assertEquals("true", TestServer.http("POST", "/console/addon?status=0", null).body());
        // With the add-on off, both a data post and a query action answer 403.
        assertEquals(403, post(1, res, "&customerId=1", tpm.put("resource_id", res + "")).status());
        assertEquals(403, post(3, res, "&customerId=1&kp_id={x}", null).status());
        assertEquals("true", TestServer.http("POST", "/console/addon?status=1", null).body());

        // The same tpm object is reused with resource_id swapped for computer name and domain, so
        // the servlet must find the computer by name.
        tpm.remove("resource_id");
        tpm.put("computer_name", name).put("domain_name", "CORP");
        // A computer parameter containing ../ is refused, and so is a post with no computer
        // parameter or resource id. Neither one stores a row.
        assertEquals(403, post(1, null, "&customerId=1&computer=..%2F" + name + "&domain=CORP", tpm).status());
        assertEquals(403, post(1, null, "&customerId=1", tpm).status());
        assertEquals(0, count("BLMTPMDetail WHERE RESOURCE_ID = ?", res));

        // Without a customer the servlet takes the default customer (only an MSP server refuses).
        assertEquals("Success", post(1, null, "&computer=" + name + "&domain=corp", tpm).body());
        // The domain was posted as corp yet still matched the computer added under CORP.
        assertEquals(1, count("BLMTPMDetail WHERE RESOURCE_ID = ?", res));

        // An unknown computer: by name the servlet answers nothing; by id the queue drops the item.
        Reply unknown = post(1, null, "&customerId=1&computer=nobody-" + res + "&domain=CORP", tpm);
        // The reply is status 200 with an empty body.
        assertEquals(List.of(200, ""), List.of(unknown.status(), unknown.body()));
        // res + 1000000 is used as an id that no computer has.
        long noSuch = res + 1000000;
        assertEquals("Success", post(1, noSuch, "&customerId=1", tpm().put("resource_id", noSuch + "")).body());
        // The post still answers Success, but no row is stored for that id.
        assertEquals(0, count("BLMTPMDetail WHERE RESOURCE_ID = ?", noSuch));
    }
}
