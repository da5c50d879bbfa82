package kd.macc.sca.common.constants;

import kd.macc.sca.algox.constants.BaseBillProp;

/**
 * 还原检查记录
 *
 */
public class RestoreCheckResultProp extends BaseBillProp {
	
	/**
	 * 校验项
	 */
	public static final String ITEM = "item";
	
	/**
	 * 校验结果
	 */
	public static final String RESULT = "result";
	
	/**
	 * 校验不通过描述
	 */
	public static final String CHECKDESC = "checkdesc";
	
	/**
	 * 校验结果id
	 */
	public static final String CHECKRESULTID = "checkResultId";
	
	/**
	 * 单据类型
	 */
	public static final String BILLTYPE = "billtype";
	
	/**
	 * 操作人
	 */
	public static final String EXECUTOR = "executor";
	
	/**
	 * 还原时间
	 */
	public static final String CALCDATE = "calcdate";

	/**
	 * 参数
	 */
	public static final String PARAM = "param";

	/**
	 * 处理结果
	 */
	public static final String RESULTDESC = "resultdesc";

	/**
	 * 消耗时间
	 */
	public static final String CNSMTIME = "cnsmtime";


}
