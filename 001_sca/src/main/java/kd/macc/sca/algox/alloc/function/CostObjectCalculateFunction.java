/*
 * Evaluates a postfix cost-driver formula once per group of rows and emits the resulting
 * allocation amounts. reduce walks the token list from paramMap with two parallel stacks, one of
 * DataSets and one of type maps with at most one entry. Each operand pushes its data and type.
 * Each operator pops the right operand, then the left, picks a join or column expression from the
 * pair of types, and pushes the result. The do* helpers build those results with left joins,
 * unions and SQL projections, reading a typed left operand's amount as firstValue and the right
 * operand's as value. The last operator's result is written to the collector in the layout of the
 * rowMeta field.
 */
package kd.macc.sca.algox.alloc.function;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algox.Collector;
import kd.bos.algox.GroupReduceFunction;
import kd.bos.algox.RowX;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.macc.sca.algox.alloc.MatAllocHelper;
import kd.macc.sca.algox.utils.DatSetXUtils;

import org.apache.commons.lang3.StringUtils;

/**
 * 成本对象计算函数
 */
public class CostObjectCalculateFunction extends GroupReduceFunction{

    private static final long serialVersionUID = 1L;

    /**
     * Tokens are classed as operators by a substring test against this string. Parentheses
     * therefore reach the operator branch, where they match no case and yield no result.
     */
    private static final String OPERATOR = "+-*/()";

    /**
     * Type keys. COSTCENTER, COSTOBJECT and MATERIAL come from a cad_costdriver record's
     * allocclass or from the material list. DIGITAL marks a literal number, whose value travels in
     * the type map instead of a dataset.
     */
    private static final String  COSTCENTER = "COSTCENTER";

    private static final String  COSTOBJECT = "COSTOBJECT";

    private static final String  MATERIAL = "MATERIAL";

    private static final String  DIGITAL = "DIGITAL";

    /**
     * Queried only for operands whose id is in the material list; its entry lines supply the
     * material amounts.
     */
    private static final String  ENTITY_DIYCOSTDRIVER = "sca_diycostdriver";

    /**
     * Example: firstValue 3 and value 4 give 12. A key on one side only leaves a null operand
     * after the left join, so the product is null and 0 is used.
     */
    private static final String FIRST_MUL_VALUE = "(case when (firstValue * value) != null then (firstValue * value) else 0 end) as value";

    /**
     * Example: 3 and 4 give 7. When one side is missing after the left join, the other side's
     * amount is kept, so 3 with no match stays 3.
     */
    private static final String FIRST_ADD_VALUE = "(case when (firstValue + value) != null then (firstValue + value) else (case when firstValue != null then firstValue else value end) end) as value";

    /**
     * Example: 6 over 3 gives 2. A zero or missing divisor gives 0, and a missing dividend makes
     * the quotient null, which also gives 0.
     */
    private static final String FIRST_DIV_VALUE = "(case when value != 0 and (firstValue / value) != null then (firstValue / value) else 0 end) as value";

    /**
     * Turns an amount into its reciprocal under the same column name, e.g. 4 becomes 0.25 and 0
     * becomes 0. Division by a dataset is then done as multiplication by this reciprocal.
     */
    private static final String DIV_VALUE = "(case when value != 0 and (1.0/value) != null then (1.0/value) else 0 end) as value";

    //返回Datasetx的结构
    public RowMeta rowMeta;

    //参表参数
    public Map<String,Object> paramMap;


    /**
     * paramMap must hold exp (postfix tokens), material (driver ids handled as material drivers),
     * orgId, costAccountId and periodId as Long, and appId as String. reduce casts each one, and a
     * missing Long key makes the unboxing throw.
     */
    public CostObjectCalculateFunction(RowMeta rowMeta, Map<String,Object> param) {
        this.rowMeta = rowMeta;
        this.paramMap = param;
    }

    /**
     * Reports the inherited sourceRowMeta as the output layout, while the rows built in reduce are
     * sized and indexed by the rowMeta field.
     */
    @Override
    public RowMeta getResultRowMeta() {
        return sourceRowMeta;
    }


