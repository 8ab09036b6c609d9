/*
 * End-to-end tests that drive the BitLocker HTTP API through TestServer. Each test builds its own
 * computers, custom groups, logins and policies with helpers whose names share a unique nanoTime
 * tag, so names stay distinct across tests and runs, and the listing test can search by that tag.
 * Deployments go through deploy(), which POSTs to create a group's policy mapping and PUTs to the
 * group's path to change it. Results are checked through HTTP status and body, direct SQL reads,
 * the collection's JSON meta file on disk, and log records captured by TestServer.logged. Refusals
 * are asserted by status code plus a fragment of the body text.
 */
package com.me.smp.bitlockermanagement.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static standin.TestServer.http;
import static standin.TestServer.sql;
import static standin.TestServer.value;

import com.me.devicemanagement.framework.server.util.DCMetaDataUtil;
import com.me.smp.common.util.SMPUtil;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.LogRecord;
import java.util.stream.Stream;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import standin.TestServer;
import standin.TestServer.Reply;

/** Deploying BitLocker policies to custom groups (R11–R16) and the server hooks O1–O3. */
class DeploymentJobsTest {
    private static final String API = "/api/bitlocker";

    @Test
    void deployReadChangeAndRemoveAGroupsPolicy() throws Exception {
        String tag = tag();
        long g = group(tag + "-fin", 1, pc(tag + "-a"));
        long p1 = policy(tag + "-p1", 2, 1);
        long p2 = policy(tag + "-p2", 2, 2);

        // The returned collectionID must equal the collection linked to the group through
        // FilterToCustomGroupRel and FilterToCollection. The collection's meta file must also list
        // p1 as its first policy.
        Reply created = deploy("POST", g, p1, 1, 1, null);
        assertEquals(200, created.status(), created.body());
        long coll = new JSONObject(created.body()).getLong("collectionID");
        assertEquals(coll, num(value("SELECT fc.COLLECTION_ID FROM FilterToCustomGroupRel fg JOIN FilterToCollection fc ON fc.FILTER_ID = fg.FILTER_ID WHERE fg.GROUP_RESOURCE_ID = ?", g)));
        assertEquals(p1, collectionFile(coll).getJSONArray("policy").getJSONObject(0).getLong("policyID"));

        JSONObject read = new JSONObject(http("GET", API + "/policy/collections/" + g, null).body());
        assertEquals(p1, read.getLong("policyID"));
        assertEquals(tag + "-p1", read.getString("policyName"));
        assertEquals(1, read.getInt("policyType"));
        assertEquals(tag + "-fin", read.getString("name"));
        assertEquals(1, read.getInt("cgCategory"));
        assertEquals(0, read.getInt("retryCount"));
        assertEquals("admin", read.getString("modifiedBy"));

        // This login is mapped to g with BitLocker roles, so the PUT below runs as it, and
        // modifiedBy then becomes its name instead of admin.
        long tech = login(tag + "-tech", 1, g);
        Reply changed = deploy("PUT", g, p2, 1, 1, tech);
        assertEquals(200, changed.status(), changed.body());
        read = new JSONObject(http("GET", API + "/policy/collections/" + g, null).body());
        assertEquals(p2, read.getLong("policyID"));
        assertEquals(2, read.getInt("policyType"));
        assertEquals(tag + "-tech", read.getString("modifiedBy"));
        JSONObject policyEntry = collectionFile(coll).getJSONArray("policy").getJSONObject(0);
        assertEquals(p2, policyEntry.getLong("policyID"));
        // After the change, the meta file points at the new policy's JSON under customer 1's
        // client data.
        assertEquals("client-data/1/bitlocker-policy/" + p2 + ".json", policyEntry.getString("policyMetaFile"));

        // The trash call runs inside TestServer.logged to capture the message that the computer
        // meta-data XML for the CORP domain was rewritten. Afterwards, the collection and its
        // config-data link must be gone, and reading the group answers 400.
        List<String> logged = TestServer.logged(() -> assertEquals(200, http("PUT", API + "/policy/collection/trash", "{\"groupID\":" + g + ",\"policyID\":" + p2 + "}").status()))
                .stream().map(LogRecord::getMessage).toList();
        assertTrue(logged.stream().anyMatch(m -> m.startsWith("meta-data XML") && m.contains("CORP") && m.contains("BLMComputerMetaData.xml")), logged::toString);
        assertNull(value("SELECT COLLECTION_ID FROM Collection WHERE COLLECTION_ID = ?", coll));
        assertNull(value("SELECT CONFIG_DATA_ID FROM CfgDataToCollection WHERE COLLECTION_ID = ?", coll));
        assertEquals(400, http("GET", API + "/policy/collections/" + g, null).status());
    }

