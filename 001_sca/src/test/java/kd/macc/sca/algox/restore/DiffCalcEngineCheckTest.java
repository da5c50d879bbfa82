/*
 * Loads two demo data files, runs the difference-allocation pre-check for one org, cost account
 * and period, and reads back the task record and the check report that the engine writes. The
 * arguments name task record 1000 and report 1200, which already exist in the demo data and are
 * loaded by those ids afterwards. The report must hold exactly one line per check item: three
 * items with result 5 and the adjustment-bill item with 6. The detail record of that failing line
 * names bill ADJ-2.
 */
package kd.macc.sca.algox.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.macc.sca.algox.restore.common.DiffCalcDataArgs;

/** The difference-allocation pre-check runs the four restore checkers; one adjustment bill is not audited. */
class DiffCalcEngineCheckTest {

    @BeforeAll
    static void data() throws Exception {
        // Sets a user on the request context before any data is loaded or the engine runs.
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j8-diffcalc.json");
        DataFiles.load("demo/j9-diffcheck.json");
    }

    @Test
    void checksWriteReportLinesDetailsAndTheTaskRecord() {
        DiffCalcDataArgs args = new DiffCalcDataArgs();
        args.setOrgId(100L);
        args.setCostaccountId(300L);
        args.setPeriodId(202402L);
        args.setTaskRecordId(1000L);
        // These ids must match records in the loaded files, because the assertions load the same
        // ids back rather than searching for new records.
        args.setCheckReportId(1200L);
        new DiffCalcEngine().diffCalcCheck(args);

        DynamicObject record = BusinessDataServiceHelper.loadSingle(1000L, "sca_taskrecord");
        assertEquals("4", record.getString("status"));
        // The page parameter points at the check report through the same id, 1200, that was passed
        // in the arguments.
        assertEquals("{\"checkResultId\":1200}", record.getString("nextpagepara"));

        Map<String, String> results = new HashMap<>();
        // Lines are keyed by item text, so two lines with the same item would collapse into one;
        // the size check of 4 would catch that.
        DynamicObjectCollection lines = BusinessDataServiceHelper.loadSingle(1200L, "sca_restore_calcreport")
                .getDynamicObjectCollection("entryentity");
        for (DynamicObject line : lines) {
            results.put(line.getString("item"), line.getString("result"));
        }
        assertEquals(4, results.size(), results.toString());
        assertEquals("6", results.get("Cost adjustment bills audited"));
        assertEquals("5", results.get("Period-end WIP calculation done"));
        assertEquals("5", results.get("Carried-forward bills without vouchers"));
        assertEquals("5", results.get("No nested materials"));

        DynamicObject failed = lines.stream().filter(l -> "6".equals(l.getString("result"))).findFirst().get();
        // The failing report line's primary key is also the key of its detail record.
        DynamicObject detail = BusinessDataServiceHelper.loadSingle(failed.getPkValue(), "sca_checkreportdetail");
        assertEquals("单据【编号：ADJ-2】没有审核。", detail.getDynamicObjectCollection("entryentity").get(0).getString("checkdetail"));
    }
}
