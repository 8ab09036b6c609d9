/* Stand-in of the server's SoMADUtil: managed domains (distinct domain names of managed computers) and the per-customer unique-id setting (customer parameter UNIQUE_ID_STATUS, default false). */
package com.me.devicemanagement.framework.server.util;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.me.devicemanagement.framework.server.csv.CustomerParamsHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class SoMADUtil {
    private static final SoMADUtil INSTANCE = new SoMADUtil();

    public static SoMADUtil getInstance() {
        return INSTANCE;
    }

    /** One Properties (DOMAIN_NETBIOS_NAME, CUSTOMER_ID) per domain that has a managed computer matching the criteria (on Resource). */
    public List getAllManagedDomains(Criteria criteria) {
        List<Properties> domains = new ArrayList<>();
        SelectQuery query = new SelectQueryImpl(Table.getTable("Resource"));
        query.addJoin(new Join("Resource", "ManagedComputer", new String[]{"RESOURCE_ID"}, new String[]{"RESOURCE_ID"}, Join.INNER_JOIN));
        Column domain = Column.getColumn("Resource", "DOMAIN_NETBIOS_NAME");
        domain.setColumnAlias("DOMAIN_NETBIOS_NAME");
        Column customer = Column.getColumn("Resource", "CUSTOMER_ID");
        customer.setColumnAlias("CUSTOMER_ID");
        query.addSelectColumn(domain);
        query.addSelectColumn(customer);
        query.setDistinct(true);
        Criteria computers = new Criteria(Column.getColumn("Resource", "RESOURCE_TYPE"), 1, 0);
        query.setCriteria(criteria == null ? computers : criteria.and(computers));
        DataSet ds = null;
        try {
            RelationalAPI api = RelationalAPI.getInstance();
            ds = api.executeQuery(query, api.getConnection());
            while (ds.next()) {
                Object name = ds.getValue("DOMAIN_NETBIOS_NAME");
                if (name != null) {
                    Properties p = new Properties();
                    p.put("DOMAIN_NETBIOS_NAME", name);
                    Object cust = ds.getValue("CUSTOMER_ID");
                    if (cust != null) {
                        p.put("CUSTOMER_ID", cust);
                    }
                    domains.add(p);
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("managed domain query failed", e);
        } finally {
            if (ds != null) {
                try {
                    ds.close();
                } catch (Exception ignored) {
                }
            }
        }
        return domains;
    }

    public boolean getUniqueIDStatus(Long customerId) {
        return Boolean.parseBoolean(CustomerParamsHandler.getInstance().getParameterValue("UNIQUE_ID_STATUS", customerId));
    }
}