    @Test
    void refusesUnpublishedTakenWrongAndOutOfScopeGroups() {
        String tag = tag();
        long g = group(tag + "-g", 1);
        long other = group(tag + "-other", 5);
        long dynamic = group(tag + "-dyn", 2);
        // The second argument of policy() is the actionType. As the refusal texts show, 0 leaves
        // the policy as an unpublished draft and 2 publishes it.
        long draft = policy(tag + "-draft", 0, 1);
        long published = policy(tag + "-pub", 2, 1);

        assertRefused(deploy("POST", g, draft, 1, 1, null), 400, "policyId should be published");
        // Category 5 is sent for a group created with category 1.
        assertRefused(deploy("POST", g, published, 5, 1, null), 400, "Selected CG category is different");
        // A PUT before any POST is refused because no mapping exists yet. The next POST creates
        // the mapping, so the repeated POST is then refused.
        assertRefused(deploy("PUT", g, published, 1, 1, null), 400, "GroupID not yet mapped");
        assertEquals(200, deploy("POST", g, published, 1, 1, null).status());
        assertRefused(deploy("POST", g, published, 1, 1, null), 400, "GroupID already mapped");
        // The path names one group while the body's resourceID names another.
        Reply mismatch = http("PUT", API + "/policy/collections/" + other, body(g, published, 1, 1, null));
        assertRefused(mismatch, 400, "GroupID is not valid");

        // The login is mapped to other and dynamic, but not to g. So every action on g gives 403,
        // the dynamic category-2 group is refused with 400 even though it is mapped, and other
        // with category 5 is accepted.
        long tech = login(tag + "-tech", 1, other, dynamic);
        assertRefused(deploy("POST", g, published, 1, 1, tech), 403, "access to the selected group");
        assertRefused(deploy("PUT", g, published, 1, 1, tech), 403, "access to the selected group");
        assertRefused(http("PUT", API + "/policy/collection/trash", "{\"groupID\":" + g + ",\"policyID\":" + published + "}", tech), 403, "access to the selected group");
        assertRefused(deploy("POST", dynamic, published, 2, 1, tech), 400, "not in your scope");
        assertEquals(200, deploy("POST", other, published, 5, 1, tech).status());

        // Only the single accepted deploy for g left a row, and none of the refused ones did.
        assertEquals(1L, num(value("SELECT COUNT(*) FROM FilterToCustomGroupRel WHERE GROUP_RESOURCE_ID = ?", g)));
        assertEquals(0L, num(value("SELECT COUNT(*) FROM FilterToCustomGroupRel WHERE GROUP_RESOURCE_ID = ?", dynamic)));
    }

    @Test
    void deploymentCountFollowsTheAgentsAppliedReports() throws Exception {
        String tag = tag();
        long a = pc(tag + "-a");
        long b = pc(tag + "-b");
        long g = group(tag + "-g", 1, a, b);
        long dynamic = group(tag + "-dyn", 2, b);
        long all = group(tag + "-all", 10);
        long p = policy(tag + "-p", 2, 1);
        // The same policy goes to a static group (category 1), a dynamic group (category 2) and a
        // category-10 group that has no member rows.
        for (long[] target : new long[][]{{g, 1}, {dynamic, 2}, {all, 10}}) {
            assertEquals(200, deploy("POST", target[0], p, (int) target[1], 1, null).status());
        }
        // Before any agent report, the totals are the member counts (2 for g, 1 for dynamic) and
        // nothing counts as deployed.
        assertCount(g, 1, 2, 0);
        assertCount(dynamic, 2, 1, 0);

        // The add-on is enabled first. Agent action 7 then reports that only b applied p.
        assertEquals("true", http("POST", "/console/addon?status=1", null).body());
        agent(7, b, "{\"resource_id\":\"" + b + "\",\"policy_id\":[\"" + p + "\"],\"remarks\":\"ok\"}");
        // Only b reported, so each group that contains b now counts exactly one deployed computer.
        assertCount(g, 1, 2, 1);
        assertCount(dynamic, 2, 1, 1);
        JSONObject allCount = new JSONObject(http("GET", API + "/policy/collections/deploymentCount?groupID=" + all + "&cgCategory=10", null).body());
        assertEquals(1, allCount.getInt("deployedComputerCount"));
        // The category-10 group has no member rows, yet its total is at least the two computers
        // made here, so that category's count reaches beyond CustomGroupMemberRel.
        assertTrue(allCount.getLong("totalComputerCount") >= 2);
        assertEquals(400, http("GET", API + "/policy/collections/deploymentCount?groupID=" + g + "&cgCategory=5", null).status());
    }

