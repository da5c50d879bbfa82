/*
 * Parses allocation formulas into postfix form, expands nested cost driver formulas, gathers
 * quantity-driver data for a period and runs the per-cost-object allocation job. analyticFormula
 * is a shunting-yard parser whose precedence comes from the comp comparator over PRIORITY.
 * getDiyDsOnCostCenter merges workload-collection and manual driver entries from
 * getStdValueDiyByCostDriverId with resource-use quantities from getResourceUseById, both bounded
 * by period dates from getDatefilter. getCompleteFormula validates and inlines complex drivers
 * recursively, using getCostDriverIds to pull numeric ids out of formula text.
 * startCostObjectCalculate hands rows to an AlgoX session grouped by benefiting cost center.
 */
package kd.macc.sca.algox.utils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.TimeUnit;

import kd.bos.algo.DataSet;
import kd.bos.algo.Input;
import kd.bos.algo.JoinType;
import kd.bos.algo.Row;
import kd.bos.algo.input.DataSetInput;
import kd.bos.algo.output.DataSetOutput;
import kd.bos.algox.AlgoX;
import kd.bos.algox.CommitTimeoutException;
import kd.bos.algox.DataSetX;
import kd.bos.algox.JobSession;
import kd.bos.algox.RunningTimeoutException;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.alloc.function.CostObjectCalculateFunction;

/**
 * 公式解析工具类
 *
 */
public class FormulaUtil{
	
	private static final Log logger = LogFactory.getLog(FormulaUtil.class);
	/**
	 * 运算符
	 */
	private static final String OPERATOR = "+-*/()"; 
	/**
	 * 运算符优先级(数组中下标越后优先级越高)
	 */
	private static final String[] PRIORITY = {"+-", "*/", "()"};
	/**
	 * 动因实体
	 */
	private static final String ENTITY_CAD_COSTDRIVER = "cad_costdriver";
	
	/**
	 * 运算符优先级顺序比较器
	 */
	@SuppressWarnings("minlint:parametername")
	private static Comparator<String> comp = (first,second) -> {  
		// An operator's rank is the index of the PRIORITY group containing it, so '*' against '+'
		// gives 1 - 0 = 1 and '+' against '-' gives 0.
		int fIndex = 0;
		int sIndex = 0;
		for(int i = 0; i < PRIORITY.length; i++){
			if(PRIORITY[i].indexOf(first) >=0){
				fIndex = i;
			}
			if(PRIORITY[i].indexOf(second) >= 0){
				sIndex = i;
			}
		}
		return fIndex - sIndex;				
	};
	
	/**
	 * 分析公式返回后缀表达式列表
	 * @param formula 待分析的公式
	 * @return 公式对应的后缀表达式列表
	 */
	public static List<String> analyticFormula(String formula){
		// Empty input, an unmatched ')' or a leftover '(' all yield null instead of a list.
		if(StringUtils.isEmpty(formula)){
			return null;
		}
		//去空白
		formula = formula.replaceAll("\\s*", "");
		List<String> suffixList = new ArrayList<>(10);
		Stack<String> opStack = new Stack<>();
		StringBuilder buf = new StringBuilder();
		// Example: '1+2*3' yields [1, 2, 3, *, +]. '*' is pushed above '+' because it ranks
		// higher, and both are popped at the end with '*' first.
		for(char c : formula.toCharArray()){
			// Any character that is not an operator is appended to the current operand, so
			// multi-digit ids stay whole.
			if(OPERATOR.indexOf(c) >= 0){
				//运算符
				if(buf.length() > 0){
					//保存当前的算子
					suffixList.add(buf.toString());
					buf.delete(0, buf.length());//将buf 清空
				}
				if(c == '('){
					//左括号，直接压栈
					opStack.push(String.valueOf(c));
				}else if(c == ')'){
					String last = "";
					// Pops into the output until the matching '('. If the stack runs out first,
					// last is not '(' and the formula is rejected.
					while(opStack.size() > 0){
						last = opStack.pop();
						if(last.equals("(")){
							break;
						}
						suffixList.add(last);
					}
					if(!"(".equals(last)){
						logger.error("illegal express. exp is :{}", formula);
						return null;
					}
				}else{
					//优先级比较
					String currentOp = String.valueOf(c);
					// Every stacked operator of equal or higher priority is popped, down to a "(".
					while(opStack.size() > 0 && !opStack.peek().equals("(") && comp.compare(currentOp, opStack.peek()) <= 0){
						//栈顶优先级较高或相等
						suffixList.add(opStack.pop());
					}
					opStack.push(currentOp);
				}
			}else{
				buf.append(c);
			}
		}
		if(buf.length() > 0){
			suffixList.add(buf.toString());
		}
		// Remaining operators are emitted top-first; a parenthesis left at this point means an
		// unmatched '('.
		while(opStack.size() > 0){
			String last = opStack.pop();
			if("()".indexOf(last) >= 0){
				logger.error("illegal express. exp is :{}", formula);
				return null;
			}
			suffixList.add(last);
		}
		
		return suffixList;
	}
	
