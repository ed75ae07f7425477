/*
 * Plays the report engine's part, which is not in this repo: builds the parameters of a preset
 * index for some departments, creates the service by its name, calls calculate and prints one line
 * per department: id, name, result.
 * Arguments: service class simple name, from-date, to-date (yyyy-MM-dd), true or false for
 * including sub-departments, then one or more department ids.
 */
package example;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.orm.query.QFilter;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.preindex.IPresetIndexService;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;
import kd.hr.hrptmc.business.repcalculate.org.model.AdminOrg;
import kd.hr.hrptmc.business.repdesign.info.AdminOrgSummaryInfo;

public class PresetIndexExample {
    private static final String SERVICE_PACKAGE = "kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs.";

    public static void main(String[] args) throws ParseException, ReflectiveOperationException {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
        List<Long> orgIds = Arrays.stream(args, 4, args.length).map(Long::valueOf).collect(Collectors.toList());
        Map<Long, String> names = new HashMap<>();
        PresetIndexBusinessServiceParam params = buildParams(dateFormat.parse(args[1]), dateFormat.parse(args[2]),
                Boolean.parseBoolean(args[3]), orgIds, names);
        List<Object> results = calculate(args[0], params);
        for (int i = 0; i < orgIds.size(); i++) {
            System.out.println(orgIds.get(i) + " " + names.get(orgIds.get(i)) + " " + (i < results.size() ? results.get(i) : null));
        }
    }

    /**
     * Parameters as the report engine builds them: the selected departments as row "adminorg.id",
     * one value row each, and the date range as a querydate filter with the end nested in it.
     * The names of all departments are put into names.
     */
    public static PresetIndexBusinessServiceParam buildParams(Date from, Date to, boolean includeSubOrg, List<Long> orgIds, Map<Long, String> names) {
        DataSet dataSet = new HRBaseServiceHelper("haos_adminorg").queryDataSet("example", "id,parent.id,longnumber,name", new QFilter[0]);
        Map<Long, AdminOrg> adminOrgs = new HashMap<>();
        while (dataSet.hasNext()) {
            Row row = dataSet.next();
            Long parentId = (Long) row.get("parent.id");
            adminOrgs.put((Long) row.get("id"), new AdminOrg((Long) row.get("id"), parentId == null ? 0 : parentId, (String) row.get("longnumber")));
            names.put((Long) row.get("id"), (String) row.get("name"));
        }
        // 选定的部门，包含下级时再加其全部下级部门
        List<AdminOrg> loadedOrgs = new ArrayList<>();
        for (AdminOrg adminOrg : adminOrgs.values()) {
            for (AdminOrg org = adminOrg; org != null; org = includeSubOrg ? adminOrgs.get(org.getParentOrgId()) : null) {
                if (orgIds.contains(org.getOrgId())) {
                    loadedOrgs.add(adminOrg);
                    break;
                }
            }
        }
        AdminOrgSummaryInfo adminOrgSummaryInfo = new AdminOrgSummaryInfo(orgIds, loadedOrgs, includeSubOrg);
        adminOrgSummaryInfo.setAdminOrgSelectField("adminorg.id");

        PresetIndexBusinessServiceParam params = new PresetIndexBusinessServiceParam();
        params.setRowList(new ArrayList<>(List.of("adminorg.id")));
        params.setDimMap(new HashMap<>(Map.of("adminorg.id", Map.of("preindexparam", "adminorg"))));
        params.setValueList(orgIds.stream().map(id -> new Object[]{id}).collect(Collectors.toList()));
        params.setParamList(new ArrayList<>(List.of(new QFilter("querydate", ">=", from).and(new QFilter("querydate", "<=", to)))));
        params.setAdminOrgSummaryInfo(adminOrgSummaryInfo);
        return params;
    }

    /**
     * Creates the service of that simple name and calls calculate.
     */
    public static List<Object> calculate(String serviceName, PresetIndexBusinessServiceParam params) throws ReflectiveOperationException {
        IPresetIndexService service = (IPresetIndexService) Class.forName(SERVICE_PACKAGE + serviceName).getDeclaredConstructor().newInstance();
        return service.calculate(params);
    }
}