    @Test
    void listsTargetableGroupsWithSearchAndPaging() {
        String tag = tag();
        long inScope = pc(tag + "-in");
        long outOfScope = pc(tag + "-out");
        long one = group(tag + "-a", 1, outOfScope);
        long five = group(tag + "-b", 5, inScope, outOfScope);
        long dynamic = group(tag + "-c", 2, inScope);
        group(tag + "-d", 3, inScope);
        long scoped = group(tag + "-e", 1, inScope);

        // The search matches case-insensitively, since the tag is sent upper-cased. The category-3
        // group d is left out. The rest come back as a, b, c, e, which is both name order and
        // creation order.
        assertEquals(List.of(one, five, dynamic, scoped), groupIds(API + "/customgroups?limit=10&searchStr=" + tag.toUpperCase(), null));
        // startIndex=1 with limit=2 skips the first match and returns the next two.
        assertEquals(List.of(five, dynamic), groupIds(API + "/customgroups?startIndex=1&limit=2&searchStr=" + tag, null));
        long tech = login(tag + "-tech", 1, scoped, dynamic, inScope);
        // The login is mapped to scoped, dynamic and the computer inScope, yet only scoped is
        // listed.
        assertEquals(List.of(scoped), groupIds(API + "/customgroups?searchStr=" + tag, tech));
    }

    @Test
    void immediateApplyHandsTheGroupsAvailableComputersToTheServer() throws Exception {
        String tag = tag();
        long ready = pc(tag + "-ready");
        long noAgent = pc(tag + "-noagent");
        long g = group(tag + "-g", 1, ready, noAgent);
        long p = policy(tag + "-p", 2, 1);
        // Only ready gets a BitLocker add-on status row, while both computers then report
        // themselves BitLocker-capable through agent action 12.
        sql("INSERT INTO UESAgentStatusToResource (RESOURCE_ID, ADD_ON_ID, STATUS) SELECT ?, ADD_ON_ID, '1' FROM AddOns WHERE ADD_ON_NAME = 'BitLocker'", ready);
        assertEquals("true", http("POST", "/console/addon?status=1", null).body());
        for (long pc : new long[]{ready, noAgent}) {
            agent(12, pc, "{\"resource_id\":\"" + pc + "\",\"blm_details\":{\"is_available\":true,\"machine_type\":1,\"is_os_support\":1,"
                    + "\"is_blm_affecting_gpo_available\":false,\"bios_mode\":2,\"tpm_ownership\":1,\"overall_prerequisites\":1}}");
        }

        // Deploying with actionType 1 asks for no on-demand push.
        assertTrue(onDemandRequests(() -> assertEquals(200, deploy("POST", g, p, 1, 1, null).status())).isEmpty());
        List<LogRecord> requests = onDemandRequests(() -> {
            // Changing to actionType 2 pushes BLMApplyPolicyTask to ready alone. The second PUT
            // names noAgent in resourceList, and exactly that list is pushed.
            assertEquals(200, deploy("PUT", g, p, 1, 2, null).status());
            assertEquals(200, http("PUT", API + "/policy/collections/" + g, body(g, p, 1, 2, "\"resourceList\":[" + noAgent + "]")).status());
        });
        assertEquals(2, requests.size());
        assertEquals("BLMApplyPolicyTask", requests.get(0).getParameters()[0]);
        assertEquals(801, requests.get(0).getParameters()[2]);
        assertEquals(List.of(ready), requests.get(0).getParameters()[3]);
        assertEquals(List.of(noAgent), requests.get(1).getParameters()[3]);
    }

