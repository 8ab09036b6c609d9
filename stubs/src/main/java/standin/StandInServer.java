/* Stand-in of the host server's start: creates the schema, runs BLMService through its lifecycle and serves the module over HTTP (REST under /api, agent servlet, host console). */
package standin;

import com.adventnet.db.api.RelationalAPI;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.dc.common.core.DCProvider;
import com.me.dc.uac.api.v1.model.DCUser;
import com.me.devicemanagement.framework.server.authentication.AuthUtilAccessAPI;
import com.me.devicemanagement.framework.server.common.ModuleRegistry;
import com.me.devicemanagement.framework.server.customer.CustomerInfoThreadLocal;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.SyMUtil;
import com.me.ems.framework.common.core.JerseyControllerLoader;
import com.me.smp.bitlockermanagement.core.service.BLMService;
import com.me.smp.bitlockermanagement.core.servlet.BitLockerServlet;
import com.me.smp.common.restapi.SMPRequestValidationFeature;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.Principal;
import java.util.EnumSet;
import java.util.logging.Logger;
import javax.annotation.Priority;
import javax.servlet.DispatcherType;
import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.core.Response;
import javax.ws.rs.core.SecurityContext;
import javax.ws.rs.ext.ExceptionMapper;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.FilterHolder;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.eclipse.jetty.servlet.ServletHolder;
import org.glassfish.jersey.jackson.JacksonFeature;
import org.glassfish.jersey.server.ResourceConfig;
import org.glassfish.jersey.server.ServerProperties;
import org.glassfish.jersey.server.filter.RolesAllowedDynamicFeature;
import org.glassfish.jersey.servlet.ServletContainer;

public final class StandInServer {
    private static final Logger LOGGER = Logger.getLogger(StandInServer.class.getName());
    /** Schema scripts in the order the server runs them. */
    private static final String[] SCRIPTS = {"server-schema.sql", "server-dc.sql", "server-framework.sql", "blm-schema.sql"};
    public static final Long CUSTOMER_ID = 1L;

    private StandInServer() {
    }

    public static void main(String[] args) throws Exception {
        Server server = start(Integer.getInteger("blm.http.port", 8080));
        LOGGER.info("stand-in server listening on port " + port(server));
        server.join();
    }

    /** Creates the schema, runs the module's service and starts Jetty on the port (0 = any free port). */
    public static Server start(int port) throws Exception {
        if (System.getProperty("server.home") == null) {
            System.setProperty("server.home", "./server-home");
        }
        createSchema();
        installModuleConf("conf/BitLockerManagement/blm-product.conf");
        BLMService service = new BLMService();
        service.synchronousCreate(null);
        service.synchronousStart();
        service.asynchronousStart();

        ServletContextHandler context = new ServletContextHandler(ServletContextHandler.SESSIONS);
        context.setContextPath("/");
        context.addFilter(new FilterHolder(new SignInFilter()), "/*", EnumSet.of(DispatcherType.REQUEST));
        context.addServlet(new ServletHolder(new ServletContainer(restApplication())), "/api/*");
        context.addServlet(new ServletHolder(new BitLockerServlet()), ModuleRegistry.get("servlet.path"));
        context.addServlet(new ServletHolder(new HostConsoleServlet()), "/console/*");
        Server server = new Server(port);
        server.setHandler(context);
        server.start();
        return server;
    }

    /** The port the server is bound to. */
    public static int port(Server server) {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    static void createSchema() {
        for (String script : SCRIPTS) {
            RelationalAPI.getInstance().executeScript(script);
        }
    }

    /** Copies a settings file the module ships (classpath) under server.home, unless one is already there. */
    static void installModuleConf(String name) throws IOException {
        Path target = Paths.get(SyMUtil.getInstallationDir(), name);
        try (InputStream in = StandInServer.class.getClassLoader().getResourceAsStream(name)) {
            if (in != null && !Files.exists(target)) {
                Files.createDirectories(target.getParent());
                Files.copy(in, target);
            }
        }
    }

    static ResourceConfig restApplication() {
        ResourceConfig config = new ResourceConfig();
        config.registerClasses(new java.util.LinkedHashSet<>(JerseyControllerLoader.getControllerClasses(DCProvider.DCAPI)));
        config.register(RolesAllowedDynamicFeature.class);
        config.register(SMPRequestValidationFeature.class);
        config.register(JacksonFeature.class);
        config.register(UserFilter.class);
        config.register(DCAPIExceptionMapper.class);
        config.property(ServerProperties.WADL_FEATURE_DISABLE, true);
        config.property(ServerProperties.RESPONSE_SET_STATUS_OVER_SEND_ERROR, true);
        return config;
    }

    /** Every request runs as a seeded login (header X-Login-ID, default 1) for the one customer. */
    public static final class SignInFilter implements Filter {
        @Override
        public void init(FilterConfig filterConfig) {
        }

        @Override
        public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
            String header = ((HttpServletRequest) req).getHeader("X-Login-ID");
            try {
                AuthUtilAccessAPI.setCurrentLoginID(header == null || header.isBlank() ? null : Long.valueOf(header.trim()));
            } catch (NumberFormatException e) {
                ((HttpServletResponse) res).sendError(400, "X-Login-ID is not a number");
                return;
            }
            CustomerInfoThreadLocal.setCustomerId(CUSTOMER_ID);
            try {
                chain.doFilter(req, res);
            } finally {
                AuthUtilAccessAPI.clearCurrentLogin();
                CustomerInfoThreadLocal.clear();
            }
        }

        @Override
        public void destroy() {
        }
    }

    /** Makes the current login the request's DCUser principal; an unknown login is refused with 401. */
    @Priority(Priorities.AUTHENTICATION)
    public static final class UserFilter implements ContainerRequestFilter {
        @Override
        public void filter(ContainerRequestContext request) {
            AuthUtilAccessAPI auth = ApiFactoryProvider.getAuthUtilAccessAPI();
            String name = auth.getLoginName();
            if (name == null) {
                request.abortWith(Response.status(401).entity("{\"error_description\":\"unknown login\"}").type("application/json").build());
                return;
            }
            DCUser user = new DCUser(auth.getLoginID(), auth.getUserID(), name);
            boolean secure = request.getSecurityContext().isSecure();
            request.setSecurityContext(new SecurityContext() {
                public Principal getUserPrincipal() {
                    return user;
                }

                public boolean isUserInRole(String role) {
                    return user.isUserInRole(role);
                }

                public boolean isSecure() {
                    return secure;
                }

                public String getAuthenticationScheme() {
                    return "STAND-IN";
                }
            });
        }
    }

    /** DCAPIException answers with its HTTP status and JSON message. */
    public static final class DCAPIExceptionMapper implements ExceptionMapper<DCAPIException> {
        @Override
        public Response toResponse(DCAPIException e) {
            return e.toResponse();
        }
    }
}
