/*
 * Exercises the recovery-key endpoints against computers whose agent data is posted through
 * TestServer.agent. Each test builds its own computer with computer(), then checks results over
 * REST, by SQL, or through files under the installation directory. The add-on is switched on once
 * before all tests. Tests that change a SyM parameter restore it in a finally block, so later
 * tests start from the same state. Each drive's recovery password is posted encrypted by the
 * crypto API, and the reveal and export tests expect the plain KEY back.
 */
package com.me.smp.bitlockermanagement.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Base64;
import java.util.List;
import java.util.UUID;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import standin.TestServer;
import standin.TestServer.Reply;

/** R17–R24: per-computer summary, finding and revealing recovery keys, rotation, reports, export and retention, on data agents posted. */
class RecoveryKeyJobsTest {
    private static final String API = "/api/bitlocker";
    /**
     * Plain recovery password every computer posts, in encrypted form; reveal and export must
     * return it unchanged.
     */
    private static final String KEY = "111111-222222-333333-444444-555555-666666-777777-888888";

    /** A managed, security-managed computer whose agent posted TPM, prerequisites and one drive C: with one recovery key. */
    private record Pc(long id, String name, String drive, String kpId) {
    }

    /**
     * Runs once before any computer() call; the console answers the text "true" for the switch.
     */
    @BeforeAll
    static void addOnOn() {
        assertEquals("true", TestServer.http("POST", "/console/addon?status=1", null).body());
    }

    /**
     * Adds a computer and marks it security-managed. It then posts three agent messages in order:
     * TPM (action 1), prerequisites (action 12), and drives with keys (action 2).
     * prerequisitesFail puts 2 instead of 1 in is_os_support, tpm_ownership and
     * overall_prerequisites, which the summary and category tests see as failing
     * bitlocker_disabled and tpm_ownership. Returns the ids that later lookups need.
     */
    private static Pc computer(String prefix, boolean prerequisitesFail) throws Exception {
        String name = prefix + "-" + System.nanoTime();
        long id = TestServer.addComputer(name, "CORP");
        TestServer.sql("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", id);
        String rid = "{\"resource_id\":\"" + id + "\",";
        String drive = "VOL-" + name;
        // A braced uppercase GUID, distinct per computer, so KEY_PROTECTOR_ID lookups and searches
        // find exactly one key.
        String kpId = "{" + UUID.randomUUID().toString().toUpperCase() + "}";
        agent(1, id, rid + "\"tpm\":{\"is_available\":true,\"is_activated\":true,\"is_enabled\":true,\"is_owned\":true,\"is_ready\":true,"
                + "\"manufacturer_id\":1229346816,\"manufacturer_id_txt\":\"IFX\",\"manufacturer_version\":\"7.63\",\"spec_version\":\"2.0, 0, 1.16\","
                + "\"manufacturer_version_info\":\"SLB9670\",\"physical_presence_version_info\":\"1.3\"}}");
        int fail = prerequisitesFail ? 2 : 1;
        agent(12, id, rid + "\"blm_details\":{\"is_available\":true,\"machine_type\":1,\"is_os_support\":" + fail
                + ",\"is_blm_affecting_gpo_available\":false,\"bios_mode\":2,\"tpm_ownership\":" + fail + ",\"overall_prerequisites\":" + fail + "}}");
        // Repeated in both the drive entry and the key entry so both describe the same volume.
        String where = "\"device_id\":\"" + drive + "\",\"drive_letter\":\"C:\",\"dip\":\"PCI-" + name + "\"";
        agent(2, id, rid + "\"bitlocker\":[{" + where + ",\"version\":2,\"persistent_volume_id\":\"{P-" + name + "}\",\"volume_type\":0,"
                + "\"encryption_percentage\":100,\"conversion_status\":1,\"drive_format\":\"NTFS\",\"drive_size_in_bytes\":256000000000,"
                + "\"drive_size\":\"256 GB\",\"protection_status\":1,\"drive_type\":3,\"encryption_method\":6,\"encryption_flags\":0,"
                + "\"lock_status\":0,\"is_autounlock_enabled\":false,\"available_key_protectors\":[1,3]}],"
                + "\"recovery_key\":[{" + where + ",\"key_protector_id\":\"" + kpId + "\",\"recovery_password\":\""
                + ApiFactoryProvider.getCryptoAPI().encrypt(KEY, 9) + "\"}]}");
        return new Pc(id, name, drive, kpId);
    }

    /**
     * Each agent post must answer exactly "Success", so a rejected message stops the test inside
     * computer().
     */
    private static void agent(int action, long id, String body) {
        assertEquals("Success", TestServer.agent(action, id, body).body());
    }