    @Test
    void customGroupPageShowsTheBitLockerUsageLine() {
        String tag = tag();
        long g = group(tag + "-g", 1);
        long dynamic = group(tag + "-dyn", 2);
        long p = policy(tag + "-p", 2, 1);
        assertEquals(200, deploy("POST", g, p, 1, 1, null).status());

        // A static group with one deployment gives count 1 and a displayName of uniqueName
        // followed by "(1)". A dynamic group with none gives count 0 and the plain name.
        JSONObject line = new JSONObject(http("GET", "/console/cgusage/" + g, null).body());
        assertEquals("BLMCGPolicySummaryView", line.getString("viewName"));
        assertEquals(1, line.getInt("count"));
        assertEquals(line.getString("uniqueName") + "(1)", line.getString("displayName"));
        line = new JSONObject(http("GET", "/console/cgusage/" + dynamic, null).body());
        assertEquals("BLMDynamicGroupDeployView", line.getString("viewName"));
        assertEquals(0, line.getInt("count"));
        assertEquals(line.getString("uniqueName"), line.getString("displayName"));
        // A login with scope 0 gets no roles, and the endpoint then answers with the literal text
        // null.
        assertEquals("null", http("GET", "/console/cgusage/" + g, null, login(tag + "-noread", 0)).body());
    }

    @Test
    void addOnResourceQueryKeepsSecurityManagedComputersOfThePlatform() {
        String tag = tag();
        long windows = pc(tag + "-win");
        long mac = pc(tag + "-mac");
        sql("UPDATE Computer SET OS_PLATFORM = 2 WHERE RESOURCE_ID = ?", mac);
        // Added without the SecurityManagedResource row that pc() inserts, so it must be excluded
        // from every listing below.
        long unmanaged = TestServer.addComputer(tag + "-nosec", "WORKGROUP");

        List<Long> byDefault = resourceIds("");
        // With no platform parameter, only the Windows security-managed computer is included.
        // OS_PLATFORM 2 is listed only when platform=2 is asked for.
        assertTrue(byDefault.contains(windows) && !byDefault.contains(mac) && !byDefault.contains(unmanaged), byDefault.toString());
        List<Long> macs = resourceIds("?platform=2");
        assertTrue(macs.contains(mac) && !macs.contains(windows), macs.toString());
    }

    // --- helpers ---

    private static String tag() {
        return "dj" + System.nanoTime();
    }

    private static long num(Object o) {
        // value() returns a plain Object whose numeric type depends on the column, so the value
        // goes through Number before taking longValue.
        return ((Number) o).longValue();
    }

    /** A managed Windows computer as the inventory holds it, security-managed and in branch office 1. */
    private static long pc(String name) {
        long id = TestServer.addComputer(name, "CORP");
        sql("INSERT INTO SecurityManagedResource (RESOURCE_ID) VALUES (?)", id);
        sql("INSERT INTO BranchMemberResourceRel (RESOURCE_ID, BRANCH_OFFICE_ID) VALUES (?, 1)", id);
        return id;
    }

    private static long group(String name, int category, long... members) {
        // The category is stored as GROUP_CATEGORY, which is the value the API compares with the
        // cgCategory it receives.
        long id = num(value("INSERT INTO Resource (NAME, DOMAIN_NETBIOS_NAME, RESOURCE_TYPE, CUSTOMER_ID) VALUES (?, 'CORP', 101, 1) RETURNING RESOURCE_ID", name));
        sql("INSERT INTO CustomGroup (RESOURCE_ID, GROUP_TYPE, GROUP_CATEGORY) VALUES (?, 1, ?)", id, category);
        for (long m : members) sql("INSERT INTO CustomGroupMemberRel (GROUP_RESOURCE_ID, MEMBER_RESOURCE_ID) VALUES (?, ?)", id, m);
        return id;
    }

    /** A login without All_Managed_Computer (BitLocker roles when scope ≠ 0), mapped to the given resources. */
    private static long login(String name, int scope, long... resources) {
        List<String> roles = scope == 0 ? List.of() : List.of("DataEncryption_Admin", "DataEncryption_Write", "DataEncryption_Read");
        return TestServer.addLogin(name, scope, roles, resources);
    }

