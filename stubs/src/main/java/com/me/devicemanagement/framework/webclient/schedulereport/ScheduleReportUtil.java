/* Stand-in of the server's ScheduleReportUtil: report view ids per category, from table ReportViewCategory. */
package com.me.devicemanagement.framework.webclient.schedulereport;

import com.me.devicemanagement.framework.server.util.StandInDB;

import java.util.LinkedHashSet;
import java.util.Set;

public class ScheduleReportUtil {
    public static Set<Long> getViewIdsUnderCategory(int categoryId) {
        Set<Long> ids = new LinkedHashSet<>();
        for (Object[] row : StandInDB.query("SELECT VIEW_ID FROM ReportViewCategory WHERE CATEGORY_ID = ? ORDER BY VIEW_ID", categoryId)) {
            ids.add(StandInDB.toLong(row[0]));
        }
        return ids;
    }
}
