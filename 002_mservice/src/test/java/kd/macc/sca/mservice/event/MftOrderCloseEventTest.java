/*
 * Drives MftOrderCloseEvent.handleEvent with hand-built KDBizEvents and reads back the rows it
 * writes to t_sca_autocalclog. The event source is a JSON array of objects, each holding a list of
 * mftorderentryids. The normal case gives one status-00 row per matched cost account and entry.
 * Entries whose order has no standard-cost account or no accounting org get one status-04 row with
 * a message. An empty source or empty id list writes nothing, and repeated ids are logged once.
 */
package kd.macc.sca.mservice.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import host.DataFiles;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/** Closed order entries become auto-calculation log rows, one per enabled and initialised cost account. */
class MftOrderCloseEventTest {

    @BeforeAll
    static void data() throws Exception {
        RequestContext.getOrCreate().setUserId("1");
        DataFiles.load("demo/j5-orderclose.json");
    }

    /**
     * All tests share the store loaded once in data(), so the log is emptied before each one;
     * every count below assumes only the current test's rows.
     */
    @BeforeEach
    void emptyLog() {
        DB.execute(DBRoute.of("cal"), "delete from t_sca_autocalclog");
    }

    /**
     * The id column comes back as some Number type, so it is widened to long before comparing with
     * the entry id.
     */
    private static List<Map<String, Object>> logRows(long entryId) {
        return DataFiles.rows("t_sca_autocalclog").stream()
                .filter(r -> ((Number) r.get("forderentryid")).longValue() == entryId).collect(Collectors.toList());
    }

    private static Object handle(long eventId, String source) {
        return new MftOrderCloseEvent().handleEvent(new KDBizEvent(eventId, source));
    }

    @Test
    void closedEntriesAreLoggedPerCostAccount() {
        // In each case where the return is asserted, handleEvent returns the event's own id, here
        // 77.
        assertEquals(77L, handle(77L, "[{\"mftorderentryids\":[501,502]}]"));
        for (long entry : new long[] {501, 502}) {
            List<Map<String, Object>> rows = logRows(entry);
            // account 302 is enabled but not initialised, so only 300 and 301 get a row
            assertEquals(List.of(300L, 301L), rows.stream().map(r -> ((Number) r.get("fcostaccountid")).longValue()).sorted().collect(Collectors.toList()));
            for (Map<String, Object> r : rows) {
                assertEquals("00", r.get("fstatus"));
                assertEquals("00", r.get("fbiztype"));
                assertEquals(200L, ((Number) r.get("forgid")).longValue());
                assertEquals(100L, ((Number) r.get("fmanuorgid")).longValue());
                assertEquals("MO-0001", r.get("forderno"));
                // The sequence follows from the ids in the data file: entry 501 is sequence 1 and
                // entry 502 is sequence 2, so entry - 500 gives the expected value.
                assertEquals(entry - 500, ((Number) r.get("forderentryseq")).longValue());
                // A freshly written row has not been tried yet.
                assertEquals(0, ((Number) r.get("ftrytimes")).intValue());
            }
        }
    }

    @Test
    void entriesWithoutAccountOrAccountingOrgGetStatus04() {
        // Both objects in the source array are read, so entries 601 and 999 are handled in one
        // event.
        handle(78L, "[{\"mftorderentryids\":[601]},{\"mftorderentryids\":[999]}]");
        // om_mftorder entry: its accounting org 201 has no standard-cost account
        List<Map<String, Object>> noAccount = logRows(601);
        assertEquals(1, noAccount.size());
        Map<String, Object> r = noAccount.get(0);
        assertEquals("04", r.get("fstatus"));
        assertEquals(201L, ((Number) r.get("forgid")).longValue());
        // When no account matches, the account column holds 0 rather than being left empty.
        assertEquals(0L, ((Number) r.get("fcostaccountid")).longValue());
        assertEquals("OMO-0001", r.get("forderno"));
        // Only the prefix of the message is fixed, so startsWith is used; on failure the full log
        // text is shown as the assertion message.
        assertTrue(((String) r.get("fexeclog")).startsWith("未匹配账簿信息"), (String) r.get("fexeclog"));
        // no order row at all: no accounting org, empty order number, org and manufacturing org 0
        List<Map<String, Object>> noOrg = logRows(999);
        assertEquals(1, noOrg.size());
        r = noOrg.get(0);
        assertEquals("04", r.get("fstatus"));
        assertEquals(0L, ((Number) r.get("forgid")).longValue());
        assertEquals(0L, ((Number) r.get("fmanuorgid")).longValue());
        // Without an order row the order number is an empty string, not null.
        assertEquals("", r.get("forderno"));
        assertEquals("根据工单信息信息未匹配到核算组织。", r.get("fexeclog"));
    }

    @Test
    void emptySourceWritesNothingAndRepeatedEntriesAreLoggedOnce() {
        // An empty source and an empty id list both still return the event id.
        assertEquals(79L, handle(79L, ""));
        assertEquals(80L, handle(80L, "[{\"mftorderentryids\":[]}]"));
        assertTrue(DataFiles.rows("t_sca_autocalclog").isEmpty());
        // Entry 501 is named three times across two payload objects. With accounts 300 and 301
        // this gives 2 rows, not 6.
        handle(81L, "[{\"mftorderentryids\":[501,501]},{\"mftorderentryids\":[501]}]");
        // one row per cost account (300, 301), not per mention
        assertEquals(2, DataFiles.rows("t_sca_autocalclog").size());
    }
}
