/*
 * Resets the shared database for each test and builds parameters the way PresetIndexExample does.
 * reset empties the five tables the services read, reloads departments 1, 11 and 12, then runs
 * each test's inserts in order, so those inserts come after the departments exist.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

import java.sql.Date;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Arrays;
import java.util.HashMap;

import example.PresetIndexExample;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;

/**
 * Test data: departments 1 (head) with 11 and 12 under it, plus each test's own rows.
 */
final class TestData {
    private TestData() {
    }

    static void reset(String... inserts) throws SQLException {
        try (Statement statement = HRBaseServiceHelper.getConnection().createStatement()) {
            // Every table is cleared, including ones a test does not fill, so no rows carry over
            // from one test to the next.
            for (String table : new String[]{"haos_adminorg", "haos_staff", "hpfs_personflow_file", "hrpi_empposorgrel", "hrpi_empentrel"}) {
                statement.execute("DELETE FROM " + table);
            }
            statement.execute("INSERT INTO haos_adminorg VALUES (1, NULL, '01', 'Head'), (11, 1, '01.01', 'Sales'), (12, 1, '01.02', 'Research')");
            for (String insert : inserts) {
                statement.execute(insert);
            }
        }
    }

    /**
     * Params as the example builds them for the report engine.
     */
    static PresetIndexBusinessServiceParam params(String from, String to, boolean includeSubOrg, Long... orgIds) {
        // java.sql.Date parses yyyy-MM-dd and is a java.util.Date, so it goes straight into
        // buildParams; the filled names map is dropped.
        return PresetIndexExample.buildParams(Date.valueOf(from), Date.valueOf(to), includeSubOrg, Arrays.asList(orgIds), new HashMap<>());
    }
}
