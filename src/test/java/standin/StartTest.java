package standin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** The stand-in server starts and serves the module: a REST answer, and agent posts refused until the add-on is on. */
class StartTest {

    @Test
    void servesRestAndRefusesAgentPostsUntilAddOnIsOn() throws Exception {
        TestServer.Reply list = TestServer.http("GET", "/api/bitlocker/policy/allpolicies", null);
        assertEquals(200, list.status(), list.body());
        // Parsing throws unless the body is a JSON object, which checks its shape without checking
        // content.
        new JSONObject(list.body());

        // The nanoTime suffix keeps the name unique, since one server and schema serve the whole
        // JVM.
        long computer = TestServer.addComputer("start-pc-" + System.nanoTime(), "WORKGROUP");
        String post = "/bitlocker?actionToCall=1&resourceid=" + computer + "&customerId=1";
        String tpm = "{\"resource_id\":\"" + computer + "\",\"tpm\":{\"is_available\":true,\"is_activated\":true,"
                + "\"is_enabled\":true,\"is_owned\":true,\"is_ready\":true,\"manufacturer_id\":1229346816,"
                + "\"manufacturer_id_txt\":\"IFX\",\"manufacturer_version\":\"7.63\",\"spec_version\":\"2.0\",\"manufacturer_version_info\":\"SLB9670\",\"physical_presence_version_info\":\"1.3\"}}";

        // Sets the add-on state explicitly, as tests share one server and never rely on order.
        assertEquals("true", TestServer.http("POST", "/console/addon?status=0", null).body());
        assertEquals(403, TestServer.http("POST", post, tpm).status());

        assertEquals("true", TestServer.http("POST", "/console/addon?status=1", null).body());
        TestServer.Reply accepted = TestServer.http("POST", post, tpm);
        assertEquals(200, accepted.status());
        assertEquals("Success", accepted.body());
        // The row count is read only after the queues drain.
        assertTrue(DCQueueHandler.awaitIdle());
        assertEquals(1L, ((Number) TestServer.value("SELECT COUNT(*) FROM BLMTPMDetail WHERE RESOURCE_ID = ?", computer)).longValue());
    }
}
