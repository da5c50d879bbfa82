/*
 * Coordinates MutexHelper locks for the cost calculations listed in typeMap, where each
 * calculation type maps to a pair of keys passed to MutexHelper. A lock is held per type and per
 * key object: an account id, the hash of its string form, or a hash of the account id joined with
 * an org id or a group string. Before locking, the check methods ask MutexHelper.enableReentrant
 * for every type on the same key and stop at the first refusal, returning that type's message. The
 * checkMutexAndLock methods take the plain account lock as a gate; in multi-factory mode they
 * release it in finally once the hash-keyed locks are taken. releaseMuteInFinally and
 * releaseMuteFromSet then release the locks the matching lock method leaves held.
 */
package kd.macc.sca.algox.wip;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.operate.MutexHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.util.StringUtils;

/**
 * @Description: 计算报错/上锁Helper，适用于AlgoX
 **/
public class CalcMutexHelper {

	/**
	 * Filled once in the static block and only read afterwards; element 0 of each list is passed
	 * to MutexHelper first and element 1 as the operation key. A type missing from the map makes
	 * every typeMap.get(type) lookup below throw NullPointerException.
	 */
	private static final Map<String, List<String>> typeMap = new HashMap<>();

	public static final String PDEND = "pdend";
	public static final String FINISH = "finish";
	public static final String STDCALC = "stdcalc";
	public static final String UPDATE = "update";
	public static final String DIFFCALC = "diffcalc";
	public static final String REDUCTCALC = "reductcalc";
	public static final String MATDIST = "matdist";
	public static final String MANDIST = "mandist";


	static {
		typeMap.put(PDEND, Arrays.asList("sca_wipcalwizards", "calculate"));//期末在产品计算
		typeMap.put(FINISH, Arrays.asList("sca_finishcalwizards", "calc"));//完工产品计算
		typeMap.put(STDCALC, Arrays.asList("cad_stdcalcnew", "calculate"));//标准卷算
		typeMap.put(UPDATE, Arrays.asList("cad_costupdateestablished", "liveupdate"));//成本更新
		typeMap.put(DIFFCALC, Arrays.asList("sca_differencecalcwizards", "diffcalc"));//差异分摊计算
		typeMap.put(REDUCTCALC, Arrays.asList("sca_factcostreduction", "reductcalc"));//实际成本还原计算
		typeMap.put(MATDIST, Arrays.asList("sca_matalloc", "matdist"));//材料耗用分配
		typeMap.put(MANDIST, Arrays.asList("sca_mfgfeealloc", "mandist"));//制造费用分配
	}

	/**
	 * 锁
	 *
	 * @param type
	 * @param costTypeId
	 * @return
	 */
	private static synchronized boolean requireXMutex(String type, Object costTypeId) {
		StringBuilder errMsg = new StringBuilder();
		// Returns false when MutexHelper.require refuses the lock; callers turn that into
		// getErrTips(type).
		return MutexHelper.require(typeMap.get(type).get(0), costTypeId, typeMap.get(type).get(1), true, errMsg);
	}

	/**
	 * 解锁
	 *
	 * @param type
	 * @param costTypeId
	 * @return
	 */
	public static synchronized boolean releaseXMutex(String type, Object costTypeId) {
		// Passes the key in its string form, so a Long 12 becomes "12" and the Integer hash 1569
		// becomes "1569".
		return MutexHelper.release(typeMap.get(type).get(0), typeMap.get(type).get(1), String.valueOf(costTypeId));
	}

	/**
	 * 检查输出错误信息
	 *
	 * @param type       计算类型
	 * @param costTypeId 基础资料主键
	 * @return
	 */
	public static String checkAndRequireXMutex(String type, Object costTypeId) {
		// The default form checks every type for reentry before locking.
		return checkAndRequireXMutex(type, costTypeId, true);
	}