	/**
	 * 获取一个会计期间内数量动因的数据(资源使用数据与工作量、手工录入数据合并)
	 * @param costDriverId(成本动因)、orgId(核算组织)、costAccountId(成本账簿)、periodId(期间ID)、appId(应用编码)
	 * @return () costdriver, org, costcenter, benefcostcenter, value
	 */
	public static DataSet getDiyDsOnCostCenter(Long costDriverId, Long orgId, Long costAccountId, Long periodId, String appId){		
		//获取资源使用数据
		QFilter baseFilter = new QFilter("billstatus",QCP.equals,"C");
		baseFilter.and("appnum",QCP.equals,appId);
		DataSet resourceDs = getResourceUseById(costDriverId, orgId, periodId, appId);
		//计算数量(归集到核算组织下)
		DataSet diyCostDriverDs = getStdValueDiyByCostDriverId(costDriverId, orgId, costAccountId, periodId, appId);
		// The union needs both sides in the same column order: costdriver, org, costcenter,
		// benefcostcenter, value. The grouping then adds up rows from all sources that share those
		// keys.
		diyCostDriverDs = diyCostDriverDs.union(resourceDs);
		diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,costcenter,benefcostcenter,sum(value) value group by costdriver,org,costcenter,benefcostcenter");
		return diyCostDriverDs;
	}
	
