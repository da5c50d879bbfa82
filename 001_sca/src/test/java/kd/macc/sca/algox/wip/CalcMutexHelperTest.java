/*
 * Checks CalcMutexHelper's exclusive locks, each keyed by a calculation type and a number. The
 * number is an account id, the hashCode of a cost-center group key, or the hashCode of the account
 * id followed by an org id. A granted lock returns null, and a refused one returns the tip of the
 * type that holds the lock, with its %s left unfilled. Every test releases what it took and uses
 * its own ids, so a lock held in one test cannot block another.
 */
package kd.macc.sca.algox.wip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import kd.bos.context.RequestContext;

/** Calculation locks: null when taken, the "in progress" tip of the holder's type when held. */
class CalcMutexHelperTest {

    /**
     * Tip returned while a FINISH lock is held; the placeholder stays unformatted.
     */
    private static final String FINISH_TIP = "【%s】正在进行完工产品计算，请稍后执行";

    @BeforeAll
    static void context() {
        RequestContext.getOrCreate().setUserId("1");
    }

    @Test
    void secondAcquireGetsTipUntilReleased() {
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.FINISH, 1L));
        // Asking again for the same type and id is refused, even from the same thread, until the
        // lock is released.
        assertEquals(FINISH_TIP, CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.FINISH, 1L));
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.FINISH, 1L);
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.FINISH, 1L));
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.FINISH, 1L);
    }

    @Test
    void aHeldTypeBlocksTheOthersUnlessTheyDoNotCheck() {
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.PDEND, 2L));
        // While PDEND holds id 2, both checks refuse FINISH on id 2 with the PDEND tip. Passing
        // false skips that check and does take the FINISH lock, which is why FINISH on 2 is
        // released below.
        assertEquals("【%s】正在进行期末在产品计算，请稍后执行", CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.FINISH, 2L));
        assertEquals("【%s】正在进行期末在产品计算，请稍后执行", CalcMutexHelper.checkAndRequireXMutexNoPrdOrg(CalcMutexHelper.FINISH, 2L));
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.FINISH, 2L, false));
        // Id 3 is not held by any type, so MATDIST is granted.
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.MATDIST, 3L));
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.PDEND, 2L);
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.FINISH, 2L);
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.MATDIST, 3L);
    }

    @Test
    void multiFactoryLocksAreHeldPerCostCenterGroup() {
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 5L, "5cc1"));
        // the account guard is released at once; another group of the same account may still run
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 5L, "5cc2"));
        assertEquals(FINISH_TIP, CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 5L, "5cc1"));
        CalcMutexHelper.releaseMuteInFinally(CalcMutexHelper.FINISH, true, 5L, "5cc1");
        // the account guard is free again, but group 5cc2 is still held; the guard is given back
        assertEquals(FINISH_TIP, CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 5L, "5cc2"));
        // The group lock for 5cc2 was never released through releaseMuteInFinally, so it is freed
        // directly by its key's hashCode.
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.FINISH, "5cc2".hashCode());
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, true, 5L, "5cc1"));
        CalcMutexHelper.releaseMuteInFinally(CalcMutexHelper.FINISH, true, 5L, "5cc1");
        // without multi-factory the account lock itself stays held until released
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, false, 6L, "6cc1"));
        // Without multi-factory, account id 6 itself is the lock, so a second group of the same
        // account is refused.
        assertEquals(FINISH_TIP, CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.FINISH, false, 6L, "6cc2"));
        CalcMutexHelper.releaseMuteInFinally(CalcMutexHelper.FINISH, false, 6L, "6cc1");
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.FINISH, 6L));
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.FINISH, 6L);
    }

    @Test
    void orgSetLockUndoesItsOwnLocksWhenOneOrgIsHeld() {
        String tip = "成本账簿【%s】正在进行材料耗用分配，请稍后执行";
        // Locks only org 2 of account 9. The set version keys each org as ("9" +
        // orgId).hashCode(), the same key the direct checks below use.
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.MATDIST, true, 9L, Set.of(2L)));
        Set<Long> orgs = new LinkedHashSet<>(List.of(3L, 2L));
        // The LinkedHashSet fixes the order 3 then 2, so org 3 is already locked when org 2 is
        // found held.
        assertEquals(tip, CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.MATDIST, true, 9L, orgs));
        // org 3 was locked before org 2 failed, and is released again
        assertNull(CalcMutexHelper.checkAndRequireXMutex(CalcMutexHelper.MATDIST, ("9" + 3L).hashCode()));
        CalcMutexHelper.releaseXMutex(CalcMutexHelper.MATDIST, ("9" + 3L).hashCode());
        CalcMutexHelper.releaseMuteFromSet(CalcMutexHelper.MATDIST, true, 9L, Set.of(2L));
        assertNull(CalcMutexHelper.checkMutexAndLock(CalcMutexHelper.MATDIST, true, 9L, orgs));
        CalcMutexHelper.releaseMuteFromSet(CalcMutexHelper.MATDIST, true, 9L, orgs);
    }
}