    private static long policy(String name, int actionType, int action) {
        // Every policy made here uses platform 1, drive type 1 and encryption level 1, and the
        // helper returns the id from the 200 reply.
        Reply r = http("POST", API + "/blmpolicies", "{\"policyName\":\"" + name + "\",\"description\":\"d\",\"platformID\":1,\"actionType\":"
                + actionType + ",\"action\":" + action + ",\"driveTypeID\":1,\"encryptionLevel\":1}");
        assertEquals(200, r.status(), r.body());
        return new JSONObject(r.body()).getLong("policyID");
    }

    private static String body(long group, long policy, int category, int actionType, String extra) {
        // The name is read back from Resource so it matches the group. extra is a raw JSON
        // fragment added after actionType, with a leading comma.
        String name = (String) value("SELECT NAME FROM Resource WHERE RESOURCE_ID = ?", group);
        return "{\"policyID\":" + policy + ",\"resourceID\":" + group + ",\"name\":\"" + name + "\",\"cgCategory\":" + category
                + ",\"platformID\":1,\"actionType\":" + actionType + (extra == null ? "" : "," + extra) + "}";
    }

    private static Reply deploy(String method, long group, long policy, int category, int actionType, Long login) {
        // Only PUT appends the group id to the path. A null login sends the request as the default
        // user, who shows up as admin in modifiedBy.
        String path = API + "/policy/collections" + (method.equals("PUT") ? "/" + group : "");
        return http(method, path, body(group, policy, category, actionType, null), login);
    }

    private static void assertRefused(Reply r, int status, String text) {
        assertEquals(status, r.status(), r.body());
        assertTrue(r.body().contains(text), r.body());
    }

    private static void agent(int action, long pc, String json) {
        assertEquals("Success", TestServer.agent(action, pc, json).body());
    }

    /** The on-demand pushes to agents the server was asked for while the action ran. */
    private static List<LogRecord> onDemandRequests(Runnable action) {
        // Keeps only records from the SMPUtil logger whose message starts with "on-demand", in the
        // order they were logged.
        return TestServer.logged(action).stream().filter(r -> SMPUtil.class.getName().equals(r.getLoggerName()) && r.getMessage().startsWith("on-demand")).toList();
    }

    private static void assertCount(long group, int category, int total, int deployed) {
        Reply r = http("GET", API + "/policy/collections/deploymentCount?groupID=" + group + "&cgCategory=" + category, null);
        assertEquals(200, r.status(), r.body());
        JSONObject count = new JSONObject(r.body());
        assertEquals(total, count.getInt("totalComputerCount"), r.body());
        assertEquals(deployed, count.getInt("deployedComputerCount"), r.body());
    }

    private static JSONObject collectionFile(long collection) throws Exception {
        // The directory is customer 1's client data folder plus collections and the collection id.
        // It must hold exactly one JSON file, and that file's collectionId must match.
        Path dir = Path.of(DCMetaDataUtil.getInstance().getClientDataDir(1L), "collections", String.valueOf(collection));
        try (Stream<Path> files = Files.list(dir)) {
            List<Path> json = files.filter(f -> f.toString().endsWith(".json")).toList();
            assertEquals(1, json.size(), json.toString());
            JSONObject meta = new JSONObject(Files.readString(json.get(0)));
            assertEquals(collection, meta.getLong("collectionId"));
            return meta;
        }
    }

    private static List<Long> groupIds(String path, Long login) {
        Reply r = http("GET", path, null, login);
        assertEquals(200, r.status(), r.body());
        // Reads resourceID with a capital D, unlike the resourceId key that resourceIds() reads
        // from the console listing.
        JSONArray list = new JSONObject(r.body()).getJSONArray("cgroGroupBeanList");
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getLong("resourceID"));
        return ids;
    }

    private static List<Long> resourceIds(String query) {
        Reply r = http("GET", "/console/resources" + query, null);
        assertEquals(200, r.status(), r.body());
        // The console listing is a top-level JSON array, not an object wrapping a list.
        JSONArray list = new JSONArray(r.body());
        List<Long> ids = new ArrayList<>();
        for (int i = 0; i < list.length(); i++) ids.add(list.getJSONObject(i).getLong("resourceId"));
        return ids;
    }
}
