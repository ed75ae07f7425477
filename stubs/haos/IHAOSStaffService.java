/*
 * Stand-in for the staffing service "haos" "IHAOSStaffService": staff numbers of departments for a
 * month, read from the tables haos_adminorg (departments) and haos_staff (a department's staff
 * number for a month). A failed query answers isSuccess() false with its message.
 */
package haos;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.exception.KDBizException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hbp.common.model.org.staff.StaffResponse;

public class IHAOSStaffService {
    /**
     * Each asked department that has a staff number in the month: its id as a String to a Map
     * whose "staffNum" is an Integer.
     */
    public StaffResponse queryUseStaffInfo(Date month, List<Long> orgIds) {
        List<Object> params = new ArrayList<>(List.of(month));
        String sql = "SELECT adminorg_id, staffnum FROM haos_staff WHERE staffmonth = ? AND " + HRBaseServiceHelper.in("adminorg_id", orgIds, params);
        Map<String, Map<String, Object>> data = new HashMap<>();
        try {
            for (Object[] row : HRBaseServiceHelper.executeQuery(sql, params)) {
                data.put(String.valueOf(row[0]), Collections.singletonMap("staffNum", ((Number) row[1]).intValue()));
            }
        } catch (KDBizException e) {
            return new StaffResponse(false, null, e.getMessage());
        }
        return new StaffResponse(true, data, null);
    }

    /**
     * Each asked department that exists: its id to its staff number in the month summed with all
     * its descendants'.
     */
    public StaffResponse queryIncludeSubStaffInfo(Date month, List<Long> orgIds) {
        List<Object> params = new ArrayList<>();
        String sql = "WITH RECURSIVE tree(root_id, org_id) AS ("
                + "SELECT id, id FROM haos_adminorg WHERE " + HRBaseServiceHelper.in("id", orgIds, params) + " "
                + "UNION ALL SELECT tree.root_id, o.id FROM haos_adminorg o JOIN tree ON o.parent_id = tree.org_id) "
                + "SELECT tree.root_id, COALESCE(SUM(s.staffnum), 0) FROM tree "
                + "LEFT JOIN haos_staff s ON s.adminorg_id = tree.org_id AND s.staffmonth = ? GROUP BY tree.root_id";
        params.add(month);
        Map<Long, Integer> data = new HashMap<>();
        try {
            for (Object[] row : HRBaseServiceHelper.executeQuery(sql, params)) {
                data.put((Long) row[0], ((Number) row[1]).intValue());
            }
        } catch (KDBizException e) {
            return new StaffResponse(false, null, e.getMessage());
        }
        return new StaffResponse(true, data, null);
    }
}
