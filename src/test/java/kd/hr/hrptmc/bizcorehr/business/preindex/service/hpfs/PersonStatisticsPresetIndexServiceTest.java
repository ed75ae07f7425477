/*
 * Checks the staff-number service through the example's calculate, with department 1 over 11 and
 * 12. The month of the query range picks the staff rows, so February's 99 for 11 never counts;
 * results are Integers, with 0 where nothing is found.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

import static kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import example.PresetIndexExample;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;

class PersonStatisticsPresetIndexServiceTest {
    private static final String SERVICE = "PersonStatisticsPresetIndexService";

    @BeforeEach
    void setUp() throws Exception {
        // department 12 has no staff number in January
        TestData.reset("INSERT INTO haos_staff VALUES (1, '2026-01-01', 5), (11, '2026-01-01', 10), (11, '2026-02-01', 99)");
    }

    @Test
    void ownDepartmentsStaffNumberOfTheQueryMonth() throws Exception {
        // Without sub-departments each department gets its own January number, and 12, having
        // none, gets 0.
        assertEquals(List.of(5, 10, 0), PresetIndexExample.calculate(SERVICE, params("2026-01-20", "2026-01-31", false, 1L, 11L, 12L)));
    }

    @Test
    void subDepartmentsAreSummedAndMissingInputsAreHandled() throws Exception {
        // a value row without a department gets 0
        PresetIndexBusinessServiceParam withSub = params("2026-01-20", "2026-01-31", true, 1L, 11L);
        withSub.getValueList().add(new Object[]{null});
        // With sub-departments 1 gets 5 + 10 = 15, 11 keeps 10, and the appended null value row
        // gets 0.
        assertEquals(List.of(15, 10, 0), PresetIndexExample.calculate(SERVICE, withSub));

        PresetIndexBusinessServiceParam noDate = params("2026-01-20", "2026-01-31", false, 1L);
        // With no date filter the result is an empty list, not one entry per value row.
        noDate.setParamList(new ArrayList<>());
        assertEquals(List.of(), PresetIndexExample.calculate(SERVICE, noDate));

        // no selected field is the department
        PresetIndexBusinessServiceParam noDepartmentField = params("2026-01-20", "2026-01-31", false, 1L);
        // Without a preindexparam entry no row field is the department, and the result is again
        // empty.
        noDepartmentField.setDimMap(Map.of("adminorg.id", Map.of()));
        assertEquals(List.of(), PresetIndexExample.calculate(SERVICE, noDepartmentField));
    }
}
