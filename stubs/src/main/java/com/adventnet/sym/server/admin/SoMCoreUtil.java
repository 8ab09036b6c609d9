/* Stand-in of the server's SoMCoreUtil: managed-computer lookup and the signed-in login's computer scope, from the server's tables. */
package com.adventnet.sym.server.admin;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.me.dc.som.core.Computer;
import com.me.devicemanagement.framework.server.authentication.DMUserHandler;
import com.me.devicemanagement.framework.server.factory.ApiFactoryProvider;
import com.me.devicemanagement.framework.server.util.StandInDB;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SoMCoreUtil {
    private static final Logger LOGGER = Logger.getLogger(SoMCoreUtil.class.getName());
    private static final SoMCoreUtil INSTANCE = new SoMCoreUtil();

    public static SoMCoreUtil getInstance() {
        return INSTANCE;
    }

    /** The managed computer with this name and domain (case-insensitive) of the customer (and OS platform when given); null if none. */
    public Long getManagedCompResourceId(Computer computer) {
        StringBuilder sql = new StringBuilder("SELECT r.RESOURCE_ID FROM Resource r"
                + " INNER JOIN ManagedComputer mc ON mc.RESOURCE_ID = r.RESOURCE_ID"
                + " LEFT JOIN Computer c ON c.RESOURCE_ID = r.RESOURCE_ID"
                + " WHERE LOWER(r.NAME) = LOWER(?) AND LOWER(r.DOMAIN_NETBIOS_NAME) = LOWER(?)");
        List<Object> params = new ArrayList<>();
        params.add(computer.getComputerName());
        params.add(computer.getDomainName());
        if (computer.getCustomerId() != null) {
            sql.append(" AND r.CUSTOMER_ID = ?");
            params.add(computer.getCustomerId());
        }
        if (computer.getOsPlatForm() != null && computer.getOsPlatForm() > 0) {
            sql.append(" AND c.OS_PLATFORM = ?");
            params.add(computer.getOsPlatForm());
        }
        sql.append(" ORDER BY r.RESOURCE_ID LIMIT 1");
        try {
            return StandInDB.toLong(StandInDB.value(sql.toString(), params.toArray()));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "managed computer lookup failed", e);
            return null;
        }
    }

    /** The signed-in login's scope: every computer (scope 0) or the computers mapped to the login. */
    public Criteria getScopeCriteria() {
        Long loginId = ApiFactoryProvider.getAuthUtilAccessAPI().getLoginID();
        Long scope = DMUserHandler.getLoginScope(loginId);
        if (scope == null || scope == 0L) {
            return new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), null, QueryConstants.NOT_EQUAL);
        }
        return getUserResourceCriteria(loginId);
    }

    /** Resource.RESOURCE_ID among the computers mapped to the login in UserResourceMapping. */
    public Criteria getUserResourceCriteria(Long loginId) {
        List<Long> ids = new ArrayList<>();
        try {
            for (Object o : StandInDB.column("SELECT RESOURCE_ID FROM UserResourceMapping WHERE LOGIN_ID = ?", loginId)) {
                ids.add(StandInDB.toLong(o));
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "UserResourceMapping read failed", e);
        }
        if (ids.isEmpty()) ids.add(-1L);
        return new Criteria(Column.getColumn("Resource", "RESOURCE_ID"), ids.toArray(new Long[0]), QueryConstants.IN);
    }
}
