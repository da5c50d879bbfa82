/*
 * Lists the items of the difference calculation report, each with a fixed long id and a name
 * resolved through MultiLangEnumBridge when it is looked up. The two lookups differ on a miss:
 * getName returns null for a null or unknown id, while getEnumByValue throws a KDBizException.
 * Callers pick the lenient or the strict form to suit their needs.
 */
package kd.macc.sca.algox.restore;

import kd.bos.exception.KDBizException;
import kd.macc.cad.common.utils.MultiLangEnumBridge;

public enum DiffReportItemEnum {
	CALCTASKCHECK(962097753498876928L,new MultiLangEnumBridge("合法性检查","DiffReportItemEnum_0","macc-sca-algox")),//合法性检查
	MATERIAL_LVL_CALC(962097753498876929L,new MultiLangEnumBridge("物料低阶码计算","DiffReportItemEnum_1","macc-sca-algox")),//物料低阶码计算
	CLEARPREDATA(962097753498876930L,new MultiLangEnumBridge("清除上次计算结果","DiffReportItemEnum_2","macc-sca-algox")),//清除上次计算结果
	DIFFCOLL(1028810041668527107L,new MultiLangEnumBridge("生成差异归集单","DiffReportItemEnum_3","macc-sca-algox")),//生成差异归集单
	DIFFALLOC(1028810041668527108L,new MultiLangEnumBridge("生成差异分配单","DiffReportItemEnum_4","macc-sca-algox")),//生成差异分配单
	DIFFROLLOUT(1028810041668527112L,new MultiLangEnumBridge("生成差异转出单","DiffReportItemEnum_5","macc-sca-algox")),//生成差异转出单
	DEALCALCRESULT(1031844374692358144L,new MultiLangEnumBridge("处理计算结果","DiffReportItemEnum_6","macc-sca-algox")),//处理计算结果
	CHECKCALCRESULT(1031844374692358145L,new MultiLangEnumBridge("检查差异分摊对数报表","DiffReportItemEnum_7","macc-sca-algox")),//检查差异分摊对数报表
	CHECKACTRESULT(1031844374692358146L,new MultiLangEnumBridge("检查实际成本是否一致","DiffReportItemEnum_8","macc-sca-algox"));//检查实际成本是否一致

	private Long value;

	private MultiLangEnumBridge bridge;

	private DiffReportItemEnum(Long value, MultiLangEnumBridge bridge) {
		this.value = value;
		this.bridge = bridge;
	}

	public Long getValue() {
		return value;
	}

	public static String getName(Long value) {
		if (value == null) {
			return null;
		}
		for (DiffReportItemEnum se : DiffReportItemEnum.values()) {
			if (value.equals(se.getValue())) {
				return se.getName();
			}
		}
		return null;
	}

	/**
	 * Resolves the text through the bridge on every call; nothing is cached in the constant.
	 */
	private String getName() {
		return bridge.loadKDString();
	}

	public static DiffReportItemEnum getEnumByValue(Long value){
		for (DiffReportItemEnum resultEnum : DiffReportItemEnum.values()) {
			// A null id matches no item, so it falls through to the exception below.
			if(resultEnum.getValue().equals(value)){
				return resultEnum;
			}
		}
		throw new KDBizException("get calc report item enum property error: "+value);
	}
}