    /**
     * Maps the GUID to the numeric RECOVERY_KEY_ID, which the reveal body and the kptID filter
     * take instead of the GUID.
     */
    private static long keyRow(Pc pc) {
        return ((Number) TestServer.value("SELECT RECOVERY_KEY_ID FROM BLMRecoveryKeyDetail WHERE KEY_PROTECTOR_ID = ?", pc.kpId())).longValue();
    }

    private static JSONObject ok(Reply r) {
        assertEquals(200, r.status(), r.body());
        return new JSONObject(r.body());
    }

    @Test
    void computerSummaryShowsDrivesKeysTpmAndPrerequisites() throws Exception {
        Pc pc = computer("sum", true);
        JSONObject s = ok(TestServer.http("GET", API + "/blmdrivereports/" + pc.id(), null));
        assertEquals(pc.name(), s.getString("resourceName"));
        JSONObject drive = s.getJSONArray("driveDetails").getJSONObject(0);
        assertEquals("C:", drive.getString("driveName"));
        assertEquals(1, drive.getInt("encryptionStatusId"));
        assertEquals(pc.kpId(), drive.getJSONArray("keyProtectorIds").getJSONObject(0).getString("keyProtectorId"));
        // The posted spec_version "2.0, 0, 1.16" is reported as its first part, 2.0.
        assertEquals("2.0", s.getJSONArray("availabletpm").getJSONObject(0).getString("specVersion"));
        // Only failing categories are listed, and with prerequisitesFail true they are these two.
        assertEquals("[\"bitlocker_disabled\",\"tpm_ownership\"]", s.getJSONArray("prerequisites").toString());
    }

    @Test
    void findsKeyEntriesByPartOfIdAndByFilters() throws Exception {
        Pc pc = computer("find", false);
        // substring(1, 19) skips the brace and keeps 18 characters, enough to match this key. The
        // 4-character search below yields keyprotectorids as null.
        JSONArray found = ok(TestServer.http("GET", API + "/keyprotectorids?kptID=" + pc.kpId().substring(1, 19), null)).getJSONArray("keyprotectorids");
        assertEquals(1, found.length());
        assertEquals(pc.id(), found.getJSONObject(0).getLong("resourceId"));
        assertTrue(ok(TestServer.http("GET", API + "/keyprotectorids?kptID=" + pc.kpId().substring(1, 5), null)).isNull("keyprotectorids"));

        // bldID is taken from this listing and reused as a filter below.
        JSONObject drive = ok(TestServer.http("GET", API + "/keyprotectorlist?resourceID=" + pc.id(), null))
                .getJSONArray("resourceList").getJSONObject(0).getJSONArray("driveList").getJSONObject(0);
        assertEquals(pc.kpId(), drive.getJSONArray("keyprotectorList").getJSONObject(0).getString("key"));
        // All six filters filled narrows to the key; none filled is refused.
        String all = "/keyprotectorlist?resourceID=" + pc.id() + "&resourceName=" + pc.name() + "&bldID=" + drive.getLong("bldID")
                + "&driveName=C:&kptID=" + keyRow(pc) + "&key=" + pc.kpId().substring(1, 9);
        // The key filter takes the first 8 hex digits of the GUID, while kptID takes the
        // RECOVERY_KEY_ID row id.
        assertEquals(1, ok(TestServer.http("GET", API + all, null)).getJSONArray("resourceList").length());
        assertEquals(400, TestServer.http("GET", API + "/keyprotectorlist", null).status());
    }

    @Test
    void revealsKeyOnlyWithTheSignedInUsersPassword() throws Exception {
        Pc pc = computer("reveal", false);
        // The usage file may not exist yet; viewedCount then reads 0.
        Path usage = Paths.get(SyMUtil.getInstallationDir(), "conf", "BLMMEData.json");
        long before = viewedCount(usage);
        String body = "{\"computer\":\"" + pc.name() + "\",\"resourceId\":" + pc.id() + ",\"id\":" + keyRow(pc)
                + ",\"auditEnabled\":false,\"resourceStatus\":61,\"password\":\"%s\"}";
        // The password is sent as Base64 of UTF-16LE bytes. "admin" matches the default caller
        // here and unlocks the decrypted KEY.
        JSONObject key = ok(TestServer.http("POST", API + "/recoverypasswords", String.format(body, utf16("admin")))).getJSONObject("recoverypassword");
        assertEquals(pc.kpId(), key.getString("keyProtectorId"));
        assertEquals(KEY, key.getString("recoveryKey"));
        // The viewed-key counter is kept under the customer.
        assertEquals(before + 1, viewedCount(usage));

        // A wrong password gets 401 and reveals nothing.
        assertEquals(401, TestServer.http("POST", API + "/recoverypasswords", String.format(body, utf16("wrong"))).status());
        // A computer that is still managed has no key under status -1 (no longer managed).
        assertEquals(204, TestServer.http("POST", API + "/recoverypasswords", String.format(body, utf16("admin")).replace("61", "-1")).status());
    }

