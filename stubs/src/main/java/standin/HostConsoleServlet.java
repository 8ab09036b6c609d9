/* Stand-in of the host server's administrator console: switches the add-on, raises computer/domain/custom-group/restore events and runs scheduled tasks now; each answer comes after the queues are idle. */
package standin;

import com.adventnet.sym.server.admin.SoMCoreHandler;
import com.me.dc.server.addons.listener.FreeAddOnsComputerListener;
import com.me.devicemanagement.framework.addons.AddOnHandler;
import com.me.devicemanagement.framework.server.admin.SoMEvent;
import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupEvent;
import com.me.devicemanagement.framework.server.customgroup.CustomGroupUtil;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.queue.DCQueueHandler;
import com.me.devicemanagement.framework.server.scheduler.SchedulerAPI;

import java.io.IOException;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * POST /console/addon?status=1|0, /console/event/domainsAdded?domain=N (repeatable),
 * /console/event/computersDeleted?resourceId=ID (repeatable), /console/event/customGroupModified (JSON body),
 * /console/event/computersModified?resourceId=ID (repeatable), /console/event/restored?Restore.*=v (the restore hook),
 * /console/task/{name}?k=v. Answers JSON; 404 for an unknown route or task, 400 for a missing parameter.
 * GET /console/dashboard/card/{name} and /console/dashboard/graph/{name}: see {@link DashboardRoute}.
 * GET /console/view/{viewName}?params opens a web-client view (ViewRoute); /console/cgusage/{groupId}, /console/resources
 * and /console/addon ask the module's hooks (ModuleHookRoute). A GET answers 404 for an unknown route or
 * view, 500 when the producer or view throws.
 */
public class HostConsoleServlet extends HttpServlet {
    private static final Logger LOGGER = Logger.getLogger(HostConsoleServlet.class.getName());

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        try {
            Object answer = path.startsWith("/view/") ? ViewRoute.open(path.substring("/view/".length()), req) : DashboardRoute.answer(path, req);
            if (answer == null) answer = ModuleHookRoute.answer(path, req);
            if (answer == null) {
                send(resp, 404, new JSONObject().put("error", "no console route GET " + path));
            } else {
                send(resp, 200, answer);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "console GET " + path + " failed", e);
            send(resp, 500, new JSONObject().put("error", String.valueOf(e)));
        }
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
        String path = req.getPathInfo() == null ? "" : req.getPathInfo();
        Long customerId = StandInServer.CUSTOMER_ID;
        JSONObject answer = new JSONObject();
        try {
            if (path.equals("/addon")) {
                String status = req.getParameter("status");
                if (status == null) {
                    send(resp, 400, new JSONObject().put("error", "status=1|0 required"));
                    return;
                }
                boolean done = AddOnHandler.getInstance().changeAddOnStatus("BitLocker", Integer.parseInt(status.trim()), customerId);
                settle();
                send(resp, 200, done);
                return;
            } else if (path.equals("/event/domainsAdded") || path.equals("/event/computersDeleted")) {
                boolean domains = path.endsWith("domainsAdded");
                String[] values = required(req, resp, domains ? "domain" : "resourceId");
                if (values == null) return;
                SoMEvent[] events = new SoMEvent[values.length];
                for (int i = 0; i < values.length; i++) {
                    Properties p = new Properties();
                    if (domains) {
                        p.put("DOMAIN_NETBIOS_NAME", values[i]);
                        p.put("CUSTOMER_ID", customerId);
                    }
                    events[i] = new SoMEvent(domains ? values[i] : Long.valueOf(values[i].trim()), customerId, p);
                }
                if (domains) {
                    SoMCoreHandler.getInstance().fireDomainsAdded(events);
                } else {
                    SoMCoreHandler.getInstance().fireComputersDeleted(events);
                }
                answer.put("events", values.length);
            } else if (path.equals("/event/customGroupModified")) {
                JSONObject body = new JSONObject(new String(req.getInputStream().readAllBytes(), "UTF-8"));
                Properties p = new Properties();
                for (String key : body.keySet()) {
                    Object v = body.get(key);
                    if (v instanceof JSONArray) {
                        JSONArray a = (JSONArray) v;
                        String[] names = new String[a.length()];
                        for (int i = 0; i < names.length; i++) names[i] = a.getString(i);
                        v = names;
                    }
                    if (!key.equals("customGroupID")) p.put(key, v);
                }
                CustomGroupUtil.getInstance().fireCustomGroupModified(new CustomGroupEvent(body.getLong("customGroupID"), customerId, p));
                answer.put("customGroupID", body.getLong("customGroupID"));
            } else if (path.equals("/event/computersModified")) {
                String[] values = required(req, resp, "resourceId");
                if (values == null) return;
                Long[] ids = new Long[values.length];
                for (int i = 0; i < ids.length; i++) ids[i] = Long.valueOf(values[i].trim());
                Object handler = AddOnHandler.getInstance().handler("BitLocker");
                if (handler instanceof FreeAddOnsComputerListener) ((FreeAddOnsComputerListener) handler).computersModified(ids);
                answer.put("events", ids.length);
            } else if (path.equals("/event/restored")) {
                String hook = ModuleRegistry.get("restore.hook").trim();
                Properties p = new Properties();
                req.getParameterMap().forEach((k, v) -> p.setProperty(k, v[0]));
                int dot = hook.lastIndexOf('.');
                Class.forName(hook.substring(0, dot)).getMethod(hook.substring(dot + 1), Properties.class).invoke(null, p);
                answer.put("restored", hook);
            } else if (path.startsWith("/task/")) {
                String name = path.substring("/task/".length());
                if (ModuleRegistry.get("task." + name) == null) {
                    send(resp, 404, new JSONObject().put("error", "no task." + name + " in blm-module.properties"));
                    return;
                }
                Properties p = new Properties();
                req.getParameterMap().forEach((k, v) -> p.setProperty(k, v[0]));
                ApiFactoryProvider.getSchedulerAPI().runTask(name, p);
                answer.put("task", name);
            } else {
                send(resp, 404, new JSONObject().put("error", "no console route " + path));
                return;
            }
            settle();
            send(resp, 200, answer.put("done", true));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "console " + path + " failed", e);
            send(resp, 500, new JSONObject().put("error", String.valueOf(e)));
        }
    }

    /** The values of a required (repeatable) parameter, or null after answering 400. */
    private static String[] required(HttpServletRequest req, HttpServletResponse resp, String name) throws IOException {
        String[] values = req.getParameterValues(name);
        if (values == null) send(resp, 400, new JSONObject().put("error", name + " required"));
        return values;
    }

    /** Waits until the queues and background tasks started by the action are done. */
    private static void settle() throws InterruptedException {
        SchedulerAPI.awaitIdle(60000L);
        DCQueueHandler.awaitIdle();
    }

    private static void send(HttpServletResponse resp, int status, Object body) throws IOException {
        resp.setStatus(status);
        resp.setContentType("application/json");
        resp.getWriter().write(body.toString());
    }
}