	public static String checkAndRequireXMutex(String type, Object costTypeId, boolean ischeckOther) {
		String checkErr = null;
		if (ischeckOther) {
			// HashMap key order is unspecified, so when several types are busy the returned
			// message may be any one of theirs; the requested type itself is part of the scan.
			for (String typeKey : typeMap.keySet()) {
				switch (typeKey) {
					case PDEND:
						checkErr = enableReentrant(PDEND, costTypeId);
						break;
					case FINISH:
						checkErr = enableReentrant(FINISH, costTypeId);
						break;
					case STDCALC:
						checkErr = enableReentrant(STDCALC, costTypeId);
						break;
					case UPDATE:
						checkErr = enableReentrant(UPDATE, costTypeId);
						break;
					case DIFFCALC:
						checkErr = enableReentrant(DIFFCALC, costTypeId);
						break;
					case REDUCTCALC:
						checkErr = enableReentrant(REDUCTCALC, costTypeId);
						break;
					case MATDIST:
						checkErr = enableReentrant(MATDIST, costTypeId);
						break;
					case MANDIST:
						checkErr = enableReentrant(MANDIST, costTypeId);
						break;
				}
				// checkErr is reassigned on each pass, so it is tested before the loop moves on.
				if (StringUtils.isNotEmpty(checkErr)) {
					return checkErr;
				}
			}
		}

		// Reached only when no type refused reentry, or when the check was skipped; the lock
		// itself may still be refused.
		if (!requireXMutex(type, costTypeId)) {
			return getErrTips(type);
		}
		return null;
	}

