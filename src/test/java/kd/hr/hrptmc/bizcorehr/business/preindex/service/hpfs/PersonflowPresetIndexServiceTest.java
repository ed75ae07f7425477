/*
 * Checks the position-count service over hrpi_empposorgrel, with labor relation types in
 * hrpi_empentrel. Each test counts positions valid on 2026-01-10 per department; results are
 * Longs, with null where a department has none.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

import static kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.PresetIndexExample;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;

class PersonflowPresetIndexServiceTest {
    private static final String SERVICE = "PersonflowPresetIndexService";
    /**
     * Shared middle columns of a current row; its last two values are the start and end dates, so
     * every row built with it is valid on the query date.
     */
    private static final String CURRENT = "'1', '1', '0', '1', 1010, '2025-01-01', '9999-12-31'";

    @BeforeEach
    void setUp() throws Exception {
        // 405's position ended before the query date; 401 and 403 hold labor relation types 7 and 8
        TestData.reset("INSERT INTO hrpi_empposorgrel VALUES (401, 11, 'Sales', " + CURRENT + ", 1, NULL, '0'),"
                + "(402, 11, 'Sales', " + CURRENT + ", 2, NULL, '0'), (403, 12, 'Research', " + CURRENT + ", 1, NULL, '0'),"
                + "(404, 1, 'Head', " + CURRENT + ", 1, NULL, '0'),"
                + "(405, 11, 'Sales', '1', '1', '0', '1', 1010, '2025-01-01', '2025-12-31', 1, NULL, '0')",
                "INSERT INTO hrpi_empentrel VALUES (401, 7), (403, 8)");
    }

    @Test
    void currentPrimaryPositionsPerDepartment() throws Exception {
        // a value row without a department keeps its null
        PresetIndexBusinessServiceParam params = params("2026-01-10", "2026-01-10", false, 1L, 11L, 12L);
        params.getValueList().add(new Object[]{null});
        // 405 drops out because its end date is before the query date, leaving 401 and 402 for 11;
        // the appended null row keeps null, unlike the staff service's 0.
        assertEquals(Arrays.asList(1L, 2L, 1L, null), calculate(params));
    }

    @Test
    void subDepartmentsRollUpToTheirParent() throws Exception {
        // With sub-departments 1 counts 404 plus 401, 402 and 403, giving 4; 11 stays at 2.
        assertEquals(List.of(4L, 2L), calculate(params("2026-01-10", "2026-01-10", true, 1L, 11L)));
    }

    @Test
    void laborRelationTypeAndDimensionFilters() throws Exception {
        PresetIndexBusinessServiceParam laborRelType = params("2026-01-10", "2026-01-10", false, 11L, 12L);
        // Only 401 has type 7, so 11 gets 1 and 12, whose 403 has type 8, gets null.
        laborRelType.getParamList().add(new QFilter("laborreltype.id", "in", List.of(7L)));
        assertEquals(Arrays.asList(1L, null), calculate(laborRelType));

        PresetIndexBusinessServiceParam posType = params("2026-01-10", "2026-01-10", false, 11L);
        // Of 11's rows 401 carries 1 in the column after CURRENT and 402 carries 2, so filtering
        // postype.id to 1 leaves 1.
        posType.getDimMap().put("postype.id", Map.of("preindexparam", "postype"));
        posType.getParamList().add(new QFilter("postype.id", "=", 1L));
        assertEquals(List.of(1L), calculate(posType));

        // the department's name without its id leaves the result empty
        posType.setRowList(List.of("adminorg.name"));
        posType.getDimMap().put("adminorg.name", Map.of("preindexparam", "adminorg"));
        assertEquals(Arrays.asList((Object) null), calculate(posType));
    }

    /**
     * Runs the named service through the example, as the report engine would.
     */
    private static List<Object> calculate(PresetIndexBusinessServiceParam params) throws Exception {
        return PresetIndexExample.calculate(SERVICE, params);
    }
}
