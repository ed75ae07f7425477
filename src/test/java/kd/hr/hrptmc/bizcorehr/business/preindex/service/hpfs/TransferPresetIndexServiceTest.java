/*
 * Checks the four transfer services over hpfs_personflow_file, each counting flows of one category
 * and direction for a department within the query dates. By the data, inner in counts category
 * 1050 with flowtype 1, inner out 1050 with 2, cross in 1060 with 1 and cross out 1060 with 2.
 */
package kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs;

import static kd.hr.hrptmc.bizcorehr.business.preindex.service.hpfs.TestData.params;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.sql.Date;
import java.util.List;

import org.junit.jupiter.api.Test;

import example.PresetIndexExample;
import kd.bos.orm.query.QFilter;
import kd.hr.hrptmc.business.preindex.model.PresetIndexBusinessServiceParam;

class TransferPresetIndexServiceTest {
    // columns: adminorg_id, adminorg_boid, employee_id, flowtype (1 in, 2 out), chgcategory, datastatus, flowtime
    private static final String FLOWS = "INSERT INTO hpfs_personflow_file VALUES ";

    @Test
    void eachServiceCountsItsOwnCategoryAndDirection() throws Exception {
        TestData.reset(FLOWS + "(11, 11, 201, '1', 1050, '1', '2026-01-10'), (12, 12, 202, '2', 1050, '1', '2026-01-10'),"
                + "(12, 12, 203, '1', 1060, '1', '2026-01-10'), (1, 1, 204, '2', 1060, '1', '2026-01-10')");
        // Results follow departments 1, 11 and 12: 201 comes into 11 under 1050, 202 leaves 12
        // under 1050, 203 comes into 12 under 1060 and 204 leaves 1 under 1060.
        assertEquals(List.of(0L, 1L, 0L), calculate("InnerTransferInPresetIndexService", false, 1L, 11L, 12L));
        assertEquals(List.of(0L, 0L, 1L), calculate("InnerTransferOutPresetIndexService", false, 1L, 11L, 12L));
        assertEquals(List.of(0L, 0L, 1L), calculate("CrossTransferInPresetIndexService", false, 1L, 11L, 12L));
        assertEquals(List.of(1L, 0L, 0L), calculate("CrossTransferOutPresetIndexService", false, 1L, 11L, 12L));
    }

    @Test
    void pairedFlowsNetOutAndOtherRecordsAreLeftOut() throws Exception {
        TestData.reset(FLOWS
                // 301 moves from 11 to 12, 302 comes into 11 and leaves it, 306 comes into 12
                + "(11, 11, 301, '2', 1050, '1', '2026-01-05'), (12, 12, 301, '1', 1050, '1', '2026-01-05'),"
                + "(11, 11, 302, '1', 1050, '1', '2026-01-06'), (11, 11, 302, '2', 1050, '1', '2026-01-07'),"
                + "(12, 12, 306, '1', 1050, '1', '2026-01-08'),"
                // another category, another data status, outside the date range
                + "(11, 11, 303, '1', 1060, '1', '2026-01-09'), (11, 11, 304, '1', 1050, '0', '2026-01-09'),"
                + "(11, 11, 305, '1', 1050, '1', '2026-02-05')");
        // 302's in and out at 11 cancel, leaving 0, while 12 gets 301 and 306; 303, 304 and 305
        // are left out by category, data status 0 and date.
        assertEquals(List.of(0L, 2L), calculate("InnerTransferInPresetIndexService", false, 11L, 12L));
        // merged at the parent, the move of 301 between its sub-departments nets out
        assertEquals(List.of(1L), calculate("InnerTransferInPresetIndexService", true, 1L));

        // a single day asked with "=" is both the start and the end
        PresetIndexBusinessServiceParam oneDay = params("2026-01-01", "2026-01-31", false, 11L, 12L);
        // This one-day filter replaces the range given to params, so only flows on 2026-01-08
        // count: 306 into 12.
        oneDay.setParamList(List.of(new QFilter("querydate", "=", Date.valueOf("2026-01-08"))));
        assertEquals(List.of(0L, 1L), PresetIndexExample.calculate("InnerTransferInPresetIndexService", oneDay));
    }

    private static List<Object> calculate(String service, boolean includeSubOrg, Long... orgIds) throws Exception {
        // Every count here uses all of January 2026 as the range.
        return PresetIndexExample.calculate(service, params("2026-01-01", "2026-01-31", includeSubOrg, orgIds));
    }
}