	/**
	 * 从资源使用表读取成本动因对应资源(或资源类型)的用量，按成本中心汇总
	 * 工时按单位换算；动因匹配total时取实际工时，否则取实际用量
	 * 
	 * @param costDriverId
	 * @param orgId
	 * @param periodId
	 * @param appId
	 * @return () costdriver，org、costcenter,benefcostcenter(同costcenter), value
	 */
	private static DataSet getResourceUseById(Long costDriverId, Long orgId, Long periodId, String appId){		
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter dateFilter = getDatefilter(periodId);
		QFilter baseFilter = new QFilter("billstatus",QCP.equals,"C");
		baseFilter.and("appnum",QCP.equals,appId);
		String algoKey = "kd.macc.aca.algox.utils.FormulaUtil.getResourceUseByIds";

		//获取数量动因
		List<QFilter> filters = new ArrayList<>();
		filters.add(new QFilter("appnum",QCP.equals,appId));
		filters.add(new QFilter("id",QCP.in,costDriverId));
		DataSet resourceDriver = QueryServiceHelper.queryDataSet(algoKey, ENTITY_CAD_COSTDRIVER,
				"id,unit,matchpattern,resource.fbasedataid resource,resourcetype,matchreport", filters.toArray(new QFilter[]{}), null);
		// resourceDriver feeds two branches, so the first one works on a copy. Drivers matched by
		// resource keep their resource id. Drivers matched by resource type get the type letter A
		// to E mapped to a resource entity name for the later join.
		DataSet resource = resourceDriver.copy().filter("matchpattern = 'resource'")
				.select("id,unit,resource,resourcetype,matchreport");
		DataSet resourceType = resourceDriver.filter("matchpattern = 'resourcetype'")
				.select("id,unit,resource,case when resourcetype='A' then 'mpdm_equipment' when resourcetype='B' then 'mpdm_toolsresource' "
						+ "when resourcetype='C' then 'mpdm_toolequip' when resourcetype='D' then 'mpdm_mould' when resourcetype='E' then 'mpdm_manuperson' "
						+ "end resourcetype,matchreport");
		
		filters.clear();
		filters.add(orgFilter);
		filters.add(dateFilter);
		filters.add(baseFilter);
		DataSet resourceData = QueryServiceHelper.queryDataSet(algoKey, "sca_resourceuse",
				"org,costcenter,resource,resource.resourcesentryentity.itemclasstype as resourcetype,"
				+ "entryentity.workhour as workhour,entryentity.facthour as facthour,"
				+ "entryentity.factuse as factuse,entryentity.costobject as costobject", 
				filters.toArray(new QFilter[]{}), null);
		resourceData = resourceData.select("org,costcenter,resource,resourcetype,workhour,facthour,factuse,costobject");
		
		// Inner joins drop drivers with no resource-use rows. Resource drivers join on the
		// resource id and type drivers on the resource's item class type. resourceData is copied
		// here because it is joined twice.
		resource = resource.join(resourceData.copy(), JoinType.INNER)
				.on("resource", "resource")
				.select(resource.getRowMeta().getFieldNames(), new String[]{"workhour","org","costcenter","facthour","factuse"})
				.finish();
		resourceType = resourceType.join(resourceData, JoinType.INNER)
				.on("resourcetype", "resourcetype")
				.select(resourceType.getRowMeta().getFieldNames(), new String[]{"workhour","org","costcenter","facthour","factuse"})
				.finish();
		// Actual hours are rescaled by the workhour code: 10 multiplies by 60 and 8 divides by 60,
		// so 2 hours with code 10 become 120. Other codes pass through unchanged.
		resource = resource.union(resourceType).select("id,unit,resource,resourcetype,matchreport,org,costcenter,"
				+ "case when workhour=10 then facthour*60 when workhour=8 then facthour/60 else facthour end facthour,"
				+ "factuse");
		// Drivers whose matchreport is 'total' take the rescaled actual hours; all others take the
		// actual usage.
		resource = resource.select("id as costdriver,org,costcenter,case when matchreport='total' then facthour else factuse end value");
		resource = resource.groupBy(new String[]{"costdriver", "org", "costcenter"}).sum("value").finish();
		// Resource use has no benefiting center, so the cost center is copied into that column to
		// fit the union layout in getDiyDsOnCostCenter.
		resource = resource.select("costdriver,org,costcenter,costcenter as benefcostcenter, value");
		return resource;
	}
	