	/**
	 * 检查该类型的锁是否可重入
	 *
	 * @param type       计算类型
	 * @param costTypeId 基础资料主键
	 * @return
	 */
	public static synchronized String enableReentrant(String type, Object costTypeId) {
		if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), costTypeId, typeMap.get(type).get(1))) {
			return getErrTips(type);
		}
		return null;
	}

	/**
	 * 根据类型获取错误字符串
	 *
	 * @param type
	 * @return
	 */
	public static String getErrTips(String type) {
		// Messages are loaded with no arguments, so the 【%s】 placeholder remains in the returned
		// text.
		switch (type) {
			case PDEND:
				return ResManager.loadKDString("【%s】正在进行期末在产品计算，请稍后执行", "CalcMutexHelper_0", "macc-sca-algox", new Object[0]);

			case FINISH:
				return ResManager.loadKDString("【%s】正在进行完工产品计算，请稍后执行", "CalcMutexHelper_1", "macc-sca-algox", new Object[0]);

			case STDCALC:
				return ResManager.loadKDString("【%s】正在进行标准卷算计算，请稍后执行", "CalcMutexHelper_2", "macc-sca-algox", new Object[0]);

			case UPDATE:
				return ResManager.loadKDString("【%s】正在进行成本更新，请稍后执行", "CalcMutexHelper_3", "macc-sca-algox", new Object[0]);

			case DIFFCALC:
				return ResManager.loadKDString("【%s】正在进行差异分摊计算，请稍后执行", "CalcMutexHelper_4", "macc-sca-algox", new Object[0]);

			case REDUCTCALC:
				return ResManager.loadKDString("成本账簿【%s】正在进行实际成本还原计算，请稍后执行", "CalcMutexHelper_5", "macc-sca-algox", new Object[0]);

			case MATDIST:
				return ResManager.loadKDString("成本账簿【%s】正在进行材料耗用分配，请稍后执行", "CalcMutexHelper_6", "macc-sca-algox", new Object[0]);

			case MANDIST:
				return ResManager.loadKDString("成本账簿【%s】正在进行制造费用分配，请稍后执行", "CalcMutexHelper_7", "macc-sca-algox", new Object[0]);

		}
		// Types not handled above return null.
		return null;
	}

	/**
	 * 根据成本账簿获取成本类型ID
	 *
	 * @param acctId
	 * @return
	 */
	public static String getCostTypeIdBy(Object acctId) {
		QFilter filter = new QFilter("id", "=", acctId);
		// Reads only the costtype column of the cost account with this id.
		DynamicObject acct = QueryServiceHelper.queryOne("cal_bd_costaccount", "costtype", new QFilter[]{filter});
		return acct.getString("costtype");
	}

	/**
	 * 检查并加锁
	 * 解决多工厂分组也要锁问题
	 *
	 * @param type              检查类型
	 * @param enableMulFactory  是否需要考虑多工厂成本中心相同情况
	 * @param acctId            成本账簿
	 * @param lockStr           分组字符串，acctId + 成本中心
	 * @return
	 */
	public static String checkMutexAndLock(String type, boolean enableMulFactory, Long acctId, String lockStr) {
		// Cleared only when the first account lock is refused, so finally never releases a lock
		// this call did not take.
		boolean releaseFlag = true;
		String lockErr = checkAndRequireXMutex(type, acctId);
		try {
			if (StringUtils.isNotEmpty(lockErr)) {
				releaseFlag = false;
				return lockErr;
			}

			// In single-factory mode the account lock stays held; releaseMuteInFinally releases it
			// later by acctId.
			if (!enableMulFactory) return null;

			// Account-wide hash key shared by every group of the account: acctId 12 gives
			// "12".hashCode() = 49*31+50 = 1569.
			lockErr = checkAndRequireXMutex(type, String.valueOf(acctId).hashCode());
			if (!StringUtils.isNotEmpty(lockErr)) {
				// 上锁
				lockErr = checkAndRequireXMutex(type, lockStr.hashCode());
				if (StringUtils.isNotEmpty(lockErr)) {
					// The group lock was refused, so the account hash lock taken just above is
					// dropped and nothing stays held.
					releaseXMutex(type, String.valueOf(acctId).hashCode());
				}
				return lockErr;
			}

			// 分组锁：账簿hash锁获取失败时，再尝试带成本中心的分组锁
			lockErr = checkAndRequireXMutex(type, lockStr.hashCode());
			// On success only the lockStr hash lock is held afterwards.
			if (!StringUtils.isNotEmpty(lockErr)) {
				return null;
			}
			return lockErr;
		} finally {
			// In multi-factory mode the plain account lock guards only this method; in
			// single-factory mode it stays held.
			if (enableMulFactory && releaseFlag) {
				// 多工厂时释放以acct为key的锁
				releaseXMutex(type, acctId);
			}
		}
	}

	/**
	 * 在finally中释放锁
	 *
	 * @param type
	 * @param enableMulFactory
	 * @param acctId
	 * @param lockStr
	 */
	public static void releaseMuteInFinally(String type, boolean enableMulFactory, Long acctId, String lockStr) {
		if (enableMulFactory) {
			// Follows the multi-factory lock path by releasing both hash keys, whichever of them
			// was taken.
			releaseXMutex(type, String.valueOf(acctId).hashCode());
			releaseXMutex(type, lockStr.hashCode());
		} else {
			releaseXMutex(type, acctId);
		}
	}

	/**
	 * 同时检查对应类型的账簿锁和账簿hash分组锁是否可重入
	 *
	 * @param type
	 * @param costAcctId
	 * @return
	 */
	public static synchronized String enableReentrantAll(String type, Long costAcctId) {
		// Checks the plain account key and then its string hash, the two kinds of account key that
		// checkMutexAndLock can hold.
		if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), costAcctId, typeMap.get(type).get(1))) {
			return getErrTips(type);
		}

		if (!MutexHelper.enableReentrant(typeMap.get(type).get(0), String.valueOf(costAcctId).hashCode(), typeMap.get(type).get(1))) {
			return getErrTips(type);
		}
		return null;
	}

	/**
	 * 检查所有计算类型的锁冲突后，对指定类型加锁
	 *
	 * @param type
	 * @param obj
	 * @return
	 */
	public static String checkAndRequireXMutexNoPrdOrg(String type, Long obj) {
		String checkErr = null;
		// Same scan as checkAndRequireXMutex, but each type is checked on both keys; afterwards
		// only the plain obj key is locked.
		for (String typeKey : typeMap.keySet()) {
			switch (typeKey) {
				case PDEND:
					checkErr = enableReentrantAll(PDEND, obj);
					break;
				case FINISH:
					checkErr = enableReentrantAll(FINISH, obj);
					break;
				case REDUCTCALC:
					checkErr = enableReentrantAll(REDUCTCALC, obj);
					break;
				case MATDIST:
					checkErr = enableReentrantAll(MATDIST, obj);
					break;
				case MANDIST:
					checkErr = enableReentrantAll(MANDIST, obj);
					break;
				case STDCALC:
					checkErr = enableReentrantAll(STDCALC, obj);
					break;
				case UPDATE:
					checkErr = enableReentrantAll(UPDATE, obj);
					break;
				case DIFFCALC:
					checkErr = enableReentrantAll(DIFFCALC, obj);
					break;
			}
			if (StringUtils.isNotEmpty(checkErr)) {
				return checkErr;
			}
		}

		if (!requireXMutex(type, obj)) {
			return getErrTips(type);
		}
		return null;
	}

	/**
	 * 解决多工厂分组也要锁问题
	 *
	 * @param type              检查类型
	 * @param enableMulFactory  是否需要考虑多工厂成本中心相同情况
	 * @param acctId            成本账簿
	 * @param orgSet            核算组织Set
	 * @return
	 */
	public static String checkMutexAndLock(String type, boolean enableMulFactory, Long acctId, Set<Long> orgSet) {
		boolean releaseFlag = true;
		boolean cancelFlag = false;
		// Records the orgs whose lock was taken, so that a later refusal releases only those.
		Set<Long> cancelOrgSet = new HashSet<>(8);
		String lockErr = checkAndRequireXMutex(type, acctId);
		try {
			if (StringUtils.isNotEmpty(lockErr)) {
				releaseFlag = false;
				return lockErr;
			}

			if (enableMulFactory) {
				Iterator<Long> ite = orgSet.iterator();
				String lockStr = "";
				while (ite.hasNext()) {
					Long orgId = ite.next();
					// The key is acctId followed by orgId: acct 12 with org 3 gives
					// "123".hashCode() = 1569*31+51 = 48690.
					lockStr = String.valueOf(acctId) + orgId;
					lockErr = checkAndRequireXMutex(type, lockStr.hashCode());
					if (StringUtils.isNotEmpty(lockErr)) {
						cancelFlag = true;
						// Returning here skips the remaining orgs; finally releases the ones
						// already in cancelOrgSet.
						return lockErr;
					}
					cancelOrgSet.add(orgId);
				}
			}
			return null;
		} finally {
			if (enableMulFactory && releaseFlag) {
				// 多工厂时释放以acct为key的锁
				releaseXMutex(type, acctId);
			}

			// Runs only after a refusal; on success all org locks stay held for
			// releaseMuteFromSet.
			if (cancelFlag && cancelOrgSet.size() > 0) {
				Iterator<Long> iterator = cancelOrgSet.iterator();
				while (iterator.hasNext()) {
					Long orgId = iterator.next();
					releaseXMutex(type, (String.valueOf(acctId) + orgId).hashCode());
				}
			}
		}
	}

	public static void releaseMuteFromSet(String type, boolean enableMulFactory, Long acctId, Set<Long> orgSet) {
		// Single-factory mode held only the plain account lock.
		if (!enableMulFactory) {
			releaseXMutex(type, acctId);
			return;
		}

		Iterator<Long> iterator = orgSet.iterator();
		while (iterator.hasNext()) {
			Long orgId = iterator.next();
			// Rebuilds the same acctId+orgId hash keys used when locking, so orgSet must hold the
			// ids used at lock time.
			releaseXMutex(type, (String.valueOf(acctId) + orgId).hashCode());
		}
	}

}