    /**
     * Runs the whole expression for one group; the material-driver queries therefore run again for
     * every group.
     */
    @Override
    public void reduce(Iterable<RowX> rows, Collector collector) {
        // The group's rows become a DataSet laid out by rowMeta. Operand tokens that are not
        // material drivers read their rows from it by costdriver.
        DataSet ds = DatSetXUtils.getDsFromAlgoxRows(rows,null, rowMeta);
        List<String> postfixExp = (List<String>) paramMap.get("exp");
        List<String> materials = (List<String>) paramMap.get("material");
        long orgId = (Long) paramMap.get("orgId");
        long costAccountId = (Long) paramMap.get("costAccountId");
        long periodId = (Long) paramMap.get("periodId");
        String appId = (String) paramMap.get("appId");
        Stack<DataSet> opDsStack = new Stack<>();
        // 存放当前的计算数字/成本动因的类型如COSTCENTER、COSTOBJECT、MATERIAL、DIGITAL。
        Stack<Map<String, Double>> opTypeAndNumberStack = new Stack<>();

        // Reset at every operator, so only the last operator's result is emitted. An expression
        // with no operator, or whose last operator matched no case, emits nothing.
        DataSet opResult = null;
        for (String number : postfixExp) {
            if(OPERATOR.indexOf(number)<0){
                // An operand that matches none of the branches below keeps this empty map and so
                // gets the type "".
                Map<String, Double> typeMap = new HashMap<>(16);
                // 是否材料
                DataSet diyCostDriverDs;
                // Material drivers are recognised by their id being in the material list. Their
                // amounts come from the driver entity, not from the group's rows.
                if (isInteger(number) && materials.contains(number)) {
                    String algoKey = "kd.macc.sca.algox.alloc.function.CostObjectCalculateFunction.reduce";

                    // The filters limit rows to this org, app, driver id and cost account. They
                    // exclude rows whose effectperiod is 0 and add the period's effective-date
                    // filter from MatAllocHelper.
                    List<QFilter> filters = new ArrayList<>(10);
                    QFilter orgFilter = new QFilter("org", "=", orgId);
                    filters.add(orgFilter);
                    filters.add(new QFilter("appnum", "=" ,appId));
                    filters.add(new QFilter("costdriver.id", "=", Long.parseLong(number)));
                    filters.add(new QFilter("effectperiod", "!=", 0L));
                    filters.add(new QFilter("costaccount", "=", costAccountId));
                    filters.add(MatAllocHelper.getEffectDateFilter(periodId));
                    // 取当前material的分摊数据
                    diyCostDriverDs = QueryServiceHelper.queryDataSet(algoKey, ENTITY_DIYCOSTDRIVER,
                        "costdriver,org,entryentity.matnum as material,entryentity.matauxpty as materialauxpty,entryentity.entryqty as value",
                        filters.toArray(new QFilter[0]),  null);
                    // Summing per costdriver, org, material and materialauxpty merges several
                    // entry lines for one material into a single amount. For example, 5 and 3
                    // become 8, so later joins on material keys find one row per key.
                    diyCostDriverDs = diyCostDriverDs.executeSql(
                        "select costdriver,org,material,materialauxpty,sum(value) value group by costdriver,org,material,materialauxpty");
                    typeMap = buildResultType(MATERIAL);
                } else {
                    // Works on a copy so ds can still be filtered for later operand tokens.
                    // Numeric literals also pass through this filter, but no operator case reads
                    // the dataset pushed for a DIGITAL operand.
                    diyCostDriverDs = ds.copy().filter("costdriver = " + number);
                    boolean isExist = false;
                    // Only all-digit tokens are looked up as cost-driver ids. A digit string
                    // beyond long range makes Long.parseLong throw.
                    if (isInteger(number))  {
                        isExist = QueryServiceHelper.exists("cad_costdriver", Long.parseLong(number));
                    }

                    // An existing driver id is typed by its allocclass. buildResultType returns an
                    // empty map for any class other than the three dataset kinds.
                    if (isExist) {
                        QFilter qFilter = new QFilter("id", "=", Long.parseLong(number));
                        DynamicObject costDriverObject = QueryServiceHelper.queryOne("cad_costdriver", "allocclass", qFilter.toArray());
                        if (costDriverObject != null) {
                            String allocClass = costDriverObject.getString("allocclass");
                            typeMap = buildResultType(allocClass);
                        }
                    } else if (isNumeric(number)) {
                        // 数字直接进行存储
                        typeMap.put(DIGITAL, Double.parseDouble(number));
                    }
                }
                // Both stacks are pushed together for every operand, which keeps each popped
                // dataset paired with its type.
                opTypeAndNumberStack.push(typeMap);
                opDsStack.push(diyCostDriverDs);
                continue;
            }

            // Types default to "" and values to 0 when a popped map is empty.
            String firstType = "";
            String secondType = "";
            // 从opDsStack弹出计算数据集,注意顺序
            DataSet secondDs = opDsStack.pop();
            Map<String, Double> secondTypeMap = opTypeAndNumberStack.pop();
            double secondValue = 0;
            // Every map pushed holds at most one entry, so this loop just reads that entry's key
            // and value.
            for(Map.Entry<String, Double> entry : secondTypeMap.entrySet()){
                secondType = entry.getKey();
                secondValue = entry.getValue();
            }
            // The left operand is popped second because postfix order pushed it first. For
            // example, tokens [A, B, /] give firstDs A and secondDs B.
            DataSet firstDs = opDsStack.pop();
            Map<String, Double> firstTypeMap = opTypeAndNumberStack.pop();
            double firstValue = 0;
            for(Map.Entry<String, Double> entry : firstTypeMap.entrySet()){
                firstType = entry.getKey();
                firstValue = entry.getValue();
                // A typed left operand's amount is renamed firstValue so the join expressions can
                // tell it from the right operand's value. A DIGITAL or empty left operand is left
                // as is, and only its number is used.
                switch(firstType) {
                    case COSTCENTER:
                        // Each projection also keeps only the key columns that later joins expect
                        // for that type.
                        firstDs = firstDs.executeSql("select org,costcenter,benefcostcenter,value as firstValue");
                        break;
                    case COSTOBJECT:
                        firstDs = firstDs.executeSql("select org,costcenter,costobject,material,materialauxpty,value as firstValue");
                        break;
                    case MATERIAL:
                        firstDs = firstDs.executeSql("select org,material,materialauxpty,value as firstValue");
                        break;
                    default:
                }
            }


            // Starts empty, so an operator whose type pair matches no case pushes a typeless
            // entry.
            Map<String, Double> opResultTypeMap = new HashMap<>(16);
            opResult = null;
            switch (number) {
                case "+":
                    // Two operands of the same type are joined on that type's key columns. Mixed
                    // types are not handled for "+" and "-", and opResult then stays null.
                    if (isSameType(firstType, secondType)) {
                        switch(firstType) {
                            case COSTCENTER:
                                // 相同计算
                                opResult = doAddOnCostCenter(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTCENTER);
                                break;
                            case COSTOBJECT:
                                // 相同计算
                                opResult = doAddOnCostObject(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTOBJECT);
                                break;
                            case MATERIAL:
                                // 相同计算
                                opResult = doAddOnMaterial(firstDs, secondDs);
                                opResultTypeMap = buildResultType(MATERIAL);
                                break;
                            default:
                        }
                    }
                    break;
                case "-":
                    if (isSameType(firstType, secondType)) {
                        switch(firstType) {
                            case COSTCENTER:
                                // 相同计算
                                opResult = doSubtractOnCostCenter(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTCENTER);
                                break;
                            case COSTOBJECT:
                                // 相同计算
                                opResult = doSubtractOnCostObject(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTOBJECT);
                                break;
                            case MATERIAL:
                                // 相同计算
                                opResult = doSubtractOnMaterial(firstDs, secondDs);
                                opResultTypeMap = buildResultType(MATERIAL);
                                break;
                            default:
                        }
                    }
                    break;
                // Only * and / combine different types. The result takes the finer kind:
                // COSTOBJECT over COSTCENTER or MATERIAL, and the typed side over DIGITAL.
                case "*":
                    if (isSameType(firstType, secondType)) {
                        switch(firstType) {
                            case COSTCENTER:
                                // 相同计算
                                opResult = doMultiplyOnCostCenter(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTCENTER);
                                break;
                            case COSTOBJECT:
                                // 相同计算
                                opResult = doMultiplyOnCostObject(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTOBJECT);
                                break;
                            case MATERIAL:
                                // 相同计算
                                opResult = doMultiplyOnMaterial(firstDs, secondDs);
                                opResultTypeMap = buildResultType(MATERIAL);
                                break;
                            default:
                        }
                    } else{
                        switch(firstType) {
                            case COSTCENTER:
                                if (COSTOBJECT.equals(secondType)){
                                    // Arguments are swapped so the cost-object data comes first.
                                    // true tells the helper that the cost-center amounts are in
                                    // firstValue.
                                    opResult = doMulOnCostObjectToCenter(secondDs, firstDs, true);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)){
                                    // true because the cost-center dataset is the left operand.
                                    // For example, CC * 2 computes 2.0 * firstValue per row.
                                    opResult = doMultiplyOnDigToCostCenter(firstDs, secondValue, true);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                }
                                break;
                            case COSTOBJECT:
                                if (COSTCENTER.equals(secondType)) {
                                    // false because the cost-center dataset is the right operand,
                                    // so its amounts are still in value.
                                    opResult = doMulOnCostObjectToCenter(firstDs, secondDs, false);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (MATERIAL.equals(secondType)) {
                                    // The cost-object rows come first and drive the output; each
                                    // is multiplied by the matching material value.
                                    opResult = doMulOnCostObjectToMaterial(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doMultiplyOnDigToCostObject(firstDs, secondValue, true);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                break;
                            case MATERIAL:
                                if (COSTOBJECT.equals(secondType)) {
                                    // Swapped so the cost-object side drives the rows. The product
                                    // reads the same whichever side holds firstValue.
                                    opResult = doMulOnCostObjectToMaterial(secondDs, firstDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doMulOnDigToMaterial(firstDs, secondValue, true);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                }
                                break;
                            case DIGITAL:
                                if (COSTCENTER.equals(secondType)) {
                                    // The number came from firstTypeMap and the typed dataset is
                                    // the right operand, so false makes the helper read value. For
                                    // example, 2 * CC computes 2.0 * value.
                                    opResult = doMultiplyOnDigToCostCenter(secondDs, firstValue, false);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                }
                                if (COSTOBJECT.equals(secondType)) {
                                    opResult = doMultiplyOnDigToCostObject(secondDs, firstValue, false);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (MATERIAL.equals(secondType)) {
                                    opResult = doMulOnDigToMaterial(secondDs, firstValue, false);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                }
                                break;
                            default:
                        }
                    }
                    break;
                // DIGITAL is handled here only as a divisor; a number divided by a dataset matches
                // no case.
                case "/":
                    if (isSameType(firstType, secondType)) {
                        switch(firstType) {
                            case COSTCENTER:
                                // 相同计算
                                opResult = doDivideOnCostCenter(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTCENTER);
                                break;
                            case COSTOBJECT:
                                // 相同计算
                                opResult = doDivisideOnCostObject(firstDs, secondDs);
                                opResultTypeMap = buildResultType(COSTOBJECT);
                                break;
                            case MATERIAL:
                                // 相同计算
                                opResult = doDivisideOnMaterial(firstDs, secondDs);
                                opResultTypeMap = buildResultType(MATERIAL);
                                break;
                            default:
                        }
                    } else{
                        switch(firstType) {
                            case COSTCENTER:
                                if (COSTOBJECT.equals(secondType)){
                                    // CC / CO is computed as the cost-center amounts times the
                                    // reciprocal of each cost-object amount, typed COSTOBJECT.
                                    opResult = doDivOnCostCenterToObject(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)){
                                    // Divides firstValue by the number; a divisor of 0 gives 0 for
                                    // every row.
                                    opResult = doDivideOnDigToCostCenter(firstDs, secondValue);
                                    opResultTypeMap = buildResultType(COSTCENTER);
                                }
                                break;
                            case COSTOBJECT:
                                if (COSTCENTER.equals(secondType)) {
                                    // The reciprocal is taken on each cost-center row of the right
                                    // operand before the rows are summed per beneficiary center.
                                    opResult = doDivOnCostObjectToCenter(firstDs, secondDs);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (MATERIAL.equals(secondType)) {
                                    // false: the material dataset is the divisor and is inverted.
                                    opResult = doDivOnCostObjectToMaterial(firstDs, secondDs,false);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doDivideOnDigToCostObject(firstDs, secondValue);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                break;
                            case MATERIAL:
                                if (COSTOBJECT.equals(secondType)) {
                                    // Swapped so the cost-object data comes first. true: the
                                    // cost-object dataset is the divisor here and is inverted.
                                    opResult = doDivOnCostObjectToMaterial(secondDs, firstDs, true);
                                    opResultTypeMap = buildResultType(COSTOBJECT);
                                }
                                if (DIGITAL.equals(secondType)) {
                                    opResult = doDivideOnDigToMaterial(firstDs, secondValue);
                                    opResultTypeMap = buildResultType(MATERIAL);
                                }
                                break;
                            default:
                        }
                    }
                    break;
                default:
            }
            // When this operator produced no result, the right operand is pushed with an empty
            // type, so both stacks stay in step and later operators yield no result either.
            opDsStack.push(opResult != null ? opResult : secondDs);
            opTypeAndNumberStack.add(opResultTypeMap);
        }

        if (opResult != null) {
            // 根据最终计算结果，存到collector
            for (Row row : opResult) {
                // Rows are sized and indexed by the rowMeta field. Only org, costcenter,
                // costobject, material and value are filled, and the other fields stay unset.
                RowX targetRow = new RowX(this.rowMeta.getFieldCount());
                targetRow.set(this.rowMeta.getFieldIndex("org"), row.get("org"));
                targetRow.set(this.rowMeta.getFieldIndex("costcenter"), row.get("costcenter"));
                targetRow.set(this.rowMeta.getFieldIndex("costobject"), row.get("costobject"));
                targetRow.set(this.rowMeta.getFieldIndex("material"), row.get("material"));
                // A null amount is written as zero.
                targetRow.set(this.rowMeta.getFieldIndex("value"), row.getBigDecimal("value") == null ? BigDecimal.ZERO : row.getBigDecimal("value"));
                collector.collect(targetRow);
            }
        }
    }




    /**
     * True only for a non-blank string of ASCII digits with no sign or point, e.g. "123" but not
     * "-1" or "1.5". The pattern is compiled on every call.
     */
    public static boolean isInteger(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Accepts non-blank strings with an optional leading minus and at least one leading digit,
     * e.g. "-2" and "1.5". reduce reaches it only for tokens that are not existing driver ids.
     */
    public static boolean isNumeric(String str) {
        if (StringUtils.isBlank(str)) {
            return false;
        }
        Pattern pattern = Pattern.compile("-?[0-9]+.?[0-9]*");
        return pattern.matcher(str).matches();
    }

    /**
     * Blank types never match, so operands with an empty type map never take the same-type
     * branches. Two DIGITAL operands do count as the same type, yet no same-type case handles
     * DIGITAL, so they yield nothing.
     */
    private boolean isSameType(String firstType, String secondType) {
        if (!StringUtils.isAnyBlank(firstType, secondType)) {
            return StringUtils.equals(firstType, secondType);
        }
        return false;
    }

    /**
     * Returns a one-entry map holding 0 for the three dataset kinds, and an empty map for anything
     * else, DIGITAL included. A null type throws from the string switch.
     */
    private static Map<String, Double> buildResultType(String type) {
        Map<String, Double> resultType = new HashMap<>();
        switch(type) {
            case COSTCENTER:
                resultType.put(COSTCENTER,0D);
                break;
            case COSTOBJECT:
                resultType.put(COSTOBJECT,0D);
                break;
            case MATERIAL:
                resultType.put(MATERIAL,0D);
                break;
            default:
        }
        return resultType;
    }

    /**
     * Expects the material dataset as the left operand with its amount in firstValue. The constant
     * is concatenated into the SQL text.
     */
    private DataSet doDivideOnDigToMaterial(DataSet opDs, double opValue) {
        DataSet opResult;
        // A zero divisor yields 0 instead of dividing.
        if (opValue != 0D) {
            opResult = opDs.executeSql("select org, material,materialauxpty, firstValue / "+ opValue+ " as value");
        } else {
            opResult = opDs.executeSql("select org, material,materialauxpty, 0 as value");
        }
        return opResult;
    }

    /**
     * Same as the material case, keeping the cost-object key columns.
     */
    private DataSet doDivideOnDigToCostObject(DataSet opDs, double opValue) {
        DataSet opResult;
        if (opValue != 0D) {
            opResult = opDs.executeSql("select org, costcenter, costobject, material,materialauxpty, firstValue / "+ opValue+ " as value");
        } else {
            opResult =  opDs.executeSql("select org, costcenter, costobject, material,materialauxpty, 0 as value");
        }
        return opResult;
    }

    /**
     * Same as the material case, keeping costcenter and benefcostcenter.
     */
    private DataSet doDivideOnDigToCostCenter(DataSet opDs, double opValue) {
        DataSet opResult;
        if (opValue != 0D) {
            opResult = opDs.executeSql("select org, costcenter, benefcostcenter,firstValue / "+ opValue +" as value" );
        } else {
            opResult = opDs.executeSql("select org, costcenter, benefcostcenter,0 as value");
        }
        return opResult;
    }

    /**
     * isReverse is true when the dataset is the left operand, whose amount was renamed firstValue.
     * It is false when the dataset is the right operand, whose amount is still in value.
     */
    private DataSet doMulOnDigToMaterial(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if (isReverse) {
            sql = "select org, material,materialauxpty,"+ opValue +" * firstValue as value";
        } else {
            sql = "select org, material,materialauxpty,"+ opValue +" * value as value";
        }
        DataSet opResult = opDs.executeSql(sql);
        return opResult;
    }

    /**
     * Same column choice as doMulOnDigToMaterial, keeping the cost-object key columns.
     */
    private DataSet doMultiplyOnDigToCostObject(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if (isReverse) {
            sql = "select org, costcenter, costobject, material,materialauxpty,"+ opValue +" * firstValue as value";
        } else {
            sql = "select org, costcenter, costobject, material,materialauxpty,"+ opValue +" * value as value";
        }
        DataSet opResult = opDs.executeSql(sql);
        return opResult;
    }


    /**
     * Same column choice as doMulOnDigToMaterial, keeping costcenter and benefcostcenter.
     */
    private DataSet doMultiplyOnDigToCostCenter(DataSet opDs, double opValue, boolean isReverse) {
        String sql;
        if (isReverse) {
            sql = "select org, costcenter, benefcostcenter,"+ opValue +" * firstValue as value";
        } else {
            sql = "select org, costcenter, benefcostcenter,"+ opValue +" * value as value";
        }
        DataSet opResult = opDs.executeSql(sql);
        return opResult;
    }


    /**
     * Builds a full outer join from two left joins. secondDs→firstDs covers keys found only in
     * secondDs, the reverse covers keys only in firstDs, and both cover matched keys with the same
     * product. distinct then drops the repeated rows, and also merges rows that were already
     * identical in the inputs. Keys on one side only get 0.
     */
    private static DataSet doMultiplyOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs).on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "material", "materialauxpty", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "material", "materialauxpty", FIRST_MUL_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct()    ;
        return opResult;
    }

    /**
     * Same scheme as doMultiplyOnMaterial, matched on costcenter and costObject. Material and
     * auxiliary-property columns are carried along but not matched on.
     */
    private static DataSet doMultiplyOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs).on("costcenter","costcenter").on("costObject", "costObject")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter","costcenter").on("costObject", "costObject")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", FIRST_MUL_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct()    ;
        return opResult;
    }

    /**
     * Only firstDs drives the join, so keys found only in secondDs are dropped. For example, 10 -
     * 4 gives 6, and 10 with no match stays 10.
     */
    private static DataSet doSubtractOnMaterial(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs)
            .on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "material", "materialauxpty", "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        return opResult;
    }

    /**
     * Same as doSubtractOnMaterial, matched on costcenter and costObject.
     */
    private static DataSet doSubtractOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet opResult =  firstDs.leftJoin(secondDs)
            .on("costcenter","costcenter").on("costObject", "costObject")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        return opResult;
    }

    /**
     * Keys present on only one side keep that side's value as the sum.
     */
    private static DataSet doAddOnMaterial(DataSet firstDs, DataSet secondDs) {
        // Example: key A with 3 in firstDs only, and key B with 2 and 5, give A 3 and B 7.
        DataSet leftDs = secondDs.leftJoin(firstDs)
            .on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "material", "materialauxpty", FIRST_ADD_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "material", "materialauxpty", FIRST_ADD_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct()    ;
        return opResult;
    }

    /**
     * Same two-way join and distinct as doAddOnMaterial, matched on costcenter and costObject.
     */
    private static DataSet doAddOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs)
            .on("costcenter","costcenter").on("costObject", "costObject")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", FIRST_ADD_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter","costcenter").on("costObject", "costObject")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", FIRST_ADD_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct()    ;
        return opResult;
    }

    /**
     * firstDs is the cost-object side and decides the output rows; each row is matched to the
     * material side on material and materialauxpty. Which side holds firstValue depends on the
     * caller, and the product reads the same either way. Unmatched rows get 0.
     */
    private static DataSet doMulOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs) {
        String value = "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value";
        DataSet opResult =  firstDs.leftJoin(secondDs).on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", value}).finish();
        return opResult;
    }

    /**
     * firstDs is the cost-object side. isSwitch says which column holds the cost-center amounts:
     * firstValue when the cost-center dataset was the left operand, value otherwise.
     */
    private static DataSet doMulOnCostObjectToCenter(DataSet firstDs, DataSet secondDs, boolean isSwitch) {
        String value = "(case when (value * firstValue) != null then (value * firstValue) else 0 end) as value";
        String sumStr;
        if (isSwitch) {
            sumStr = "firstValue";
        } else {
            sumStr = "value";
        }
        // Amounts are summed per org and benefcostcenter, then each cost object takes the total of
        // the beneficiary center equal to its costcenter. For example, two rows benefiting center
        // B with 2 and 3 sum to 5, so a cost object under B with 4 gets 20.
        secondDs =
            secondDs.groupBy(new String[] {"org",  "benefcostcenter"}).sum(sumStr).finish();
        DataSet opResult =  firstDs.leftJoin(secondDs).on("costcenter","benefcostcenter")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", value}).finish();
        return opResult;
    }

    /**
     * Division by a dataset is done as multiplication by its reciprocal. isSwitch true means the
     * cost-object dataset is the divisor (material / cost object), false means the material
     * dataset is.
     */
    private static DataSet doDivOnCostObjectToMaterial(DataSet firstDs, DataSet secondDs, boolean isSwitch) {
        if (isSwitch)  {
            firstDs = firstDs.executeSql("select org,costcenter,costobject,material,materialauxpty," + DIV_VALUE );
        } else {
            secondDs = secondDs.executeSql("select org,material,materialauxpty," + DIV_VALUE );
        }
        return doMulOnCostObjectToMaterial(firstDs, secondDs);
    }

    /**
     * false because the reciprocals are written to value.
     */
    private static DataSet doDivOnCostObjectToCenter(DataSet firstDs, DataSet secondDs) {
        secondDs = secondDs.executeSql("select org,costcenter,benefcostcenter," + DIV_VALUE );
        return doMulOnCostObjectToCenter(firstDs, secondDs, false);
    }

    /**
     * Inverts each cost-object amount, then passes the cost-object data first. true is passed
     * because the cost-center amounts are still in firstValue.
     */
    private static DataSet doDivOnCostCenterToObject(DataSet firstDs, DataSet secondDs) {
        secondDs = secondDs.executeSql("select org,costcenter,costobject,material,materialauxpty," + DIV_VALUE );
        return doMulOnCostObjectToCenter(secondDs, firstDs, true);
    }

    /**
     * Like the other material operations, this matches on material and materialauxpty.
     */
    private static DataSet doDivisideOnMaterial(DataSet firstDs, DataSet secondDs) {
        // Same two-way join and distinct as doMultiplyOnMaterial. The quotient is firstValue over
        // value whichever side drives the join, e.g. 6 and 3 give 2, and keys present on one side
        // get 0.
        DataSet leftDs = secondDs.leftJoin(firstDs)
            .on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "material", "materialauxpty", FIRST_DIV_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("material","material").on("materialauxpty", "materialauxpty")
            .select(new String[] {"org", "material", "materialauxpty", FIRST_DIV_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct();
        return opResult;
    }

    /**
     * Same as doDivisideOnMaterial, matched on costcenter and costObject.
     */
    private static DataSet doDivisideOnCostObject(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs)
            .on("costcenter","costcenter").on("costObject", "costObject")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", FIRST_DIV_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter","costcenter").on("costObject", "costObject")
            .select(new String[] {"org", "costcenter", "costobject", "material", "materialauxpty", FIRST_DIV_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct()    ;
        return opResult;
    }

    /**
     * Single left join from firstDs on costcenter and benefcostcenter. Keys found only in secondDs
     * are dropped, and unmatched first keys keep firstValue.
     */
    private static DataSet doSubtractOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs)
            .on("costcenter","costcenter").on("benefcostcenter", "benefcostcenter")
            .select(new String[] {"org", "costcenter", "benefcostcenter", "(case when (firstValue - value) != null then (firstValue - value) else firstValue end) as value"}).finish();
        return opResult;
    }

    /**
     * Same two-way join and distinct as doAddOnMaterial, matched on costcenter and
     * benefcostcenter.
     */
    private static DataSet doAddOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs)
            .on("costcenter","costcenter").on("benefcostcenter", "benefcostcenter")
            .select(new String[] {"org", "costcenter", "benefcostcenter", FIRST_ADD_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter","costcenter").on("benefcostcenter", "benefcostcenter")
            .select(new String[] {"org", "costcenter", "benefcostcenter", FIRST_ADD_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct()    ;
        return opResult;
    }

    /**
     * Same two-way join and distinct as doMultiplyOnMaterial, matched on costcenter and
     * benefcostcenter.
     */
    private static DataSet doMultiplyOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet leftDs = secondDs.leftJoin(firstDs)
            .on("costcenter","costcenter").on("benefcostcenter", "benefcostcenter")
            .select(new String[] {"org", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
        DataSet rightDs = firstDs.leftJoin(secondDs).on("costcenter","costcenter").on("benefcostcenter", "benefcostcenter")
            .select(new String[] {"org", "costcenter", "benefcostcenter", FIRST_MUL_VALUE}).finish();
        DataSet opResult = leftDs.union(rightDs).distinct()    ;
        return opResult;
    }

    /**
     * Single left join from firstDs. Keys found only in secondDs are dropped, and unmatched first
     * keys get 0.
     */
    private static DataSet doDivideOnCostCenter(DataSet firstDs, DataSet secondDs) {
        DataSet opResult = firstDs.leftJoin(secondDs)
            .on("costcenter","costcenter").on("benefcostcenter", "benefcostcenter")
            .select(new String[] {"org", "costcenter", "benefcostcenter", FIRST_DIV_VALUE}).finish();
        return opResult;
    }

}