    /**
     * Each character becomes two little-endian bytes, so "admin" is 10 bytes before Base64.
     */
    private static String utf16(String text) {
        return Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_16LE));
    }

    /**
     * Reads rec_key_viewed["1"], a number stored as text. A missing file, object or entry counts
     * as 0, so a first reveal moves the count from 0 to 1.
     */
    private static long viewedCount(Path usage) throws Exception {
        if (!Files.exists(usage)) return 0;
        JSONObject viewed = new JSONObject(Files.readString(usage)).optJSONObject("rec_key_viewed");
        return viewed == null ? 0 : Long.parseLong(viewed.optString("1", "0"));
    }

    @Test
    void rotationIsRecordedOnlyWhenTheServerAllowsIt() throws Exception {
        // Switching the add-on on copies the shipped product setting into the SyM parameter.
        TestServer.http("POST", "/console/addon?status=1", null);
        // Checked directly so the rotation steps below start from an allowed state.
        assertEquals("true", SyMUtil.getSyMParameter("blm_ondemand_change_recovery_key"));
        Pc pc = computer("rotate", false);
        // The format argument is the drive letter; the rest names this computer's real drive and
        // key.
        String body = "{\"resourceId\":" + pc.id() + ",\"driveId\":\"" + pc.drive() + "\",\"kptId\":\"" + pc.kpId() + "\",\"driveLetter\":\"%s\"}";
        // Counts rotation requests recorded for this computer and key on C:.
        String rows = "SELECT COUNT(*) FROM BLMChangeRecoveryKey WHERE RESOURCE_ID = ? AND KEY_PROTECTOR_ID = ? AND DRIVE_LETTER = 'C:'";
        try {
            // When allowed, proceed is true and exactly one row is recorded. D:, which is not the
            // key's drive, gets 400.
            assertTrue(ok(TestServer.http("POST", API + "/changeRecoveryKey", String.format(body, "C:"))).getBoolean("proceed"));
            assertEquals(1L, ((Number) TestServer.value(rows, pc.id(), pc.kpId())).longValue());
            assertEquals(400, TestServer.http("POST", API + "/changeRecoveryKey", String.format(body, "D:")).status());

            // Clearing the row lets the disallowed attempt below be recognized by a count of 0.
            TestServer.sql("DELETE FROM BLMChangeRecoveryKey WHERE RESOURCE_ID = ?", pc.id());
            SyMUtil.updateSyMParameter("blm_ondemand_change_recovery_key", "false");
            assertFalse(ok(TestServer.http("POST", API + "/changeRecoveryKey", String.format(body, "C:"))).getBoolean("proceed"));
            assertEquals(0L, ((Number) TestServer.value(rows, pc.id(), pc.kpId())).longValue());
        } finally {
            // Restores the value the add-on switch set, so other tests see rotation allowed.
            SyMUtil.updateSyMParameter("blm_ondemand_change_recovery_key", "true");
        }
    }

    @Test
    void onDemandRequestRefusesOtherModules() throws Exception {
        Pc pc = computer("ondemand", false);
        // The on-demand answer is text/plain.
        assertEquals(400, TestServer.text(API + "/ondemand?moduleID=1&groupID=" + pc.id()).status());
        // moduleID 2 is accepted where 1 was refused; for this computer the text reply is "false".
        Reply r = TestServer.text(API + "/ondemand?moduleID=2&groupID=" + pc.id());
        assertEquals(200, r.status());
        assertEquals("false", r.body());
    }

    @Test
    void prerequisiteCategoriesCountFailingComputers() throws Exception {
        // The counts are global, so the test compares before and after adding one failing computer
        // rather than absolute values.
        JSONObject before = ok(TestServer.http("GET", API + "/prerequisite/categories", null));
        computer("prereq", true);
        JSONObject after = ok(TestServer.http("GET", API + "/prerequisite/categories", null));
        assertEquals(before.getInt("totalPrerequisitesFailedMachineCount") + 1, after.getInt("totalPrerequisitesFailedMachineCount"));
        for (String category : new String[]{"bitlocker_disabled", "tpm_ownership"}) {
            assertEquals(count(before, category) + 1, count(after, category), category);
        }
        // prerequisitesFail does not touch wmi_failed, so its count must not move.
        assertEquals(count(before, "wmi_failed"), count(after, "wmi_failed"));
    }

    /**
     * A category absent from the list counts as 0, so one appearing for the first time still
     * compares as 0 to 1.
     */
    private static int count(JSONObject categories, String name) {
        JSONArray beans = categories.getJSONArray("blmPrerequisitesBeans");
        for (int i = 0; i < beans.length(); i++) {
            if (beans.getJSONObject(i).getString("name").equals(name)) return beans.getJSONObject(i).getInt("count");
        }
        return 0;
    }

    @Test
    void exportWritesCsvFilesOnlyWhenAllowed() throws Exception {
        Pc pc = computer("export", false);
        // With the parameter false, the reply body is the refusal text; the status is not checked.
        SyMUtil.updateSyMParameter("blm_export_all_rec_key", "false");
        assertEquals("This operation is not allowed", TestServer.http("GET", API + "/exportAllRecKey", null).body());
        try {
            SyMUtil.updateSyMParameter("blm_export_all_rec_key", "true");
            // Export runs only while the parameter is true. The finally block resets it to false,
            // the value this test set first.
            assertEquals(200, TestServer.http("GET", API + "/exportAllRecKey", null).status());
        } finally {
            SyMUtil.updateSyMParameter("blm_export_all_rec_key", "false");
        }
        // Expected CSV row: name, a status label, drive letter, the GUID without braces
        // (characters 1 to 36), the plain key, and an encryption label.
        String line = pc.name() + ",dc.security_addon.component.yet_to_enable,C:," + pc.kpId().substring(1, 37) + "," + KEY + ",blm.status.fully_encrypted";
        // The file name is not known, so every .csv under BLMRecKey/admin__ID__1/1 is searched for
        // the row.
        try (Stream<Path> files = Files.walk(Paths.get(SyMUtil.getInstallationDir(), "BLMRecKey", "admin__ID__1", "1"))) {
            assertTrue(files.filter(f -> f.toString().endsWith(".csv")).anyMatch(f -> read(f).contains(line)), line);
        }
    }

    /**
     * Wraps the checked exception so read can be called inside the stream lambda.
     */
    private static String read(Path f) {
        try {
            return Files.readString(f);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    void retentionSettingIsReadAndChangedAndStampsKeysOfRemovedComputers() throws Exception {
        Pc kept = computer("retain-kept", false);
        Pc gone = computer("retain-gone", false);
        // Deleting only the ManagedComputer row makes gone a removed computer while its key rows
        // stay.
        TestServer.sql("DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?", gone.id());
        String stamp = "SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetail WHERE KEY_PROTECTOR_ID = ?";
        try {
            // With removeOldRecKey false, turning retention off changes the setting but stamps
            // nothing.
            assertFalse(ok(TestServer.http("POST", API + "/retainRecoveryKey", "{\"retainRecoveryKeyEnabled\":false,\"removeOldRecKey\":false}")).getBoolean("retainRecoveryKeyEnabled"));
            assertFalse(ok(TestServer.http("GET", API + "/retainRecoveryKey", null)).getBoolean("retainRecoveryKeyEnabled"));
            assertNull(TestServer.value(stamp, gone.kpId()));

            // removeOldRecKey true stamps RESOURCE_REMOVED_TIME only on keys of removed computers.
            // The reply echoes the setting as text in paramValue.
            JSONObject set = ok(TestServer.http("POST", API + "/retainRecoveryKey", "{\"retainRecoveryKeyEnabled\":false,\"removeOldRecKey\":true}"));
            assertEquals("false", set.getString("paramValue"));
            assertNotNull(TestServer.value(stamp, gone.kpId()));
            assertNull(TestServer.value(stamp, kept.kpId()));
        } finally {
            // Turns retention back on for other tests; the assertion after the finally block
            // checks that it took.
            ok(TestServer.http("POST", API + "/retainRecoveryKey", "{\"retainRecoveryKeyEnabled\":true,\"removeOldRecKey\":false}"));
        }
        assertTrue(ok(TestServer.http("GET", API + "/retainRecoveryKey", null)).getBoolean("retainRecoveryKeyEnabled"));
    }

    @Test
    void retentionIsChangedOnlyWithTheRecoveryKeyRight() throws Exception {
        Pc gone = computer("retain-right", false);
        TestServer.sql("DELETE FROM ManagedComputer WHERE RESOURCE_ID = ?", gone.id());
        // A login holding only All_Managed_Computer, without the recovery-key right.
        long allComputersOnly = TestServer.addLogin("all-pc-" + System.nanoTime(), 0, List.of("All_Managed_Computer"));
        // Refused with 403 and without side effects: the removed computer's key stays unstamped.
        assertEquals(403, TestServer.http("POST", API + "/retainRecoveryKey", "{\"retainRecoveryKeyEnabled\":false,\"removeOldRecKey\":true}", allComputersOnly).status());
        assertNull(TestServer.value("SELECT RESOURCE_REMOVED_TIME FROM BLMRecoveryKeyDetail WHERE KEY_PROTECTOR_ID = ?", gone.kpId()));
    }
}
