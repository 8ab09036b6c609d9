/* Stand-in of the server's shared SMP layer: the REST filter behind @ValidSMPPolicy, @ValidCGUser, @ValidScopeCGUser and @ValidSMPResourceUser (register this feature with Jersey). */
package com.me.smp.common.restapi;

import com.me.dc.common.api.response.DCAPIErrorCodes;
import com.me.dc.common.api.utils.DCAPIException;
import com.me.smp.common.api.v1.service.SMPResourceService;
import com.me.smp.common.dataprovider.ResourceDataProvider;
import com.me.smp.common.restapi.annotations.ValidCGUser;
import com.me.smp.common.restapi.annotations.ValidSMPPolicy;
import com.me.smp.common.restapi.annotations.ValidSMPResourceUser;
import com.me.smp.common.restapi.annotations.ValidScopeCGUser;
import com.me.smp.common.util.SMPDB;

import javax.ws.rs.Priorities;
import javax.ws.rs.container.ContainerRequestContext;
import javax.ws.rs.container.ContainerRequestFilter;
import javax.ws.rs.container.DynamicFeature;
import javax.ws.rs.container.ResourceInfo;
import javax.ws.rs.core.FeatureContext;
import javax.ws.rs.core.MultivaluedMap;
import javax.ws.rs.core.Response;
import java.lang.reflect.Method;

/**
 * Checks, for the signed-in login and the current customer: the policy (path policyID) exists with the type, belongs
 * to the customer and has the required status; the custom group or computer (paramKey) belongs to the customer and is
 * in the login's scope (role All_Managed_Computer, else UserResourceMapping). Unknown or other customer's ids answer
 * 404, out of scope 403, a wrong status or category 400.
 */
public class SMPRequestValidationFeature implements DynamicFeature {

    @Override
    public void configure(ResourceInfo resourceInfo, FeatureContext context) {
        Method method = resourceInfo.getResourceMethod();
        if (method != null && (method.isAnnotationPresent(ValidSMPPolicy.class) || method.isAnnotationPresent(ValidCGUser.class)
                || method.isAnnotationPresent(ValidScopeCGUser.class) || method.isAnnotationPresent(ValidSMPResourceUser.class))) {
            context.register(new CheckFilter(method), Priorities.AUTHORIZATION + 100);
        }
    }

    static final class CheckFilter implements ContainerRequestFilter {
        private final Method method;

        CheckFilter(Method method) {
            this.method = method;
        }

        @Override
        public void filter(ContainerRequestContext request) {
            DCAPIException error = check(method, request.getUriInfo().getPathParameters(), request.getUriInfo().getQueryParameters());
            if (error != null) request.abortWith(error.toResponse());
        }
    }

    /** The refusal for a call of the method with these parameters, or null when the call may go on. */
    public static DCAPIException check(Method method, MultivaluedMap<String, String> path, MultivaluedMap<String, String> query) {
        try {
            ValidSMPPolicy policy = method.getAnnotation(ValidSMPPolicy.class);
            if (policy != null) {
                DCAPIException e = checkPolicy(policy, param("path", "policyID", path, query));
                if (e != null) return e;
            }
            ValidCGUser cg = method.getAnnotation(ValidCGUser.class);
            if (cg != null) {
                String category = cg.cgCategory().isEmpty() ? null : param(cg.paramType(), cg.cgCategory(), path, query);
                DCAPIException e = checkGroup(param(cg.paramType(), cg.paramKey(), path, query), cg.checkCustomerRel(), category);
                if (e != null) return e;
            }
            ValidScopeCGUser scopeCg = method.getAnnotation(ValidScopeCGUser.class);
            if (scopeCg != null) {
                DCAPIException e = checkGroup(param("path", scopeCg.paramKey(), path, query), scopeCg.checkCustomerRel(), null);
                if (e != null) return e;
            }
            ValidSMPResourceUser res = method.getAnnotation(ValidSMPResourceUser.class);
            if (res != null) {
                DCAPIException e = checkResource(param(res.paramType(), res.paramKey(), path, query), res.checkCustomerRel());
                if (e != null) return e;
            }
            return null;
        } catch (NumberFormatException e) {
            return new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INCORRECT_PATH_PARAM, "Invalid id");
        }
    }

    private static String param(String type, String key, MultivaluedMap<String, String> path, MultivaluedMap<String, String> query) {
        String value = "query".equalsIgnoreCase(type) ? query.getFirst(key) : path.getFirst(key);
        if (value == null) value = "query".equalsIgnoreCase(type) ? path.getFirst(key) : query.getFirst(key);
        return value;
    }

    private static Long id(String value) {
        if (value == null || value.trim().isEmpty()) throw new NumberFormatException("missing id");
        return Long.valueOf(value.trim());
    }

    private static DCAPIException notFound(String what) {
        return new DCAPIException(Response.Status.NOT_FOUND, DCAPIErrorCodes.RESOURCE_NOT_AVAILABLE, what + " not available");
    }

    private static DCAPIException outOfScope(String what) {
        return new DCAPIException(Response.Status.FORBIDDEN, DCAPIErrorCodes.RESOURCE_NOT_IN_SCOPE, "You don't have access to the selected " + what);
    }

    static DCAPIException checkPolicy(ValidSMPPolicy rule, String value) {
        Long policyId = id(value);
        Object[] row = SMPDB.rows("SELECT POLICY_TYPE, STATUS FROM Policy WHERE POLICY_ID = ?", policyId).stream().findFirst().orElse(null);
        if (row == null || (!rule.policyType().isEmpty() && !rule.policyType().equalsIgnoreCase(String.valueOf(row[0])))) return notFound("Policy");
        if (rule.checkCustomerRel() && SMPDB.value("SELECT POLICY_ID FROM PolicyToCustomerRel WHERE POLICY_ID = ? AND CUSTOMER_ID = ?", policyId, SMPDB.customerId()) == null) {
            return notFound("Policy");
        }
        if (rule.policyStatus() >= 0 && (row[1] == null || SMPDB.toInt(row[1]) != rule.policyStatus())) {
            return new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "The policy status does not allow this action");
        }
        return null;
    }

    static DCAPIException checkGroup(String value, boolean checkCustomer, String category) {
        Long groupId = id(value);
        Integer groupCategory = ResourceDataProvider.getInstance().getCGCategoryID(groupId, checkCustomer ? SMPDB.customerId() : null);
        if (groupCategory == null) return notFound("Group");
        Long loginId = SMPDB.loginId();
        if (!SMPDB.seesAll(loginId) && !SMPResourceService.getInstance().getLoginIdBasedCGList(loginId, null, false).contains(groupId)) return outOfScope("group");
        if (category != null && !category.trim().isEmpty() && Integer.parseInt(category.trim()) != groupCategory) {
            return new DCAPIException(Response.Status.BAD_REQUEST, DCAPIErrorCodes.INVALID_DATA, "Group category mismatch");
        }
        return null;
    }

    static DCAPIException checkResource(String value, boolean checkCustomer) {
        Long resourceId = id(value);
        Long customer = ResourceDataProvider.getInstance().getCustomerIdForResource(resourceId);
        if (customer < 0 || (checkCustomer && !customer.equals(SMPDB.customerId()))) return notFound("Resource");
        Long loginId = SMPDB.loginId();
        if (!SMPDB.seesAll(loginId) && SMPDB.value("SELECT RESOURCE_ID FROM UserResourceMapping WHERE LOGIN_ID = ? AND RESOURCE_ID = ?", loginId, resourceId) == null) {
            return outOfScope("computer");
        }
        return null;
    }
}