	private static DataSet getStdValueDiyByCostDriverId(Long costDriverId, Long orgId, Long costAccountId, Long periodId, String appId){
		QFilter orgFilter = new QFilter("org", QCP.equals, orgId);
		QFilter dateFilter = getDatefilter(periodId);
		QFilter baseFilter = new QFilter("billstatus",QCP.equals,"C");
		baseFilter.and("appnum",QCP.equals,appId);
		List<QFilter> filters = new ArrayList<>(10);
		String algoKey = "kd.macc.aca.algox.utils.FormulaUtil.getStdValueDiyByCostDriverId";
		//1、工作量汇总表中收录的数据(按照核算组织汇总)
		filters.add(orgFilter);
		filters.add(dateFilter);
		filters.add(baseFilter);
		filters.add(new QFilter("costdriver.id",QCP.equals,costDriverId));
		// Workload-collection rows are limited to audited bills of the app dated within the
		// period. They are then summed per driver, org, cost center and benefiting cost center.
		DataSet workQtyDs = QueryServiceHelper.queryDataSet(algoKey + "2", "sca_workqtycollec",
				"costdriver,org,costcenter,entryentity.benefcostcenter as benefcostcenter,entryentity.entryqty as value", 
				filters.toArray(new QFilter[]{}), null);
		workQtyDs = workQtyDs.executeSql("select costdriver,org,costcenter,benefcostcenter,sum(value) as value group by costdriver,org,costcenter,benefcostcenter");
		
		//2、手工录入的数据
		filters.clear();
		// Manual entries are not filtered by bizdate. They are selected by cost account, a
		// non-zero effect period, the COSTCENTER allocation class and the effect date filter for
		// the period.
		QFilter appFilter = new QFilter("appnum", QCP.equals, appId);
			
		filters.add(orgFilter);
		filters.add(appFilter);
		filters.add(new QFilter("costdriver.allocclass", QCP.equals, "COSTCENTER"));
		filters.add(new QFilter("costdriver.id", QCP.equals, costDriverId));
		filters.add(new QFilter("effectperiod", "!=", 0L));
		filters.add(new QFilter("costaccount", QCP.equals, costAccountId));
			
		filters.add(MatAllocHelper.getEffectDateFilter(periodId));
			
		//需要考虑动因的生效月
		DataSet diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey,"sca_diycostdriver",
				"costdriver,org,costcenter,entryentity.benefcostcenter as benefcostcenter,entryentity.entryqty as value", 
				filters.toArray(new QFilter[]{}),null);
		diyCostDriverDs = diyCostDriverDs.executeSql("select costdriver,org,costcenter,benefcostcenter,sum(value) value group by costdriver,org,costcenter,benefcostcenter");
		//3、合并工作量汇总表中的数据和手工录入的数据(按照核算组织汇总成本动因)
		workQtyDs = workQtyDs.union(diyCostDriverDs);
		return workQtyDs;
	}
	
	
	/**
	 * 成本对象分摊计算,服务于成本对象核算算法
	 * @param paramMap 计算参数
	 * @param totalDriverDs 待分摊数据
	 * @param isConSiAux 是否区分辅助属性
	 * @return 计算结果(字段同待分摊数据)
	 */
	public static DataSet startCostObjectCalculate(Map<String, Object> paramMap, DataSet totalDriverDs,boolean isConSiAux){
		
		// When auxiliary properties are distinguished, each row gets its cost object's auxpty. The
		// inner join drops rows whose cost object is not found.
		if(isConSiAux) {
			//获取成本对象的辅助属性
			Set<Long> costObjectIds = new HashSet<Long>(16);
			DataSet costObjectDs = totalDriverDs.copy().select("costobject").distinct();
			for(Row row : costObjectDs){
				costObjectIds.add(row.getLong("costobject"));
			}
			QFilter qFilter = new QFilter("id", QCP.in, costObjectIds);
			
			DataSet costObjectDataSet = QueryServiceHelper.queryDataSet("FormulaUtil.getCostObjectInfo","cad_costobject","id,auxpty as materialauxpty",qFilter.toArray(),null);
			totalDriverDs = totalDriverDs.join(costObjectDataSet, JoinType.INNER)
					.on("costobject", "id")
					.select(totalDriverDs.getRowMeta().getFieldNames(), new String[] {"materialauxpty"})
					.finish();	
		}else {
			// Otherwise materialauxpty is a constant 0, which gives the same column layout in both
			// branches.
			totalDriverDs = totalDriverDs.addField("0L", "materialauxpty");
		}

		//创建session,成本对象重算
		JobSession session = AlgoX.createSession("FormulaUtil.doCalculateOnCostObject");
		Input processingAllocInput = new DataSetInput(totalDriverDs);
		DataSetX dataSetX = session.fromInput(processingAllocInput);
		CostObjectCalculateFunction function = new CostObjectCalculateFunction(totalDriverDs.getRowMeta(), paramMap);
		// Rows are grouped by benefiting cost center, and each group goes to
		// CostObjectCalculateFunction along with the enriched row meta and the parameters.
		DataSetX mainDataSet = dataSetX.groupBy(new String[]{"benefcostcenter"}).reduceGroup(function);

		// The output is declared with the enriched layout, so results carry the input's fields
		// including materialauxpty.
		DataSetOutput dataSetOutput = new DataSetOutput(totalDriverDs.getRowMeta());
		String resultId = dataSetOutput.getId();
		mainDataSet.output(dataSetOutput);
		try {
			// Blocks for up to 60 minutes and rethrows timeouts to the caller; the result is read
			// by its output id after the commit completes.
			session.commit(60, TimeUnit.MINUTES);
		} catch (CommitTimeoutException | RunningTimeoutException e) {
			throw e;
		}
		return session.readDataSet(resultId);
	}
	
	/**
	*@Description：获取会计期间起止时间的过滤条件
	 *@param：periodId 期间id
	 *@return：
	 */
	private static QFilter getDatefilter(Long periodId) {
		//会计期间时间取单据日期
		QFilter idfilter = new QFilter("id", QCP.equals, periodId);
		DynamicObject period = QueryServiceHelper.queryOne("bd_period", "begindate,enddate", idfilter.toArray());
		// Both period bounds are inclusive on bizdate.
		QFilter datefilter = new QFilter("bizdate", ">=", period.getDate("begindate"));
		datefilter.and("bizdate", "<=", period.getDate("enddate"));
		return datefilter;
	}
	
	/**
	 * 复杂计算生成嵌套公式
	 * @param formula
	 * @param currentNumber
	 * @param currentName
	 * @param costDriverId
	 * @return
	 * @throws KDBizException
	 */
	public static String getCompleteFormula(String formula, String currentNumber, String currentName,long costDriverId) throws KDBizException {
		// An empty formula is returned unchanged.
		if(StringUtils.isNotEmpty(formula)){
			List<Long> costDriverIds =  getCostDriverIds(formula);
			QFilter qFilter = new QFilter("id", QCP.in, costDriverIds);
			// Any referenced driver that is not status C, or has enable '0', fails the whole
			// formula.
			QFilter statusFilter = new QFilter("status", "!=", "C");
			statusFilter.or(new QFilter("enable", QCP.equals, "0"));
			boolean isExists = QueryServiceHelper.exists("cad_costdriver", new QFilter[]{qFilter,statusFilter});
			if (isExists) {
				throw new KDBizException(String.format(ResManager.loadKDString("{%1$s/%2$s}，公式中存在非已审核或禁用状态的成本动因，请修改。",
						"FormulaUtil_2", "macc-sca-algox"), currentNumber,currentName));
			}
			// Only complex drivers among the referenced ids are expanded.
			qFilter.and(new QFilter("iscomplexcd", QCP.equals,Boolean.TRUE));
			DynamicObjectCollection costDrivers = QueryServiceHelper.query("cad_costdriver", "id,formula,name", qFilter.toArray());
			for (DynamicObject costDriver : costDrivers) {
				String subFormula = costDriver.getString("formula");
				String id = costDriver.getString("id");
				List<Long> costDriverIdList =getCostDriverIds(subFormula);
				// Rejects a sub-formula that refers back to the driver being edited. The recursive
				// calls repeat this check for drivers brought in by each expansion.
				if (costDriverIdList.contains(costDriverId)) {
					throw new KDBizException(String.format(ResManager.loadKDString("{%1$s/%2$s}，公式中存在嵌套，请修改。",
							"FormulaUtil_3", "macc-sca-algox"), currentNumber,currentName));
				}
				if(StringUtils.isNotBlank(subFormula)) {
					subFormula = "(" + subFormula + ")";
				}
				// Replaces the whole id only; parentheses keep the sub-formula's precedence, e.g. 5
				// with "1+2" gives "(1+2)".
				formula = formula.replaceAll("\\b" + id + "\\b", subFormula);
				// Complex drivers inside the sub-formula are expanded in turn.
				formula = getCompleteFormula(formula, currentNumber,currentName,costDriverId);
			}
		}
		return formula;
	}
	/**
	 * Every run of digits counts as an id, so constants are picked up too: '12+3.5' gives [12, 3,
	 * 5]. A run too long for a long makes Long.valueOf throw.
	 */
	private static List<Long> getCostDriverIds(String formula){
		String formulaString = formula.replaceAll("\\s*", "");
		List<Long> costDriverIds = new ArrayList<>();
		if (StringUtils.isNotEmpty(formulaString)) {
			String[] formulaArr = formulaString.split("\\D");
			if (formulaArr != null) {
				for (String id : formulaArr) {
					if (StringUtils.isNotBlank(id)) {
						costDriverIds.add(Long.valueOf(id));
					}
				}
			}
		}
		return costDriverIds;
	}
}
