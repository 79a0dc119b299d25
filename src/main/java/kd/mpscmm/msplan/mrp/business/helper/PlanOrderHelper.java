/*
 * Static helpers for plan orders. They cover component quantity formulas, BOM entry expansion with
 * requirement dates, lookups of material plan, manufacturing and drop-configuration records,
 * work-calendar queries through a remote service, and the drop of plan orders into downstream
 * bills. Lookups prefer a record created by the requested organisation; otherwise plan info falls
 * back to an inventory level, then to the smallest primary key. The drop path reserves quantity
 * with a guarded batch UPDATE, pushes through a conversion rule and saves the targets; on failure
 * it reverts or marks the orders and writes log rows. updatePlanOrderStatus fills the caller-owned
 * planOrderIdQtyMap and dropLogMap that the later push, save and failure steps read and change.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.LinkEntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.CRFormula;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.FieldMapItem;
import kd.bos.entity.botp.FieldMapPolicy;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.botp.runtime.SourceBillReport;
import kd.bos.entity.datamodel.IRefrencedataProvider;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.BillStatus;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.DispatchServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.basedata.BaseDataServiceHelper;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.util.DynamicObjectSerializeUtil;
import kd.mpscmm.common.cache.PLanOrderCache;
import kd.mpscmm.common.consts.DropPlanOrderConst;
import kd.mpscmm.common.consts.PlanOrderConst;
import kd.mpscmm.common.entity.planorder.BomBaseData;
import kd.mpscmm.common.entity.planorder.PushOrderResult;
import kd.mpscmm.common.entity.planorder.WorkDayResult;
import kd.mpscmm.common.enums.MaterialAttrEnum;
import kd.mpscmm.msplan.business.inventory.InvLevel;
import kd.mpscmm.msplan.business.inventory.InvLevelEntry;

/**
 * Holds only static members and no shared mutable state apart from the per-thread date formatter;
 * every working map is supplied and owned by the caller.
 */
public class PlanOrderHelper {
	
	/**
	 * Entity key of the BOM, used both for the flat entry query in buildBomEntryInfo and for
	 * loading a child BOM in getBomByOrgAndVersion.
	 */
	private static final String BOM_KEY = "pdm_mftbom";
	

	/**
	 * Entity of which recordDropPlanorderLog creates one row per dropped or failed plan order.
	 */
	private static final String MRP_DROPPLANORDERLOG = "mrp_dropplanorderlog";
	/**
	 * SimpleDateFormat keeps parse state and is not thread-safe, so each thread gets its own
	 * instance; formatDateTime uses it to build the string keys of the work-day index maps.
	 */
	private static final ThreadLocal<SimpleDateFormat> DATETIME = ThreadLocal
            .withInitial(() -> new SimpleDateFormat("yyyy-MM-dd HH:mm:ss"));

	/**
	 * Material field names read by dealAuxptyEntry and getAuxptyEntryMust: the use flag, the
	 * auxiliary-property entry collection, its plan-affecting flag and the property reference,
	 * plus the entity loaded to read each property's flexfield.
	 */
	private static final String AUXPTYENTRY = "auxptyentry";
	private static final String ISUSEAUXPTY = "isuseauxpty";
	private static final String ISAFFECTPLAN = "isaffectplan";
	private static final String AUXPTY = "auxpty";
	private static final String BD_AUXPROPERTY = "bd_auxproperty";
	/**
	 * Separator for composite keys built as createOrgId_materialId by getDataByCreateOrgData;
	 * lookups rebuild the key as orgId plus separator plus materialId, so both sides must use it.
	 */
	private static final String _SPLIT_ = "_";
    /**
     * 日志对象
     */
    private static final Log log = LogFactory.getLog(PlanOrderHelper.class);
    
    /**
     * 计算单位基本数量
     * @param precision 小数精度
     * @param qtyType 用量类型
     * @param useratio 使用比
     * @param orderQty 订单数量
     * @param qtynumerator 分子
     * @param qtydenominator 分母
     * @return
     */
    public static BigDecimal calculateStandQty(int precision,String qtyType,BigDecimal useratio,BigDecimal orderQty,BigDecimal qtynumerator,BigDecimal qtydenominator){
    	// Delegates with half-up rounding, the same mode the explicit overload gets from most
    	// callers in this class.
    	return calculateStandQty(precision, BigDecimal.ROUND_HALF_UP, qtyType, useratio, orderQty, qtynumerator, qtydenominator);
    }
    /**
     * 计算单位基本数量
     * @param precision 小数精度
     * @param roundingMode 舍入模式
     * @param qtyType 用量类型
     * @param useratio 使用比
     * @param orderQty 订单数量
     * @param qtynumerator 分子
     * @param qtydenominator 分母
     * @return
     */
    public static BigDecimal calculateStandQty(int precision,int roundingMode,String qtyType,BigDecimal useratio,BigDecimal orderQty,BigDecimal qtynumerator,BigDecimal qtydenominator){
		// Types "A" and "C" scale by the order quantity, type "B" is a fixed amount per order, and
		// any other type, including null, yields zero. With order qty 10, useratio 1, numerator 3,
		// denominator 2 and precision 2, type "A" gives 15.00 and type "B" gives 1.50. Only the
		// final division is rounded; a zero denominator throws ArithmeticException.
		BigDecimal standQty = BigDecimal.ZERO;
		if (StringUtils.equals(qtyType, "A") || StringUtils.equals(qtyType, "C")) {
			standQty=orderQty.multiply(useratio).multiply(qtynumerator).divide(qtydenominator,precision,roundingMode);
		} else if (StringUtils.equals(qtyType, "B")) {
			standQty=useratio.multiply(qtynumerator).divide(qtydenominator,precision,roundingMode);
		}
		return standQty;
    }
    
    /**
     * 计算需求数量
     * @param wastagerateformula 损耗率计算公式
     * @param precision 小数精度
     * @param isconsiderloss 是否考虑损耗
     * @param standqty 基本单位数量
     * @param scraprate 损耗率
     * @param fixscrap 固定损耗
     * @return 需求数量
     */
    public static BigDecimal calculateDemadQty(String wastagerateformula,int precision,boolean isconsiderloss,BigDecimal standqty,BigDecimal scraprate,BigDecimal fixscrap){
    	// Delegates with half-up rounding.
    	return calculateDemadQty(wastagerateformula, precision, BigDecimal.ROUND_HALF_UP, isconsiderloss, standqty, scraprate, fixscrap);
    }
    /**
     * 计算需求数量
     * @param wastagerateformula 损耗率计算公式
     * @param precision 小数精度
     * @param roundMode 舍入模式
     * @param isconsiderloss 是否考虑损耗
     * @param standqty 基本单位数量
     * @param scraprate 损耗率
     * @param fixscrap 固定损耗
     * @return 需求数量
     */
    public static BigDecimal calculateDemadQty(String wastagerateformula,int precision,int roundMode,boolean isconsiderloss,BigDecimal standqty,BigDecimal scraprate,BigDecimal fixscrap){
    	// Starts from the standard quantity, so with loss ignored or an unknown formula the result
    	// is just standqty rescaled. Formula "A" treats scraprate as the lost share of the gross
    	// amount: 100 ÷ (1 − 0.2) + 5 = 130. Formula "B" adds it on top: 100 × 1.2 + 5 = 125. A
    	// scrap rate of exactly 1 under "A" divides by zero and throws.
    	BigDecimal demandQty=standqty;
    	if (isconsiderloss) {
			if (StringUtils.equals("A", wastagerateformula)) {
				demandQty= standqty.divide(BigDecimal.ONE.subtract(scraprate),precision,roundMode).add(fixscrap);
			} else if (StringUtils.equals("B", wastagerateformula)) {
				demandQty= standqty.multiply(BigDecimal.ONE.add(scraprate)).add(fixscrap);
			}
		}
    	// Applied on every branch, so formula "B" and the no-loss case are rounded here too;
    	// formula "A" was already rounded once before the fixed scrap was added.
    	demandQty = demandQty.setScale(precision, roundMode);
		return demandQty;
    }
    
    /**
     * 根据计划订单信息获取生效的BOM及BOM子单据体信息
     * 
     * @param planOrder
     *            计划订单
     * @param orgId
     *            生产组织
     * @param requireDateMap
     *            物料需求时间 map：key：需求ID(BOMID，BOM 子单据体ID)，value：需求时间
     * @param requireDate
     *            需求日期
     * @return BOMID,BOM 及 BOM 子单据体的Map信息
     */
    public static Tuple<Long, List<DynamicObject>> getBomAndChildEntryInfo(
    		DynamicObject planOrder,Long orgId,Map<String, Date> requireDateMap,Date requireDate,Map<Long, BigDecimal> standQtyMap,Map<Long, BigDecimal> requireQtyMap){
    	// 存放所有要查询的BOM子单据体ID集合
		Set<Long> bomEntryIdSet = new HashSet<Long>(16);
		
		// bomEntryIdSet goes in empty and later serves as the entry-id filter of the single query
		// in buildBomEntryInfo; standQtyMap and requireQtyMap are handed on unchanged by this
		// method.
		List<BomBaseData> basedatas = PlanOrderBomEntryUtil.getBomChildEntryInfos(null, planOrder, bomEntryIdSet, standQtyMap,requireQtyMap);
    
		DynamicObject material = planOrder.getDynamicObject("material");
		long materialId = material.getLong("id");
		Long bomId=0L;
		// Takes the BOM id of the first base-data row whose parent material equals the plan
		// order's material and has a BOM id; the comparison unboxes the Long, and if no row
		// matches the id stays 0.
		for (BomBaseData bomBaseData : basedatas) {
			Long pMaterialId = bomBaseData.getPMaterialid();
			if (pMaterialId == materialId && bomBaseData.getBomId()!=null) {
				bomId = bomBaseData.getBomId();
				break;
			}
		}
		
		// buildBomEntryInfo reads every entry's starting date from this key, so it must be stored
		// before that call.
		requireDateMap.put(bomId.toString(), requireDate);
		
    	List<DynamicObject> basedatalists = buildBomEntryInfo(orgId, bomId, basedatas, bomEntryIdSet, requireDateMap);
    	
		return new Tuple<Long, List<DynamicObject>>(bomId, basedatalists);
    }

	/**
	 * 根据计划订单信息获取生效的BOM子单据体信息
	 * 
	 * @param bomInfo
	 *            bom信息
	 * @param orgId
	 *            生产组织
	 * @param requireDateMap
	 *            物料需求时间 map：key：需求ID(BOMID，BOM 子单据体ID)，value：需求时间
	 * @return BOM 子单据体信息
	 */
    public static List <DynamicObject> getBomChildEntryInfo(
    		DynamicObject bomInfo,DynamicObject planorder,BigDecimal qty,Date expendbomtime,Long orgId,Map<String, Date> requireDateMap,Map<Long, BigDecimal> standQtyMap,Map<Long, BigDecimal> requireQtyMap){
    	// A missing BOM gives null rather than an empty list, so callers must check for null.
    	if(bomInfo==null){
    		return null;
    	}
		Long bomid = bomInfo.getLong("id");
    	// 存放所有要查询的BOM子单据体ID集合
		Set<Long> bomEntryIdSet = new HashSet<Long>(16);
		
		List<BomBaseData> basedatas = PlanOrderBomEntryUtil.getBomChildEntryInfos(bomInfo, planorder, bomEntryIdSet, standQtyMap,requireQtyMap);
    
    	// requireDateMap must already hold a date under this BOM's id, because buildBomEntryInfo
    	// starts every entry's date from it.
    	List<DynamicObject> basedatalists = buildBomEntryInfo(orgId, bomid, basedatas, bomEntryIdSet, requireDateMap);
    	
		return basedatalists;
    }

    /**
     * Loads all needed entry rows with one query keyed by entry id, then walks the base-data rows
     * in order, so the returned list has one row per base-data item in the same order. Each row
     * takes its configured code and quantity ratio from the base data, gets a requirement date,
     * and that date is stored in requireDateMap under the entry id.
     */
    private static List<DynamicObject> buildBomEntryInfo(Long orgId, Long bomId, List<BomBaseData> basedatas,
			Set<Long> bomEntryIdSet, Map<String, Date> requireDateMap) {
		// 返回值
		List<DynamicObject> returnColl = new ArrayList<>(basedatas.size());
		
		// The query returns one flat row per BOM entry, which is why fields are read by their
		// "entry." prefixed names below.
		DynamicObjectCollection bomEntryList = QueryServiceHelper.query(BOM_KEY,
				selectBOMEntryPropertites(), new QFilter[] { 
				  new QFilter("entry.id", "in", bomEntryIdSet)
			});
		Map<Long,DynamicObject> bomEntryMap = new HashMap<>(bomEntryList.size());
		for (DynamicObject bomEntry : bomEntryList) {
			bomEntryMap.put(bomEntry.getLong("entry.id"),bomEntry);
		}
		
		
		
		// BOM 子单据体，拆分详情
		CloneUtils cloneUtils = new CloneUtils(false, false);
		for (BomBaseData bomBaseData : basedatas) {
			Long entryId = bomBaseData.getBomEntryId();
			// Every entry starts from the BOM's own date, not from another entry's date, so dates
			// are one level deep: BOM date plus this entry's lead time.
			Date reqDate = requireDateMap.get(bomId.toString());

			DynamicObject bomentry = bomEntryMap.get(entryId);
			
			// The material id falls back to the base-data value when the row has none or 0.
			if(bomentry.get("entry.entrymaterialid")==null || bomentry.getLong("entry.entrymaterialid")==0){
				// 复制后再修改，不直接修改查询结果
				bomentry = (DynamicObject) cloneUtils.clone(bomentry);
				bomentry.set("entry.entrymaterialid", bomBaseData.getMaterilID());
			}
			
			// Trimmed because getReqDate compares it with the purchased-part enum value using
			// equals, and stray spaces would send a purchased part down the work-calendar path.
			String materialattr = bomentry.get("entry.entrymaterialattr") == null? null : bomentry.get("entry.entrymaterialattr").toString().trim();
			Integer leadtime = bomentry.getInt("entry.entryleadtime");
			reqDate = getReqDate(reqDate, leadtime, orgId, materialattr);
			// 设置母件配置编码和数量
			bomentry.set("entry.entryconfiguredcode", bomBaseData.getConfigedCodeId());
			bomentry.set("entry.entryqtydenominator",bomBaseData.getQtydenominator());
			bomentry.set("entry.entryqtynumerator",bomBaseData.getQtynumerator());
			// The same map holds BOM ids and entry ids as keys, and later readers look dates up by
			// either kind of id.
			requireDateMap.put(entryId.toString(), reqDate);
			returnColl.add(bomentry);
		}
		
			
		return returnColl;
	}

	/**
	 * Expands a loaded BOM in memory instead of querying entries. changeLadToFix keeps only
	 * entries valid at expendbomtime and records each entry's quantity; a worklist then walks them
	 * and adds the entries of child BOMs for jump-level rows. The result is depth-first: each row
	 * is followed by the rows expanded from it, before its next sibling. Each row's date is its
	 * owning BOM's date plus its lead time, written into requireDateMap under the row's id.
	 */
	public static List <DynamicObject> getBomChildEntryInfo(
    		DynamicObject bomInfo,BigDecimal qty,Date expendbomtime,Long orgId,Map<String, Date> requireDateMap){
    	if(bomInfo==null){
    		return null;
    	}
    	// Quantity per entry id string. changeLadToFix fills it for top-level rows and the
    	// jump-level branch fills it for child rows; it serves as the parent quantity for
    	// batch-range lookups.
    	Map<String,BigDecimal> qtyMapCache=new HashMap<>();
    	// changeLadToFix removes entries outside the validity window from this collection, so the
    	// caller's BOM object is changed as well.
    	DynamicObjectCollection bomEntrys = bomInfo.getDynamicObjectCollection("entry");
		List<DynamicObject> retrunColl=new ArrayList<>(bomEntrys.size());

		Map<Object,BigDecimal> wastagerateMap= new HashMap<>(bomEntrys.size());

		changeLadToFix(bomEntrys,qty,expendbomtime,qtyMapCache,wastagerateMap);
		
    	// Separate worklist: rows are taken from its head, and children are inserted right behind
    	// it.
    	List<DynamicObject> loopBomEntryCollection = new ArrayList<DynamicObject>(); 
    	loopBomEntryCollection.addAll((Collection)bomEntrys.clone());
    	
		BigDecimal qtyentrybatchstartqty = BigDecimal.ZERO;
		BigDecimal qtyentrybatchendqty = BigDecimal.ZERO;
		DynamicObject childinfo = null;
    	while (!loopBomEntryCollection.isEmpty()) {
			// 获取循环 BOM 子单据体信息，可能是通过BOM 下级得到的
			DynamicObject loopBomEntryInfo = loopBomEntryCollection.get(0);
			
			// Every row on the worklist has a quantity here: top-level rows got it from
			// changeLadToFix, child rows at the point where they were inserted.
			BigDecimal parentqty = qtyMapCache.get(loopBomEntryInfo.getPkValue().toString());
			String pentryqtytype = loopBomEntryInfo.get("entryqtytype") == null? null : loopBomEntryInfo.get("entryqtytype").toString();

			
			DynamicObject parent = (DynamicObject) loopBomEntryInfo.getParent();
			// The owning BOM's id keys the start date. Top-level rows use the date the caller
			// stored for the BOM, and child rows use the date stored for their child BOM in the
			// jump-level branch.
			String bomid = parent!=null? parent.getPkValue().toString():"";
			// 子项需求日期=父项需求日期+子项物料自然提前期
			Date reqDate = requireDateMap.get(bomid);

			String materialattr = loopBomEntryInfo.get("entrymaterialattr") == null? null : loopBomEntryInfo.get("entrymaterialattr").toString().trim();
			Integer leadtime = loopBomEntryInfo.getInt("entryleadtime");
			reqDate = getReqDate(reqDate, leadtime, orgId, materialattr);
			requireDateMap.put(loopBomEntryInfo.getPkValue().toString(), reqDate);
			
			BigDecimal entryqtynumerator = loopBomEntryInfo.getBigDecimal("entryqtynumerator");
			BigDecimal entryqtydenominator = loopBomEntryInfo.getBigDecimal("entryqtydenominator");
			BigDecimal entryfixscrap = loopBomEntryInfo.getBigDecimal("entryfixscrap");
			BigDecimal entryscraprate = loopBomEntryInfo.getBigDecimal("entryscraprate");
			DynamicObject materialInfo = loopBomEntryInfo.getDynamicObject("entrymaterial");
			DynamicObject version = (DynamicObject) loopBomEntryInfo.get("entryversion");
			boolean isjumplevel = loopBomEntryInfo.getBoolean("entryisjumplevel");
			// 判断BOM子单据体是否勾选了跨层级的选项
			if (isjumplevel) {
				// The child BOM is searched in the owning BOM's creation org, with the entry's
				// version when set, or any non-null version otherwise.
				DynamicObject createorg = ((DynamicObject) loopBomEntryInfo.getParent()).getDynamicObject("createorg");
				childinfo = getBomByOrgAndVersion(createorg.getPkValue(),
						version == null ? null : version.getPkValue(), materialInfo.getPkValue());
				// When no child BOM with entries exists, nothing is expanded and the row is kept
				// as an ordinary row.
				if (childinfo == null || childinfo.getDynamicObjectCollection("entry") == null
						|| childinfo.getDynamicObjectCollection("entry").isEmpty()) {
				}else{
					// 获取有效的bom
					requireDateMap.put(childinfo.getPkValue().toString(), reqDate);
					// 获取到多版本的子单据体
					DynamicObjectCollection childBomEntrys = childinfo.getDynamicObjectCollection("entry");
					for (DynamicObject childBomentryInfo : childBomEntrys) {
						Date entryvaliddate = childBomentryInfo.getDate("entryvaliddate");
						Date entryinvaliddate = childBomentryInfo.getDate("entryinvaliddate");
						// Only child entries valid on expendbomtime, both ends inclusive, are
						// expanded; expendbomtime must be non-null here.
						if (expendbomtime.compareTo(entryvaliddate) >= 0 && expendbomtime.compareTo(entryinvaliddate) <= 0) {
							DynamicObject unit = childBomentryInfo.getDynamicObject("entryunit");
							// A missing unit or precision falls back to two decimals.
							int precision = unit == null ? 2 : (unit.get("precision") == null ? 2 : childBomentryInfo.getDynamicObject("entryunit").getInt("precision"));
							// Type "B" keeps this as the child's quantity: its own ratio, not
							// scaled by the parent quantity.
							BigDecimal entryqty = childBomentryInfo.getBigDecimal("entryqtynumerator").divide(childBomentryInfo.getBigDecimal("entryqtydenominator"), precision, RoundingMode.HALF_UP);
							String entryqtytype = childBomentryInfo.get("entryqtytype") == null ? null : childBomentryInfo.get("entryqtytype").toString();
							// For type "C" the ratio and fixed scrap come from the batch row whose
							// range holds the parent quantity, start inclusive and end exclusive.
							// The first match wins, and with no match the entry's own ratio stays.
							if (StringUtils.equals(entryqtytype, "C")) {
								
								DynamicObjectCollection qtyentrys = childBomentryInfo.getDynamicObjectCollection("qtyentry");
								if (qtyentrys != null && !qtyentrys.isEmpty()) {
									for (DynamicObject qtyentry : qtyentrys) {
										qtyentrybatchstartqty = qtyentry.getBigDecimal("qtyentrybatchstartqty");
										qtyentrybatchendqty = qtyentry.getBigDecimal("qtyentrybatchendqty");
										if (parentqty.compareTo(qtyentrybatchstartqty) >= 0 && parentqty.compareTo(qtyentrybatchendqty) < 0) {
											childBomentryInfo.set("entryqtynumerator", qtyentry.getBigDecimal("qtyentryqtynumerator"));
											childBomentryInfo.set("entryqtydenominator", qtyentry.getBigDecimal("qtyentryqtydenominator"));
											childBomentryInfo.set("entryfixscrap", qtyentry.getBigDecimal("qtyentryfixscrap"));
											break;
										}
									}
								}
								
							}
							
							
							if (!StringUtils.equals(entryqtytype,"B")) {
								// The quantity takes the child's own ratio, as parentqty already
								// holds the parent entry's ratio.
								entryqty = parentqty.multiply(
										childBomentryInfo.getBigDecimal("entryqtynumerator").divide(
												childBomentryInfo.getBigDecimal("entryqtydenominator"), precision,
												RoundingMode.HALF_UP));
								// The stored ratio, fixed scrap and scrap rate become products
								// with the parent row's values, so the child carries the combined
								// ratio: parent 2/1 and child 3/4 become 6/4. With parent quantity
								// 20 the child quantity is 20 × 0.75 = 15.00.
								childBomentryInfo.set("entryqtynumerator", childBomentryInfo.getBigDecimal("entryqtynumerator").multiply(entryqtynumerator));
								childBomentryInfo.set("entryqtydenominator", childBomentryInfo.getBigDecimal("entryqtydenominator").multiply(entryqtydenominator));
								childBomentryInfo.set("entryfixscrap", childBomentryInfo.getBigDecimal("entryfixscrap").multiply(entryfixscrap));
								childBomentryInfo.set("entryscraprate", childBomentryInfo.getBigDecimal("entryscraprate").multiply(entryscraprate));
							}
							
							qtyMapCache.put(childBomentryInfo.getPkValue().toString(), entryqty);

							// 将获取到的多版本的子单据体，添加到循环体中，继续循环
							loopBomEntryCollection.add(1, childBomentryInfo);
						}
					}
				}
			}
			// 将循环体的数据先放到返回集合中，再从循环集合中移除
			retrunColl.add(loopBomEntryInfo);
			// The head row goes into the result only after its children were queued, and removing
			// it makes the first child the next head.
			loopBomEntryCollection.remove(loopBomEntryInfo);
		}
		return retrunColl;
    }

    /**
     * 需求时间计算
     * @param reqDate
     * @param leadtime
     * @param orgId
     * @param materialattr
     * @return
     */
	public static Date getReqDate(Date reqDate, Integer leadtime, Long orgId, String materialattr) {
		// A null or zero lead time returns the date unchanged. Purchased parts move by calendar
		// days; every other attribute, including null, goes through the work calendar, and if that
		// returns null the calendar-day shift is used instead. A lead time of 3 on a purchased
		// part moves the date three calendar days forward; a negative lead time moves it back.
		if (leadtime != null && leadtime != 0) {
			Date newDate = null;
			
			if (!(MaterialAttrEnum.PURCHASEDPART.getValue()).equals(materialattr)){
				newDate = getToWorkDate(leadtime, reqDate, orgId,materialattr);
			}else{
				newDate = getDate(reqDate, leadtime);
			}
		
			reqDate = newDate==null?getDate(reqDate, leadtime):newDate;
			return reqDate;
		}
		return reqDate;
	}

	/**
	 * Keeps only entries whose validity window contains expendbomtime and records each kept
	 * entry's quantity in qtyMapCache under its id string. The quantity is the ratio rounded to
	 * the unit precision times qty, so 1/3 at two decimals with qty 30 gives 0.33 × 30 = 9.90. For
	 * type "C", the batch row whose range holds qty (both ends inclusive) replaces the entry's
	 * ratio and fixed scrap, and the quantity is recomputed from it. A null expendbomtime or
	 * valid-from date drops the entry.
	 */
	private static void changeLadToFix(DynamicObjectCollection bomEntrys, BigDecimal qty, Date expendbomtime,
			Map<String, BigDecimal> qtyMapCache, Map<Object, BigDecimal> wastagerateMap) {
		if (bomEntrys == null || bomEntrys.isEmpty()) {
			return;
		}
		DynamicObjectCollection qtyentrys = null;
		BigDecimal entryqtynumerator = BigDecimal.ZERO;
		BigDecimal entryqtydenominator = BigDecimal.ZERO;
		BigDecimal qtyentrybatchstartqty = BigDecimal.ZERO;
		BigDecimal qtyentrybatchendqty = BigDecimal.ZERO;
		// Removed entries are gathered here and taken out after the loop, so the collection isn't
		// changed while it is being iterated.
		List<DynamicObject> removecoll=new ArrayList<>();
		for (DynamicObject bomentry : bomEntrys) {
			Date entryvaliddate = bomentry.getDate("entryvaliddate");
			Date entryinvaliddate = bomentry.getDate("entryinvaliddate");
			if (expendbomtime !=null && entryvaliddate!=null && expendbomtime.compareTo(entryvaliddate) >= 0 && expendbomtime.compareTo(entryinvaliddate) <= 0) {
				DynamicObject unit = bomentry.getDynamicObject("entryunit");
				int precision = unit == null ? 2 : (unit.get("precision") == null ? 2 : bomentry.getDynamicObject("entryunit").getInt("precision"));
				entryqtynumerator = bomentry.getBigDecimal("entryqtynumerator");
				entryqtydenominator = bomentry.getBigDecimal("entryqtydenominator");
				BigDecimal entryqty = entryqtynumerator.divide(entryqtydenominator, precision,
						RoundingMode.HALF_UP).multiply(qty);
				String entryqtytype = bomentry.get("entryqtytype") == null ? null : bomentry.get("entryqtytype").toString();
				if (StringUtils.equals(entryqtytype, "C")) {
					
					qtyentrys = bomentry.getDynamicObjectCollection("qtyentry");
					for (DynamicObject qtyentry : qtyentrys) {
						qtyentrybatchstartqty = qtyentry.getBigDecimal("qtyentrybatchstartqty");
						qtyentrybatchendqty = qtyentry.getBigDecimal("qtyentrybatchendqty");
						if (qty.compareTo(qtyentrybatchstartqty) >= 0 && qty.compareTo(qtyentrybatchendqty) <= 0) {
							bomentry.set("entryqtynumerator", qtyentry.getBigDecimal("qtyentryqtynumerator"));
							bomentry.set("entryqtydenominator", qtyentry.getBigDecimal("qtyentryqtydenominator"));
							bomentry.set("entryfixscrap", qtyentry.getBigDecimal("qtyentryfixscrap"));
							entryqty = qty.multiply(
									qtyentry.getBigDecimal("qtyentryqtynumerator").divide(
											qtyentry.getBigDecimal("qtyentryqtydenominator"), precision,
											RoundingMode.HALF_UP));
							break;
						}
					}
				}
				// Stored for every kept entry, so the worklist in getBomChildEntryInfo finds a
				// parent quantity for each top-level row.
				qtyMapCache.put(bomentry.getPkValue().toString(), entryqty);
			}else{
				removecoll.add(bomentry);
			}
		}
		bomEntrys.removeAll(removecoll);
		
	}

	/**
	 * 需求数量、基本单位用量
	 */
	public static void recalCulationQty(DynamicObject entry, DynamicObject newplanOrder, DynamicObject oldentry,int i,
			BigDecimal newOrderQty,BigDecimal oldOrderQty) {
		// Recomputes the standard, demand and loss quantities of one plan-order entry for a new
		// order quantity, always considering loss. An entry with a replacement plan keeps its old
		// proportion instead: an old standard of 40 at an old order of 20 becomes 40 × 30 ÷ 20 =
		// 60.00 for a new order of 30, which needs a non-zero oldOrderQty.
		String wastagerateformula = entry.getString("wastagerateformula");
		int precision = 2;
		if (entry.getDynamicObject("entryunit") != null) {
			precision = entry.getDynamicObject("entryunit").get("precision") == null?
					2 : entry.getDynamicObject("entryunit").getInt("precision");
		}
		String entryqtytype = entry.getString("entryqtytype");
		// 100 ÷ 100 at four decimals is 1.0000, so the use ratio here is always one.
		BigDecimal useratio = new BigDecimal("100").divide(BigDecimal.valueOf(100),4, RoundingMode.HALF_UP);
		BigDecimal entryscraprate = entry.getBigDecimal("entryscraprate");
		BigDecimal entryfixscrap = entry.getBigDecimal("entryfixscrap");
		BigDecimal entryqtynumerator = entry.getBigDecimal("entryqtynumerator");
		BigDecimal entryqtydenominator = entry.getBigDecimal("entryqtydenominator");

		BigDecimal entrystandqty = calculateStandQty(precision, entryqtytype, useratio, newOrderQty, entryqtynumerator, entryqtydenominator);
		DynamicObject entryreplaceplan = entry.getDynamicObject("entryreplaceplan");
		if(entryreplaceplan!=null && oldentry != null){
			BigDecimal oldentrystandqty = oldentry.getBigDecimal("entrystandqty");
			entrystandqty = oldentrystandqty.multiply(newOrderQty).divide(oldOrderQty, precision, RoundingMode.HALF_UP);
		}

		String entryrepmaterials = entry.getString("entryrepmaterials");
		BigDecimal entryrequireqty = calculateDemadQty(wastagerateformula, precision,true, entrystandqty, entryscraprate, entryfixscrap);
		BigDecimal entryrepqty = entry.getBigDecimal("entryrepqty");
		// 存在替代物料且替代数量大于0时，需求数量设置为0
		if (StringUtils.isNotBlank(entryrepmaterials) && BigDecimal.ZERO.compareTo(entryrepqty)<0 ) {
			entryrequireqty = BigDecimal.ZERO;
		}
	
		entry.set("entrystandqty", entrystandqty);
		entry.set("entryrequireqty", entryrequireqty);
		
		// Loss is demand minus standard, so when the demand was zeroed for a replacement the loss
		// is negative: a standard of 60 gives −60.
		BigDecimal entrylossqty = entryrequireqty.subtract(entrystandqty);
		entry.set("entrylossqty", entrylossqty);

	}
	

	/**
	 * Returns null unless the org key is a Long. Without a version it accepts any BOM with a
	 * non-null version; with one it needs that exact version. The material, status "C", enable "1"
	 * and the org's base-data visibility are also required.
	 */
	private static DynamicObject getBomByOrgAndVersion(Object orgPk,Object versionPK, Object materialpk){ 	
    	if(orgPk==null || !(orgPk instanceof Long) ){
    		return null;
    	}    	// 汇总的查询条件
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(BOM_KEY, (Long) orgPk);
    	QFilter qFilterBOMVersion = new QFilter("version", "is not null", versionPK);
    	if (versionPK!=null) {
        	qFilterBOMVersion = new QFilter("version", QCP.equals, versionPK);
		}
    	QFilter qFilterMater = new QFilter("material", QCP.equals, materialpk);
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
        
    	return BusinessDataServiceHelper.loadSingle(BOM_KEY,
				selectBOMPropertites(), new QFilter[] {
				qFilterBOMVersion, qFilterMater,qFilterStatus,qFilterOrg,qFilterEnable});
    	
    }

	/**
	 * Uses no attribute restriction and, through the next overloads, excludes collaborative parts.
	 */
	public static DynamicObject getMaterialInfo(Long matrialId,Long orgId,String entityKey,String selectFields, IPageCache page){
		return getMaterialInfo(matrialId,orgId,entityKey,selectFields,page,null);
	}
	
	/**
	 * 批量获取物料的生产信息
	 * @param materialIds
	 * @param orgId
	 * @param entityKey
	 * @param selectFields
	 * @return
	 */
    public static Map<Object,DynamicObject> getMaterialMftInfos(List<Long> materialIds,Long orgId,String entityKey,String selectFields){
    	// Returns null for a null or empty list, org 0 or a blank entity key. For each material
    	// the record created by orgId is taken; every other material falls back to its record with
    	// the smallest primary key, or to null when it has none at all.
    	if ( materialIds==null || materialIds.size()==0 || orgId==0 || StringUtils.isBlank(entityKey)) {
    		return null;
		}
    	Map<Object,DynamicObject> materialPlanMaps=new HashMap<Object,DynamicObject>(materialIds.size());
    	long starttime = System.currentTimeMillis();
    	QFilter qFilterMater = new QFilter("masterid", QCP.in, materialIds);
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
    	DynamicObject[] data = BusinessDataServiceHelper.load(entityKey,selectFields,
				new QFilter[] { qFilterMater, qFilterStatus,qFilterOrg,qFilterEnable});
		DynamicObject plan=null;
		Map<Object,DynamicObject> datas=new HashMap<Object,DynamicObject>(data.length);
		Map<Object,Map<Object,DynamicObject>> materialdatas=new HashMap<Object,Map<Object,DynamicObject>>(data.length);
		for (DynamicObject dobj : data) {
			datas.put(dobj.getPkValue(), dobj);
			DynamicObject material = dobj.getDynamicObject("masterid");
			// Groups the loaded records by material so the fallback only picks among that
			// material's own records.
			Map<Object, DynamicObject> map = materialdatas.computeIfAbsent(material.getPkValue(),x->new HashMap<>());
			map.put(dobj.getPkValue(), dobj);
		}
		
		Map<String, DynamicObject> createOrgMaterialInfoMap=getDataByCreateOrgData(datas);
		for (Long matrialId : materialIds) {
			// The key must match the createOrg_material form built by getDataByCreateOrgData.
			DynamicObject materialPlan=createOrgMaterialInfoMap.get(orgId+PlanOrderHelper._SPLIT_+matrialId);
			if (materialPlan == null) {
				continue;
			}
			materialPlanMaps.put(matrialId, materialPlan);
		}
		// Materials resolved by org are removed from the caller's list, so this call changes
		// materialIds.
		materialIds.removeAll(materialPlanMaps.keySet());
		if (materialIds.size()==0) {
			// Returns before the timing log when every material had a record from its own org.
			return materialPlanMaps;
		}
		for (Long matrialId : materialIds) {
			Map<Object, DynamicObject> map = materialdatas.get(matrialId);
			plan = getDataByIdMin(map);
			materialPlanMaps.put(matrialId, plan);
		}
		long endtime=System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料生产信息，耗时"+(endtime-starttime)+"ms");
    	return materialPlanMaps;
    }
    
    /**
     * 批量获取物料的计划信息
     * @param materialIds
     * @param orgId
     * @param entityKey
     * @param selectFields
     * @param isCheckCollaborativepart 是否过滤协同件
     * @return
     */
    public static Map<Object,DynamicObject> getMaterialInfos(List<Long> materialIds,Long orgId,String entityKey,String selectFields
    		, boolean isCheckCollaborativepart){
    	if ( materialIds==null || materialIds.size()==0 || orgId==0 || StringUtils.isBlank(entityKey)) {
    		return null;
    	}
    	Map<Object,DynamicObject> materialPlanMaps=new HashMap<Object,DynamicObject>(materialIds.size());
    	
    	long starttime = System.currentTimeMillis();
    	QFilter qFilterMater = new QFilter("masterid", QCP.in, materialIds);
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
    	// 排除虚拟件，按需排除协同件
    	QFilter qFilterAttr = new QFilter("materialattr", QCP.not_equals, MaterialAttrEnum.PHANTOMPART.getValue());
    	if (isCheckCollaborativepart) {
			qFilterAttr.and("materialattr", QCP.not_equals, MaterialAttrEnum.COLLABORATIVEPART.getValue());
		}
		// loadFromCache gives a map keyed by primary key, which the grouping and the org lookup
		// below rely on.
		Map<Object,DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entityKey,selectFields,
				new QFilter[] { qFilterMater, qFilterStatus,qFilterOrg,qFilterEnable,qFilterAttr });
		Map<Object,Map<Object,DynamicObject>> materialdatas=new HashMap<Object,Map<Object,DynamicObject>>(datas.size());
		for (DynamicObject dobj : datas.values()) {
			DynamicObject material = dobj.getDynamicObject("masterid");
			Map<Object, DynamicObject> map = materialdatas.computeIfAbsent(material.getPkValue(),x->new HashMap<>());
			map.put(dobj.getPkValue(), dobj);
		}
		
		Map<String, DynamicObject> createOrgMaterialInfoMap=getDataByCreateOrgData(datas);
		List<Long> surplusId=new ArrayList<Long>();
		for (Long materialId : materialIds) {
			DynamicObject materialPlan=createOrgMaterialInfoMap.get(orgId+PlanOrderHelper._SPLIT_+materialId);
			if (materialPlan == null) {
				surplusId.add(materialId);
				continue;
			}
			materialPlanMaps.put(materialId, materialPlan);
		}
		if (surplusId.size()==0) {
			return materialPlanMaps;
		}

		// Fills materialPlanMaps for materials found in the inventory level; ids it could not
		// resolve stay for the last tier.
		getInvLevels(surplusId,orgId,"msplan_invlevel",materialPlanMaps,isCheckCollaborativepart);
		surplusId.removeAll(materialPlanMaps.keySet());
		if (surplusId.size()==0) {
			return materialPlanMaps;
		}

		// Last tier: the smallest primary key among the material's records, or a null value when
		// none were loaded.
		for (Long matrialId : surplusId) {
			Map<Object, DynamicObject> map = materialdatas.get(matrialId);
			DynamicObject plan = getDataByIdMin(map);
			materialPlanMaps.put(matrialId, plan);
		}
		long endtime=System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时"+(endtime-starttime)+"ms");
    	return materialPlanMaps;
    }
    
    /**
     * 通过存货档案获取物料计划信息
     * @param materialIds
     * @param orgId
     * @param entityKey
     * @param materialPlanMaps 物料计划信息
     * @param isCheckCollaborativepart 是否过滤协同件
     */
    private static void getInvLevels(List<Long> materialIds, Long orgId, String entityKey,
			Map<Object, DynamicObject> materialPlanMaps,boolean isCheckCollaborativepart) {
    	// Picks one inventory-level header, either the one created by orgId or else the one with
    	// the smallest primary key, and resolves each material through it as of now. Only
    	// materials that yield a plan are added, so with no header at all the map is left
    	// unchanged.
    	if ( materialIds==null || materialIds.size()==0 || orgId==0 ) {
    		return;
    	}
    	Date date=new Date();
    	QFilter qFilterMater = new QFilter("type", QCP.equals, "A");
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
    	QFilter qFilterAttr = null;
		Map<Object, DynamicObject> data = BusinessDataServiceHelper.loadFromCache(entityKey, "id,createorg",
				new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr });
		DynamicObject invLevelData = null;
		InvLevel invLevel = null;
		DynamicObject plan = null;
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(data);
		invLevelData = createOrgMaterialInfoMap.get(orgId);
		if (invLevelData == null) {
			invLevelData = getDataByIdMin(data);
		}
		if (invLevelData != null) {
			invLevel = new InvLevel(invLevelData.getPkValue(), date);
			for (Long materialId : materialIds) {
				plan = analysisInvLevel(invLevel, orgId, materialId,null,isCheckCollaborativepart);
				if (plan != null) {
					materialPlanMaps.put(materialId, plan);
				}
			}
		}
	}

    /**
     * 获取物料的计划信息
     * @param matrialId
     * @param orgId
     * @param entityKey
     * @param selectFields
     * @param materialattr 只处理某个类型的物料
     * @return
     */
	public static DynamicObject getMaterialInfo(Long matrialId, Long orgId, String entityKey, String selectFields, IPageCache page,String materialattr,boolean isCheckCollaborativepart) {
		// A page-cache hit returns the deserialised record straight away; a failed deserialisation
		// is logged and falls through to the database. The database path uses the same three tiers
		// as getMaterialInfos, and a non-null result is written back to the page cache under
		// entityKey + materialId + orgId.
		if (matrialId == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
    		return null;
		}
		long starttime = System.currentTimeMillis();
		if (page != null) {
			String materialPlanStr = page.get(entityKey+matrialId+orgId);
			if (materialPlanStr != null && !materialPlanStr.isEmpty()) {
				DynamicObject materialPlan = null;
				try {
					Object[] o= DynamicObjectSerializeUtil.deserialize(materialPlanStr,
							MetadataServiceHelper.getDataEntityType(entityKey));
					materialPlan =  (DynamicObject) o[0];
					long endtime = System.currentTimeMillis();
					log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时" + (endtime - starttime) + "ms");
					return materialPlan;
				}catch (Exception e) {
					log.error("planorder-insert-getMaterialInfo,获取物料计划信息报错", e);
				}
			}
		}
    	QFilter qFilterMater = new QFilter("masterid", QCP.equals, matrialId);
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
    	QFilter qFilterAttr = null;
		// An explicit attribute restricts the search to that attribute alone, and in that case the
		// collaborative-part flag is not applied.
		if (StringUtils.isNotBlank(materialattr)) {
			qFilterAttr = new QFilter("materialattr", QCP.equals, materialattr);
		} else if (isCheckCollaborativepart) {
			qFilterAttr = new QFilter("materialattr", QCP.not_equals, MaterialAttrEnum.COLLABORATIVEPART.getValue());
		}
    	Map<Object,DynamicObject> datas = BusinessDataServiceHelper.loadFromCache(entityKey,selectFields,
				new QFilter[] { qFilterMater, qFilterStatus,qFilterOrg,qFilterEnable,qFilterAttr });
		DynamicObject plan=null;
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(datas);
		plan = createOrgMaterialInfoMap.get(orgId);
		if (plan==null) {
			plan = getInvLevel(matrialId, orgId, "msplan_invlevel",materialattr,isCheckCollaborativepart);
		}
		if (plan==null) {
			plan = getDataByIdMin(datas);
		}
		if (page != null && plan != null) {
			page.put(entityKey+matrialId+orgId, DynamicObjectSerializeUtil.serialize(new Object[] {plan},
					MetadataServiceHelper.getDataEntityType(entityKey)));
		}
		long endtime=System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时"+(endtime-starttime)+"ms");
    	return plan;
	}
	
	/**
	 * 获取物料的计划信息
	 * @param matrialId
	 * @param orgId
	 * @param entityKey
	 * @param selectFields
	 * @return
	 */
	public static DynamicObject getMaterialPlanInfo(Long matrialId, Long orgId, String entityKey,String selectFields,QFilter qFilter) {
		// Two tiers only: the record created by orgId, else the smallest primary key. The optional
		// extra filter is ANDed into the material filter, and there is no page cache and no
		// inventory-level tier.
		if (matrialId == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
    		return null;
		}
		long starttime = System.currentTimeMillis();
    	QFilter qFilterMater = new QFilter("masterid", QCP.equals, matrialId);
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
		QFilter qFilterAttr = null;
		if (qFilter != null) {
			qFilterMater.and(qFilter);
		}
    	DynamicObject[] data = BusinessDataServiceHelper.load(entityKey,selectFields,
				new QFilter[] { qFilterMater, qFilterStatus,qFilterOrg,qFilterEnable,qFilterAttr });
		DynamicObject plan=null;
		Map<Object,DynamicObject> datas=new HashMap<Object,DynamicObject>(data.length);
		for (DynamicObject dobj : data) {
			datas.put(dobj.getPkValue(), dobj);
		}
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(datas);
		plan = createOrgMaterialInfoMap.get(orgId);
		if (plan==null) {
			plan = getDataByIdMin(datas);
		}
		long endtime=System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料计划信息，耗时"+(endtime-starttime)+"ms");
    	return plan;
	}
    
	/**
	 * Keys records by creation org id, with 0 for records without one. When several records share
	 * an org, the last one iterated wins, and HashMap iteration order is not fixed.
	 */
	public static Map<Long, DynamicObject> getDataByCreateOrg(Map<Object, DynamicObject> datas) {
		Map<Long, DynamicObject> map=new HashMap<Long, DynamicObject>(datas.size());
		for (DynamicObject data : datas.values()) {
			DynamicObject createorg = data.getDynamicObject("createorg");
			Long createorgId = createorg == null? 0 : createorg.getLong("id");
			map.put(createorgId, data);
		}
		return map;
	}
	
	/**
	 * The key is createOrgPk_materialPk, so a record is found only when both its creator and its
	 * material match; both references must be set.
	 */
	public static Map<String, DynamicObject> getDataByCreateOrgData(Map<Object, DynamicObject> datas) {
		Map<String, DynamicObject> map=new HashMap<String, DynamicObject>(datas.size());
		for (DynamicObject data : datas.values()) {
			DynamicObject createorg = data.getDynamicObject("createorg");
			DynamicObject material = data.getDynamicObject("masterid");
			map.put(createorg.getPkValue()+PlanOrderHelper._SPLIT_+material.getPkValue(), data);
		}
		return map;
	}

	/**
	 * Sorts the keys in natural order and returns the record under the smallest one; null or empty
	 * input gives null. Keys must be mutually comparable, as Long primary keys are.
	 */
	public static DynamicObject getDataByIdMin(Map<Object, DynamicObject> data) {
		DynamicObject plan=null;
		if (data!=null && data.size()>0) {
			TreeSet<Object> ts = new TreeSet<Object>(data.keySet());
			Object id = ts.first();
			plan = data.get(id);
		}
		return plan;
	}

	public static DynamicObject getMaterialInfo(Long matrialId, Long orgId, String entityKey, String selectFields, IPageCache page,String materialattr) {
		return getMaterialInfo(matrialId, orgId, entityKey, selectFields, page, materialattr, true);
	}

    /**
     * Header fields plus co-product entry fields for loading a single BOM.
     */
    public static String selectBOMPropertites() {
		StringBuilder fields = new StringBuilder(
				"materialid,replaceno,type,status,enable,iscoproduct,version,createorg,"
						+ "material,material.masterid,ecn,material.materialattr,id,number, "
						+ "copentry.copentrytype,copentry.copentrymaterial,copentry.copentryversion,"
						+ "copentry.copentryunit,copentry.copentryqty,copentry.copentryoperation,"
						+ "copentry.copentryvaliddate,copentry.copentryinvaliddate,"
						+ "copentry.copentryauxproperty,copentry.copentryremark");
		return fields.toString();
	}

	/**
	 * Header id and material, plus every entry field read later through an "entry." prefix,
	 * including unit precision, ECN dates and replacement-plan details.
	 */
	public static String selectBOMEntryPropertites() {
		StringBuilder fields = new StringBuilder(
				/* 主单据体 */
				"id,materialid, "
						/* 子单据体 */
						+ "entry.id,entry.seq,entry.entrymaterial,entry.entrymaterialattr,entry.entryversion,"
						+ "entry.entryunit,entry.entryunit.id,entry.entryunit.precision,entry.entryunit.precisionaccount,entry.entryqtytype,"
						+ "entry.entryqtynumerator," + "entry.entryqtydenominator," + "entry.entryfixscrap,"
						+ "entry.entryscraprate," + "entry.entryremark," + "entry.entryleadtime,"
						+ "entry.entrytimeunit," + "entry.entrysupplytype," + "entry.entrysupplymode,"
						+ "entry.entryisbackflush," + "entry.entryoperationnumber," + "entry.entryiskey,"
						+ "entry.entryisjumplevel," + "entry.entryownertype," + "entry.entryecn.invaliddate,"
						+ "entry.entryecn.validdate," + "entry.entryvaliddate," + "entry.entryinvaliddate,"
						+ "entry.entryecn," + "entry.entryecn.id," + "entry.entryecn.number,"
						+ "entry.entryreplaceplan," + " entry.entryreplaceplan.replacemethod,"
						+ " entry.entryreplaceplan.replacestra," + " entry.entryisreplace," 
						+ "entry.reppriority,"
						+ "entry.entryisreplaceplanmm," + "entry.entryconfiguredcode,"
						+ "entry.entryauxproperty," + "entry.entrymaterialid,"
						+ "entry.entrysupplyorg," + "entry.entrywarehouse," + "entry.entrylocation");
		return fields.toString();
	}

	@Deprecated
	public static DynamicObject getCalendar(QFilter dateFilter, Long orgId, String isDef) {
		// Returns null when the org has no calendar; otherwise loads one calendar with its
		// work-date rows.
		QFilter[] qfilters = getCalendarFilter(dateFilter, orgId);
		return qfilters == null? null :
				BusinessDataServiceHelper.loadSingle("mpdm_calendar",
				"id,number, dateentry.workdate", qfilters);
	}

	/**
	 * Uses only the first id in the set's iteration order, filtered to date rows of type "1"; the
	 * optional date filter goes in the second position. Null means the org has no calendar.
	 */
	private static QFilter[] getCalendarFilter(QFilter dateFilter, Long orgId) {
		Set<Long> calendarIds = getCalendarIds(orgId);
		if (calendarIds == null || calendarIds.isEmpty()) {
			return null;
		}
		QFilter[] qfilters = dateFilter == null? new QFilter[1] : new QFilter[2];

		if (dateFilter != null) {
			qfilters[1] = dateFilter;
		}
		Long id = new ArrayList<Long>(calendarIds).get(0);
		qfilters[0] = new QFilter("id", QCP.equals, id).and("dateentry.datetype", QCP.equals, "1");
		return qfilters;
	}

	/**
	 * 检查物料是否存在辅助属性且处理辅助属性分录
	 * @param material
	 * @return
	 */
	public static boolean dealAuxptyEntry(DynamicObject material,DynamicObject auxproperty){
		// Returns true as soon as one plan-affecting auxiliary property is not covered: either no
		// auxproperty was passed, or its value string does not contain that property's flexfield.
		// A material that doesn't use auxiliary properties, or has no entries, returns false.
		boolean isUseauxpty = material.getBoolean(ISUSEAUXPTY);
		DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection(AUXPTYENTRY);
		if (!isUseauxpty || auxptyEntrys == null || auxptyEntrys.size() == 0) {
			return false;
		}else{
			// 是否要过滤辅助
			for (DynamicObject auxptyEntry : auxptyEntrys) {
				Boolean isAffectPlan = auxptyEntry.getBoolean(ISAFFECTPLAN);
				if (isAffectPlan && auxproperty == null) {
					return true;
				}else if (isAffectPlan && auxproperty != null){
					DynamicObject auxpty = auxptyEntry.getDynamicObject(AUXPTY);
					String value = auxproperty.getString("value");
					String flexfield = getAuxptyDataFlexfield(auxpty);
					// A plain substring test, so the flexfield only needs to appear somewhere in
					// the value string.
					if (!value.contains(flexfield)) {
						return true;
					}
				}
			}
			return false;
		}
		
	}
	
	/**
	 * Lists the flexfields of plan-affecting properties in entry order; the flexfield is loaded
	 * for every entry, even those that don't affect planning.
	 */
	public static List<String> getAuxptyEntryMust(DynamicObject material) {
		List<String> array = new ArrayList<String>();
		boolean isUseauxpty = material.getBoolean(ISUSEAUXPTY);
		DynamicObjectCollection auxptyEntrys = material.getDynamicObjectCollection(AUXPTYENTRY);
		if (!isUseauxpty || auxptyEntrys == null || auxptyEntrys.size() == 0) {
			return array;
		}
			// 是否要过滤辅助
			for (DynamicObject auxptyEntry : auxptyEntrys) {
				Boolean isAffectPlan = auxptyEntry.getBoolean(ISAFFECTPLAN);
				DynamicObject auxpty = auxptyEntry.getDynamicObject(AUXPTY);
				String flexfield = getAuxptyDataFlexfield(auxpty);
				if (isAffectPlan) {
					array.add(flexfield);
				}
			}
			return array;
	}
	
	/**
	 * Loads the property through the cache by its primary key; the property must exist for the
	 * read to succeed.
	 */
	public static String getAuxptyDataFlexfield(DynamicObject auxpty){
		DynamicObject auxptyData = BusinessDataServiceHelper.loadSingleFromCache(auxpty.getPkValue(), BD_AUXPROPERTY);
		return auxptyData.getString("flexfield");
	}

	/**
	 *获取默认日历信息
	 * @param dateFilter 时间区间 例：new QFilter("worktime",">=",)
	 * @param orgId 组织ID
	 * @return
	 */
	@Deprecated
	public static DynamicObjectCollection getDefCalendar(QFilter dateFilter, Long orgId) {
		// Work-date rows sorted by date, or null when the org has no calendar or the query returns
		// nothing.
		QFilter[] qfilters = getCalendarFilter(dateFilter, orgId);
		if (qfilters == null) {
			return null;
		}
		DynamicObjectCollection colByOrg = QueryServiceHelper.query("mpdm_calendar",
				"id,number, dateentry.workdate workdate", qfilters, "dateentry.workdate");
		return (colByOrg.isEmpty() ? null : colByOrg);
	}
	
	/**
	 * Calendar ids for the org from the remote calendar service, passing the same two type codes
	 * as the other calendar calls in this class.
	 */
	public static Set<Long> getCalendarIds(Long orgId) {
		return (Set<Long>) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getCalendarIdSet",
				new Object[] { orgId, "A", "B" });
	}
	
    /**
     * @desc:获取最近的一个工作日
     * @param date
     * @return java.util.Date
     */
	public static Date getRecentWorkDate(Date date, Long orgId) {
		if (date == null) {
			return null;
		}
		return (Date) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getFirstWorkDate",
				new Object[] { orgId, "A", "B", null, date, true });
	}

	/**
	 * @desc:前推、后推工作日
	 * @param toDays
	 * @param start
	 * @return java.util.Date
	 */
	public static Date getToWorkDate(int toDays, Date start,Long orgId) {
		// Defaults to a fabricated part so the shift always goes through the work calendar.
		return getToWorkDate(toDays, start, orgId, MaterialAttrEnum.FABRICATEDPART.getValue());
	}

	/**
	 * 前推、后推工作日
	 * @param toDays
	 * @param start
	 * @param orgId
	 * @param materialattr 外购件不区分工作日
	 * @return
	 */
	public static Date getToWorkDate(int toDays, Date start,Long orgId,String materialattr) {
		return getToWorkDateToDate(toDays, start, orgId, materialattr);
	}

	/**
	 * Numbers the org's work days from 0 in date order and keeps both directions of the mapping
	 * between index and the formatted midnight date-time. The difference of two indexes is the
	 * number of work days between those dates. A result with nothing set means there was no
	 * calendar data.
	 */
	public static WorkDayResult getWorkDate(Long orgId) {
		WorkDayResult workDayResult = new WorkDayResult();
		// 获取所有工作日
		List<Date> entrys = getCalendarEntryDates(orgId, true);
		if (entrys == null || entrys.isEmpty()) {
			return workDayResult;
		}
		Date startDate = null, endDate = null;
		// 产生工作日-index的映射，同时规范化
		Map<String, Integer> dateIndexMap = new HashMap<>(entrys.size());
		Map<Integer, String> indexDateMap = new HashMap<>(entrys.size());
		Integer index = 0;
		for (Date date : entrys) {
			// Truncating to midnight makes every key end in 00:00:00, so a lookup must format a
			// truncated date too.
			date = getCompDate(date);
			if (index == 0) {
				startDate = date;
			}
			String formatDateTime = PlanOrderHelper.formatDateTime(date);
			dateIndexMap.put(formatDateTime, index);
			indexDateMap.put(index, formatDateTime);
			endDate = date;
			index++;
		}
		workDayResult.setDateIndexMap(dateIndexMap);
		workDayResult.setIndexdateMap(indexDateMap);
		workDayResult.setStartDate(startDate);
		workDayResult.setEndDate(endDate);
		return workDayResult;
	}

	/**
	 * 获取日历日期信息
	 * @param orgId
	 * @param onlyWorkDay 是否只要工作日
	 * @return
	 */
	public static List<Date> getCalendarEntryDates(Long orgId, boolean onlyWorkDay) {
		// Returns null when the service answers nothing or reports failure. Only the first
		// calendar in the data array is used; its workdateentry object maps date strings to a
		// flag, and only flag "1" is kept when onlyWorkDay is set. Keys are parsed as yyyy-MM-dd,
		// and the list is sorted ascending.
		JSONObject jsonObject = (JSONObject) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService",
				"getCalendarData", new Object[] {orgId,"A", "B", null, null, null});
		if (jsonObject==null || !jsonObject.getBoolean("issuccessful")) {
			return null;
		}
		JSONObject defCal = jsonObject.getJSONArray("data").getJSONObject(0);
        Map<String, Object> entryMap = defCal.getJSONObject("workdateentry").getInnerMap();
		List<Date> entrys = new ArrayList<>(entryMap.size());
		// A local formatter created per call, so it is not shared between threads.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		for (Entry<String, Object> entry : entryMap.entrySet()) {
			if (onlyWorkDay && !"1".equals(entry.getValue())) {
				continue;
			}
			Date date = normalize(sdf, entry.getKey());
			entrys.add(date);
		}
		entrys.sort(Date::compareTo);
		return entrys;
	}
	
	public static String formatDateTime(Date date) {
        return DATETIME.get().format(date);
    }

    /**
     * An unparseable string becomes the current time instead of an exception, so one bad key adds
     * the current moment to the list.
     */
    public static Date normalize(SimpleDateFormat sdf, String dateStr) {
        try {
            return sdf.parse(dateStr);
        } catch (ParseException e) {
            return new Date();
        }
    }

    /**
     * Truncates to midnight in the default time zone; null passes through.
     */
    public static Date getCompDate(Date date) {
		if (date == null) {
			return date;
		}
		Calendar fromDate = Calendar.getInstance();
		fromDate.setTime(date);
		/* 清除分、秒、毫秒 */
		fromDate.clear(Calendar.MINUTE);
		fromDate.clear(Calendar.SECOND);
		fromDate.clear(Calendar.MILLISECOND);

		/* 设置成0点 */
		fromDate.set(Calendar.HOUR_OF_DAY, 0);
		return fromDate.getTime();
	}

	/**
	 * @desc:前后段时间内的工作日
	 * @param toDays
	 * @param start
	 * @return java.util.Date
	 */
	public static Date getToWorkDateToDate(int toDays, Date start,Long orgId,String materialattr) {

		// Zero days returns the start as is, and purchased parts use plain calendar days;
		// everything else asks the calendar service for the work date toDays away from start. The
		// service can return null, which getReqDate turns into a calendar-day shift.
		if (toDays == 0) {
			return start;
		}
		
		// 判断物料是否区分工作日历
		if (MaterialAttrEnum.PURCHASEDPART.getValue().equals(materialattr)) {
			return PlanOrderHelper.getDate(start, toDays);
		}
		
		return (Date) DispatchServiceHelper.invokeBizService("bd", "mpdm", "ICalendarService", "getRecentlyWorkDate",
				new Object[] { orgId, "A", "B", null, start, toDays });
	}
	
	/**
	 * Same result as getToWorkDateToDate.
	 */
	public static Date getToWorkDateToLastDate(int toDays, Date start,Long orgId,String materialattr) {
		return getToWorkDateToDate(toDays, start, orgId, materialattr);
	}
    /**
     * Last calendar date of any type, not only work days; null without calendar data.
     */
    public static Date getLastDateToDate(Long orgId) {
    	List<Date> entrys = getCalendarEntryDates(orgId, false);
    	return (entrys == null || entrys.isEmpty()) ? null : entrys.get(entrys.size()-1);
    }
	/**
	 * For each date, finds the index i where work day i ≤ date < work day i+1, and returns the
	 * index of beforenow minus the index of now. With work days W0..W3, beforenow on W2 and now on
	 * W0, the result is 2. A date before the first work day, or on or after the last one, keeps
	 * index −1, and missing calendar data makes both −1, giving 0.
	 */
	public static int getSubtractWorkData(Date beforenow, Date now,Long orgId) {
		if (beforenow == null || now == null) {
			return 0;
		}
		List<Date> entrys = getCalendarEntryDates(orgId, true);
		int newIdx = -1;
		int oldIdx = -1;
		if (entrys != null) {
			for (int i = 0; i < entrys.size()-1; i++) {
				Date date = entrys.get(i);
				Date next = entrys.get(i+1);
				if (date.compareTo(beforenow) <= 0 && next.compareTo(beforenow) > 0) {
					newIdx = i;
				}
				if (date.compareTo(now) <= 0 && next.compareTo(now) > 0) {
					oldIdx = i;
				}
				if (newIdx >=0 && oldIdx >=0) {
					break;
				}
			}
		}
		
		return (newIdx - oldIdx);
	}

	
	/**
	 * Adds whole days through GregorianCalendar, keeping the time of day; a negative count moves
	 * back.
	 */
	public static Date getDate(Date date, int day) {
		Calendar calendar = new GregorianCalendar();
		calendar.setTime(date);
		calendar.add(Calendar.DATE, day);
		return calendar.getTime();
	}

	/**
	 * Returns an empty string whenever the view, its show parameter, the custom params or the
	 * entry is missing; a present value must be a String.
	 */
	public static String getMenuParams(IFormView view, String params) {
		if (view == null
				|| view.getFormShowParameter() == null
				|| view.getFormShowParameter().getCustomParams() == null
				|| view.getFormShowParameter().getCustomParams().get(params) == null) {
			return "";
		}

		return (String) view.getFormShowParameter().getCustomParams().get(params);
	}

	/**
	 * @deprecated 使用重载方法.
	 */
	@Deprecated
	public static PushOrderResult dropPlanOrder(List<Long> orderIdsList,String entityNumber,String selectfield,Map<Long, BigDecimal> planOrderIdQtyMap, 
												Map<Long, Map<String, Object>> dropLogMap) {
		// Always returns null.
		return null;
	}
	
	/**
	 * 投放计划订单数据处理，且投放至指定下游订单
	 * 若投放数量加已投放数量超过了计划订单数量提示：
	 * 所选计划订单编码“XXX”，本次投放数量加已投放数量超过了订单数量。
	 * 若单据状态非已审核，提示：
	 * 所选计划订单编码“XXX”，单据状态不为已审核。
	 * 若已投放，提示：
	 * 计划订单“XXX”已投放，不可重复投放。
	 * @param orderIdsList
	 * @param entityNumber
	 * @param selectfield
	 * @param planOrderIdQtyMap
	 * @param dropLogMap
	 * @param targetEntity
	 * @return
	 */
	public static PushOrderResult dropPlanOrder(List<Long> orderIdsList,String entityNumber,String selectfield,Map<Long, BigDecimal> planOrderIdQtyMap, 
			Map<Long, Map<String, Object>> dropLogMap,String targetEntity) {
		// Loads the requested orders, keeps those that pass checkPlanorderData, then reserves
		// their quantity through updatePlanOrderStatus. The result carries every error by order id
		// and the ids that passed both steps; ids the load did not find get neither.
		PushOrderResult orderResult = new PushOrderResult();
		Map<Long, String> errors = new HashMap<Long, String>(orderIdsList.size());
		
		// 加载计划订单
		DynamicObject[] orders = BusinessDataServiceHelper.load(entityNumber, selectfield, new QFilter("id", QCP.in, orderIdsList).toArray());
		
		// Rebound to a fresh list, so the caller's list is untouched; updatePlanOrderStatus
		// removes failed ids from this new list, which becomes the result's id list.
		orderIdsList = new ArrayList<Long>(orders.length);
		Map<Long,DynamicObject> orderMap = new HashMap<Long ,DynamicObject>(orders.length);
		Map<Object,Set<Object>> orgMaterialsMap=new HashMap<Object,Set<Object>>(16);
		for (DynamicObject order : orders) {
			DynamicObject material = order.getDynamicObject("material");
			DynamicObject dept = order.getDynamicObject("proorpurorg");
			if ("pom_mftorder".equals(targetEntity) || "om_mftorder".equals(targetEntity)) {
				Set<Object> materialsSet = orgMaterialsMap.get(dept.getPkValue());
				 if (materialsSet == null || materialsSet.size() == 0) {
					 materialsSet = new HashSet<Object>(16);
				}
				 materialsSet.add(material.getPkValue());
				 orgMaterialsMap.put(dept.getPkValue(), materialsSet);
			}
		}
		for (DynamicObject order : orders) {
			String error = checkPlanorderData(order, planOrderIdQtyMap);
			if (StringUtils.isNotBlank(error)) {
				Long orderId = Long.valueOf(order.getPkValue().toString());
				errors.put(orderId, error);
			}else{
				Long planOrderId = Long.valueOf(order.getPkValue().toString());
				orderIdsList.add(planOrderId);
				orderMap.put(planOrderId, order);
			}
		}
		
		// 更新投放状态
		// 更新投放状态时要判断订单是否已投放防止在此之前被其他用户投放
		// 所以用update语句判断状态并更新，只要有更新失败的就认为其他人投放了
		
		Map<Long, String> updateErrors = updatePlanOrderStatus(orderIdsList, orderMap, planOrderIdQtyMap, dropLogMap,entityNumber,targetEntity);
		
		// Check errors and update errors are merged; an order appears in only one of them, because
		// only passing orders reach the update.
		errors.putAll(updateErrors);
		orderResult.setErrorMap(errors);
		orderResult.setPlanOrderIds(orderIdsList);
		return orderResult;
	}

	/**
	 * For each org and its materials, maps "materialId&&orgId" to a manufacturing-info id. A
	 * record created by that org replaces any earlier one for the key; otherwise the first record
	 * seen stays. Any exception is logged, and the map built so far is returned.
	 */
	public static Map<String,Long> getMaterialmftInfos(Map<Object, Set<Object>> orgMaterialsMap) {
		Map<String,Long> materialmftInfosMap = new HashMap<String, Long>(16);
		try {
			for (Entry<Object, Set<Object>> orgMaterials: orgMaterialsMap.entrySet()) {
				Object orgId = orgMaterials.getKey();
				Long createorgId = Long.valueOf(orgId.toString());
				Set<Object> materialIds = orgMaterials.getValue();
				QFilter qFilterMater = new QFilter("masterid", QCP.in, materialIds);
		    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
		        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
				QFilter basedataFilter = BaseDataServiceHelper.getBaseDataFilter("bd_materialmftinfo",createorgId);
				
				QFilter [] filters = new QFilter[]{qFilterMater,qFilterStatus,qFilterEnable,basedataFilter};
				DataSet dataset = QueryServiceHelper.queryDataSet(PlanOrderHelper.class.getName(), "bd_materialmftinfo", "id,masterid,createorg",filters, null);
				try {
					while (dataset.hasNext()) {
						Row row = dataset.next();
						Long id = row.getLong(0);
						Long masterid = row.getLong(1);
						Long createorgid= row.getLong(2);
						
						String key = masterid+"&&"+orgId;
						if(createorgId.equals(createorgid)){
							materialmftInfosMap.put(key, id);
							continue;
						}else if (materialmftInfosMap.get(key)!=null) {
							continue;
						}
						materialmftInfosMap.put(key, id);
					}
				} finally {
					// Closed in finally, so the dataset is released even when reading a row fails.
					dataset.close();
				}
			}
		} catch (Exception e) {
			log.error(e);
		}
		return materialmftInfosMap;
	}
	
	/**
	 * Same inventory-level resolution as getInvLevels, for one material and with the optional
	 * attribute passed on; null for id 0, org 0 or no header.
	 */
	public static DynamicObject getInvLevel(Long materialId,Long orgId,String entityKey,String materialattr,boolean isCheckCollaborativepart) {
		if (materialId == 0 || orgId == 0) {
			return null;
		}
		DynamicObject plan=null;
		Date date=new Date();
    	QFilter qFilterMater = new QFilter("type", QCP.equals, "A");
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
    	QFilter qFilterAttr = null;
    	Map<Object,DynamicObject> data = BusinessDataServiceHelper.loadFromCache(entityKey, "id,createorg",
				new QFilter[] { qFilterMater, qFilterStatus, qFilterOrg, qFilterEnable, qFilterAttr });
		DynamicObject invLevelData = null;
		InvLevel invLevel = null;
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(data);
		invLevelData = createOrgMaterialInfoMap.get(orgId);
		if (invLevelData == null) {
			invLevelData = getDataByIdMin(data);
		}
		if (invLevelData != null) {
			invLevel = new InvLevel(invLevelData.getPkValue(), date);
			plan = analysisInvLevel(invLevel,orgId,materialId,materialattr,isCheckCollaborativepart);
		}
		
		return plan;
	}

	/**
	 * Returns null when the level, its entry for the org and material, or the entry object is
	 * missing. Without a required attribute, phantom parts and (if asked) collaborative parts are
	 * rejected; with one, the entry's attribute must equal it. Otherwise it builds a new, unsaved
	 * material-plan object from the entry, with lead-time type fixed at "A" and the entry's lead
	 * time as the fixed lead time.
	 */
	private static DynamicObject analysisInvLevel(InvLevel invLevel, Long orgId, Long materialId,String materialattr,boolean isCheckCollaborativepart) {
		DynamicObject plan = null;
		if (invLevel == null) {
			return plan;
		}
		InvLevelEntry entry = invLevel.getEntry(orgId, materialId); 
		if (entry == null) {
			return plan;
		}
		
		DynamicObject invLevelEntry = entry.getEntry();
		if (invLevelEntry == null) {
			return plan;
		}
		String materialAttr = invLevelEntry.getString("materialattr");
		if (StringUtils.isBlank(materialattr)) {
			if (MaterialAttrEnum.PHANTOMPART.getValue().equals(materialAttr)
					|| (isCheckCollaborativepart && MaterialAttrEnum.COLLABORATIVEPART.getValue().equals(materialAttr))) {
				return plan;
			}
		}
		if (StringUtils.isNotBlank(materialattr)) {
			if (!materialAttr.equals(materialattr)) {
				return plan;
			}
		}
        // 物料计划信息
        plan = BusinessDataServiceHelper
                .newDynamicObject("mpdm_materialplan");
        plan.set("masterid", materialId);
        plan.set("materialattr", invLevelEntry.get("materialattr"));
        plan.set("yield", invLevelEntry.get("yield"));
        plan.set("operator", invLevelEntry.get("operator"));
        plan.set("plantags", invLevelEntry.get("plantag"));
        plan.set("leadtimetype", "A");
        plan.set("fixedleadtime", invLevelEntry.get("leadtime"));
        plan.set("wastagerateformula", invLevelEntry.getString("wastagerateformula"));
        plan.set("inspectionleadtime", invLevelEntry.get("inspectionleadtime"));
        plan.set("preprocessingtime", invLevelEntry.get("preprocessingtime"));
        plan.set("postprocessingtime", invLevelEntry.get("postprocessingtime"));
		return plan;
	}

	/**
	 * In a new transaction, reserves the drop quantity of every order with one guarded UPDATE each
	 * and fills planOrderIdQtyMap and dropLogMap. Orders whose update changed no row are removed
	 * from orderIdsList and dropLogMap with a "dropped by another user" error. If anything throws,
	 * the transaction is rolled back and every remaining order gets a busy error. The returned map
	 * holds only these errors.
	 */
	public static Map<Long, String> updatePlanOrderStatus(List<Long> orderIdsList, Map<Long, DynamicObject> orderMap, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,String entityNumber,String targetEntity) {

		Map<Long, String> errors = new HashMap<Long, String>(16);
		if (orderIdsList==null || orderIdsList.size()==0) {
			return errors;
		}
		List<Object[]> datas = new ArrayList<Object[]>(orderIdsList.size());
		try (TXHandle txHandle = TX.requiresNew()) {
			try {
				// The WHERE clause makes each update a compare-and-set: it only changes a row
				// whose drop status is still one of the listed codes and whose order quantity
				// still covers the new dropped total, so a concurrent drop leaves zero rows
				// updated.
				String updatesql = "update t_mrp_planorder set fdropstatus = ?,fqty =?,fdropqty =(fdropqty+?) where fid = ? and fdropstatus in('A','C',' ','','E') and forderqty>=(fdropqty+?);";
				for (Long orderId : orderIdsList) {
					Map<String, Object> dropLog=new HashMap<String, Object>(2);
					DynamicObject order = orderMap.get(orderId);
					Object id = order.getPkValue();
					BigDecimal qty=BigDecimal.ZERO;
					BigDecimal dropQty=order.getBigDecimal("dropqty");
					BigDecimal orderQty=order.getBigDecimal("orderqty");
					// 更改单据状态
					String dropStatus=PlanOrderConst.DropStatusEnum.D.name();
					if (planOrderIdQtyMap.get(orderId)!=null) {
						qty=planOrderIdQtyMap.get(orderId);
						if (orderQty.compareTo(qty.add(dropQty))>0) {
							dropStatus=PlanOrderConst.DropStatusEnum.C.name();
						}
					}else{
						// Without a request the whole remainder is dropped, 100 − 30 = 70 with
						// status "D", and the quantity is written back so later reversal steps
						// subtract the same amount.
						qty=orderQty.subtract(order.getBigDecimal("dropqty"));
						planOrderIdQtyMap.put(orderId, qty);
					}
					dropLog.put("dropqty", qty);
					dropLog.put("billno", order.getString("billno"));
					dropLog.put("planorderid", orderId);
					dropLog.put("soureorder", entityNumber);
					dropLog.put("targetorder", targetEntity);
					updateDropLogInfo(dropLog, order);
					dropLogMap.put(orderId, dropLog);
					
					// The order matches the placeholders: status, quantity, increment, id, and the
					// quantity again for the guard.
					Object[] params = new Object[]{dropStatus,qty,qty,id,qty};
					datas.add(params);
				}
				
				if (datas.size()>0) {
					// Results line up with orderIdsList because datas was built in that order.
					// Walking from the end lets remove(n), an index removal, drop an id without
					// shifting the indexes still to be checked.
					int[] result = DB.executeBatch(new DBRoute("scm"), updatesql,datas);
					// 记录所有更新失败的单据
					for (int n = result.length-1;n>=0;n--) {
						int isfail = result[n];
						Long id = orderIdsList.get(n);
						if (isfail == 0) {
							DynamicObject order = orderMap.get(id);
							String error = String.format(ResManager.loadKDString("计划订单“%s”已被其他用户投放，无法再次投放。", "PlanOrderHelper_0", "mpscmm-msplan-business",new Object[0]), order.getString("billno"));
							orderIdsList.remove(n);
							dropLogMap.remove(id);
							
							errors.put(id,error);
							continue;
						}
						// Marks the order in the shared plan-order cache, which checkPlanorderData
						// reads to reject a second drop.
						PLanOrderCache.updateCrtlStrgyCache(id.toString(),"true");
					}
				}
				// Success log rows with status "B" are written for every order still in
				// dropLogMap.
				recordDropPlanorderLog(dropLogMap,DropPlanOrderConst.DropStatusEnum.B.name()," ");
			}catch (Throwable  e) {
				log.error("更新计划订单状态失败", e);
				txHandle.markRollback();
				// 事务回滚，所有单据均记为更新失败
				Iterator<Long> iterator = orderIdsList.iterator();
				while (iterator.hasNext()) {
					Long orderId=iterator.next();
					DynamicObject order = orderMap.get(orderId);
					String error = String.format(ResManager.loadKDString("计划订单“%s”正在被其他用户操作，请稍后再试。", "PlanOrderHelper_1", "mpscmm-msplan-business",new Object[0]), order.getString("billno"));
					iterator.remove();
					dropLogMap.remove(orderId);
					errors.put(orderId,error);
				}
			}
		}
		return errors;
	}
	
	/**
	 * Writes a failure log row with status "E" for each order that is found in orderMap and has a
	 * non-blank error; other ids are only logged. The quantity is the requested one when known,
	 * otherwise the remaining order quantity.
	 */
	public static void recordDropFailLog(List<Long> orderIdsList,Map<Long, String> errorMap,Map<Long, DynamicObject> orderMap,String entityNumber,Map<Long, BigDecimal> planOrderIdQtyMap) {
		Map<Long, Map<String, Object>> dropLogMap=new HashMap<Long, Map<String,Object>>(16);
		for (Long orderId : orderIdsList) {
			Map<String, Object> dropLog=new HashMap<String, Object>(16);
			DynamicObject order = orderMap.get(orderId);
			if (order==null) {
				log.info("记录失败日志时出现异常数据，根据id[{}]未找到对应的计划订单。",orderId);
				continue;
			}
			String errorMsg = errorMap.get(orderId);
			if (StringUtils.isBlank(errorMsg)) {
				log.info("计划订单[{}]没有对应的错误信息，不记录投放失败日志。",orderId);
				continue;
			}
			BigDecimal dropQty = order.getBigDecimal("dropqty");
			BigDecimal orderQty = order.getBigDecimal("orderqty");
			BigDecimal qty = BigDecimal.ZERO;
			if (planOrderIdQtyMap != null && planOrderIdQtyMap.get(orderId)!=null) {
				qty=planOrderIdQtyMap.get(orderId);
			}else{
				qty=orderQty.subtract(dropQty);
			}
			dropLog.put("dropqty", qty);
			dropLog.put("billno", order.getString("billno"));
			dropLog.put("planorderid", orderId);
			dropLog.put("soureorder", entityNumber);
			dropLog.put("schedule", errorMsg);
			updateDropLogInfo(dropLog, order);
			dropLogMap.put(orderId, dropLog);
		}
		recordDropPlanorderLog(dropLogMap,DropPlanOrderConst.DropStatusEnum.E.name(),DropPlanOrderConst.DropFailTypeEnum.B.name());
	}
	
	/**
	 * Creates one log row per dropLogMap entry and saves them all in one call, each with the
	 * current user and the same timestamp. Schedule, target id, target entity, target bill number
	 * and source entity are set only when non-blank and are left unset otherwise.
	 */
	public static void recordDropPlanorderLog(Map<Long, Map<String, Object>> dropLogMap,String dropstatus,String failtype) {
		List<DynamicObject> dropPlanorderLogs=new ArrayList<DynamicObject>(dropLogMap.size());
		long operator = RequestContext.get().getCurrUserId();
		Date operationdate = new Date();
		for (Entry<Long, Map<String, Object>> dropLog : dropLogMap.entrySet()) {
			Map<String, Object> planorder = dropLog.getValue();
			BigDecimal qty=(BigDecimal) planorder.get("dropqty");
			String billno = (String) planorder.get("billno");
			Object tagnetorderId = planorder.get("targetorderid");
			DynamicObject dropPlanorderLog= BusinessDataServiceHelper.newDynamicObject(MRP_DROPPLANORDERLOG);
			dropPlanorderLog.set("operator", operator);
			dropPlanorderLog.set("operationdate", operationdate);
			dropPlanorderLog.set("billno", billno);
			dropPlanorderLog.set("dropqty", qty);
			dropPlanorderLog.set("planorderid", dropLog.getKey());
			dropPlanorderLog.set("failtype", failtype);
			dropPlanorderLog.set("tracknumber", planorder.get("tracknumber"));
			dropPlanorderLog.set("ordertype", planorder.get("ordertype"));
			// 错误信息为空时不设置
			Object schedule = planorder.get("schedule");
			if (StringUtils.isNotBlank(schedule)) {
				dropPlanorderLog.set("schedule", schedule);
			}
			dropPlanorderLog.set("planorderid", dropLog.getKey());
			if (StringUtils.isNotBlank(tagnetorderId)) {
				dropPlanorderLog.set("targetorderid", tagnetorderId);
			}
			Object targetorder = planorder.get("targetorder");
			if (StringUtils.isNotBlank(targetorder)) {
				dropPlanorderLog.set("targetorder", targetorder);
			}
			Object targetbillno = planorder.get("targetbillno");
			if (StringUtils.isNotBlank(targetbillno)) {
				dropPlanorderLog.set("targetbillno", targetbillno);
			}
			Object soureorder = planorder.get("soureorder");
			if (StringUtils.isNotBlank(soureorder)) {
				dropPlanorderLog.set("soureorder", soureorder);
			}
			
			dropPlanorderLog.set("billtype", planorder.get("billtype"));
			dropPlanorderLog.set("proorpurorg", planorder.get("proorpurorg"));
			dropPlanorderLog.set("billstatus", planorder.get("billstatus"));
			dropPlanorderLog.set("org", planorder.get("org"));
			dropPlanorderLog.set("planscope", planorder.get("planscope"));
			dropPlanorderLog.set("material", planorder.get("material"));
			dropPlanorderLog.set("unit", planorder.get("unit"));
			dropPlanorderLog.set("configuredcode", planorder.get("configuredcode"));
			dropPlanorderLog.set("orderqty", planorder.get("orderqty"));
			dropPlanorderLog.set("supplier", planorder.get("supplier"));
			dropPlanorderLog.set("planoperatenum", planorder.get("planoperatenum"));
			dropPlanorderLog.set("dropstatus", dropstatus);
			dropPlanorderLogs.add(dropPlanorderLog);
		}
		SaveServiceHelper.save(dropPlanorderLogs.toArray(new DynamicObject[0]));
		
	}

	@Deprecated
	public static PushOrderResult push(String sourceEntity, String targetEntity, List<Long> sourceBillPks,
			DynamicObject[] orders, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
			String ruleId) {
		// Always returns null.
		return null;
	}
	
	
	public static PushOrderResult push(String sourceEntity, String targetEntity, List<Long> sourceBillPks,
			DynamicObject[] orders, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,
			String ruleId,MainEntityType dataEntityType) {
		// Pushes the given source bills to targetEntity through ruleId and returns the loaded
		// target objects, or errors per plan order. A blank rule, an exception, a failed bill
		// report, or an error message without reports leads to the affected orders being marked
		// failed or reverted.
		PushOrderResult pushOrderResult = new PushOrderResult();
		Map<Long, String> errorMap = new HashMap<Long, String>(sourceBillPks.size());
		try {
			if (StringUtils.isBlank(ruleId)) {
				StringBuilder error = new StringBuilder();
				error.append(ResManager.loadKDString("计划订单投放下游单据时失败：计划订单编码“%s”不存在匹配的转换规则，或者原始转换规则被禁用。","PlanOrderHelper_2", "mpscmm-msplan-business",new Object[0]));
				failInfoUpdate(error.toString(), orders, pushOrderResult, errorMap,planOrderIdQtyMap, dropLogMap);
				return pushOrderResult;
			}

			List<ListSelectedRow> selectedRows = new ArrayList<ListSelectedRow>(sourceBillPks.size());
			for (Long pk : sourceBillPks) {
				ListSelectedRow row = new ListSelectedRow();
				row.setPrimaryKeyValue(pk);
				selectedRows.add(row);
			}
			PushArgs args = new PushArgs();
			args.setSourceEntityNumber(sourceEntity);
			args.setTargetEntityNumber(targetEntity);
			args.setRuleId(ruleId);
			args.setSelectedRows(selectedRows);

			ConvertOperationResult result = ConvertServiceHelper.push(args);
			// 校验失败
			if (result.getBillReports().size() > 0) {
				for (SourceBillReport billReport : result.getBillReports()) {
					if (billReport.isFullSuccess()) {
						continue;
					}
					StringBuilder error = new StringBuilder();
					error.append(ResManager.loadKDString("计划订单投放时下推单据失败：计划订单编码“%s”", "PlanOrderHelper_3", "mpscmm-msplan-business",new Object[0]));
					error.append(result.getMessage()).append('。').append("\r\n");
					error.append(billReport.getRowInfo());
					error.append(':');
					error.append(billReport.buildSummary()).append('。').append("\r\n");
					Object billId = billReport.getBillId();
					Long orderId = Long.valueOf(billId.toString());
					errorMap.put(orderId, error.toString());

					log.error(error.toString(), error);
				}
				failInfoUpdate(pushOrderResult, errorMap, planOrderIdQtyMap, dropLogMap,dataEntityType);
			}else if ( result.getBillReports().size()==0 ){
				//自定义拆单规则报错处理
				String message = result.getMessage();
				// A message of the form "[101, 102]&&text" lists the failed ids before the
				// separator: the brackets are stripped and the ids are split on commas and
				// trimmed, giving 101 and 102, each with the text as its error.
				String[] messages = message.split("&&");
				if (messages.length==2) {
					messages[0] = messages[0].replace("[","");
					messages[0] = messages[0].replace("]","");
					String[] ids = messages[0].split(",");
					String errormessage = messages[1];
					if (ids != null && ids.length > 0) {
						StringBuilder error = new StringBuilder();
						error.append(ResManager.loadKDString("计划订单投放时下推单据失败：计划订单编码“%s”", "PlanOrderHelper_3", "mpscmm-msplan-business",new Object[0]));
						error.append(String.format(ResManager.loadKDString("%s。", "PlanOrderHelper_12", "mpscmm-msplan-business",new Object[0]),errormessage));
						for (String id : ids) {
							errorMap.put(Long.valueOf(id.trim()), error.toString());
						}
						log.error(error.toString(), error);
					}
					failInfoUpdate(pushOrderResult, errorMap, planOrderIdQtyMap, dropLogMap,dataEntityType);
				}else{
					// Any other message is cut to 450 characters, the limit also applied when
					// errors are stored. Reverting happens while errorMap is still empty, so every
					// order's reservation is reversed before each one gets the message.
					if (message.length()>450) {
						message = message.substring(0, 450);
					}
					rollbackPlanOrder(orders, errorMap, planOrderIdQtyMap);
					for (DynamicObject planorder : orders) {
						Long orderId = planorder.getLong("id");
						errorMap.put(orderId, message);
					}
					pushOrderResult.setErrorMap(errorMap);
				}
			}
			// 加载下游单据数据，并填充引用数据
			IRefrencedataProvider refDataProvider = new IRefrencedataProvider() {
				public void fillReferenceData(Object[] dynamicObjects, IDataEntityType dType) {
					BusinessDataServiceHelper.loadRefence(dynamicObjects, dType);
				}
			};
			MainEntityType mainType = MetadataServiceHelper.getDataEntityType(targetEntity);
			List<DynamicObject> targetDataObjects = result.loadTargetDataObjects(refDataProvider,mainType);

			// With no target objects, the ids that still have no error are pushed again and their
			// targets merged into this result; when every id has an error, an empty target list is
			// returned.
			if (targetDataObjects == null || targetDataObjects.size() <= 0) {
				List<Long> remainingDataIds = new ArrayList<Long>(sourceBillPks.size());
				for (Long sourceBillPk : sourceBillPks) {
					if (errorMap.containsKey(sourceBillPk)) {
						continue;
					}
					remainingDataIds.add(sourceBillPk);
				}
				if (remainingDataIds.isEmpty()) {
					pushOrderResult.setTargetOrders(new ArrayList<>());
					return pushOrderResult;
				}
				PushOrderResult push = push(sourceEntity,targetEntity,remainingDataIds, orders, planOrderIdQtyMap, dropLogMap,ruleId,dataEntityType);
				List<DynamicObject> targetOrders = pushOrderResult.getTargetOrders();
				if (targetOrders == null) {
					targetOrders = new ArrayList<>(10);
				}
				targetOrders.addAll(push.getTargetOrders());
				pushOrderResult.setTargetOrders(targetOrders);
				return pushOrderResult;
			}
			pushOrderResult.setTargetOrders(targetDataObjects);
		} catch (Exception e) {
			// Any exception marks every order failed, with the exception message appended to the
			// text.
			String errorStr = ResManager.loadKDString("计划订单投放下游单据时下推失败：计划订单编码“%s”投放异常，异常信息为", "PlanOrderHelper_4", "mpscmm-msplan-business",new Object[0]);
			StringBuilder error = new StringBuilder();
			error.append(errorStr);
			error.append(String.format(ResManager.loadKDString("%s，请稍后再试。", "PlanOrderHelper_5", "mpscmm-msplan-business",new Object[0]),e.getMessage()));
			// 更新单据状态为系统异常
			failInfoUpdate(error.toString(), orders, pushOrderResult, errorMap, planOrderIdQtyMap, dropLogMap);
		}
		return pushOrderResult;
	}

	/**
	 * Reverses the reservation of orders that have no error: dropped quantity minus this drop's
	 * quantity, status "C" when some remains and "A" otherwise, and the schedule cleared. Dropped
	 * 80 after reserving 50 leaves 30 and "C"; reserving 80 leaves 0 and "A". All orders are
	 * saved, skipped ones included, and each reverted id needs a quantity in planOrderIdQtyMap.
	 */
	private static void rollbackPlanOrder(DynamicObject[] orders, Map<Long, String> errorMap,
			Map<Long, BigDecimal> planOrderIdQtyMap) {
		
		for (DynamicObject planorder : orders) {
			Long orderId = planorder.getLong("id");
			String error = errorMap.get(orderId);
			if (StringUtils.isNotBlank(error)) {
				continue;
			}
			BigDecimal lastDropQty = planorder.getBigDecimal("dropqty").
					subtract(planOrderIdQtyMap.get(orderId));
			planorder.set("schedule", " ");
			if (lastDropQty.compareTo(BigDecimal.ZERO)>0) {
				planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
			}else{
				planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
			}
			planorder.set("dropqty", lastDropQty);
		}
		SaveServiceHelper.update(orders);
	}
	
	/**
	 * Reloads the orders named in errorMap and stores each error, with the bill number filled in
	 * and cut to 450 characters, both in the order and in errorMap. It then sets status "E",
	 * subtracts this drop's quantity from the dropped quantity, and adds failure fields to the
	 * order's dropLogMap entry, which must exist. Finally it saves the orders and writes failure
	 * log rows.
	 */
	private static void failInfoUpdate(Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap,
			Map<Long, Map<String, Object>> dropLogMap,MainEntityType dataEntityType) {
		
		Map<Long, Map<String, Object>> dropFailLogMap=new HashMap<Long, Map<String,Object>>(errorMap.size());
		
		DynamicObject[] planorders = BusinessDataServiceHelper.load(errorMap.keySet().toArray(new Object[0]),dataEntityType);
		for (DynamicObject planorder : planorders) {
			Long orderId = planorder.getLong("id");
			String error = errorMap.get(orderId);
			if (error==null) {
				continue;
			}
			// String.split drops trailing empty parts, so the bill number is filled in only when a
			// single placeholder sits between text on both sides: "code “%s”, ..." splits into two
			// parts.
			if (error.split("%s").length==2) {
				error = String.format(error, planorder.getString("billno"));
			}
			if (error.length()>450) {
				error = error.substring(0,450);
			}
			planorder.set("schedule", error);
			errorMap.put(orderId, error);
			// 更改单据状态
			planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.E.name());
			planorder.set("dropqty",planorder.getBigDecimal("dropqty").subtract(planOrderIdQtyMap.get(orderId)));
			
			Map<String, Object> dropLog = dropLogMap.get(orderId);
			dropLog.put("schedule", error);
			dropLog.put("failtype", DropPlanOrderConst.DropFailTypeEnum.B.name());
			
			updateDropLogInfo(dropLog, planorder);
			
			dropLogMap.put(orderId, dropLog);
			
			dropFailLogMap.put(orderId, dropLog);
			
		}
		SaveServiceHelper.update(planorders);
		recordDropPlanorderLog(dropFailLogMap,DropPlanOrderConst.DropStatusEnum.E.name(),DropPlanOrderConst.DropFailTypeEnum.B.name());
	}
	

	/**
	 * Also publishes the updated errorMap on the result.
	 */
	private static void failInfoUpdate(PushOrderResult pushOrderResult, Map<Long, String> errorMap,
			Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap,MainEntityType dataEntityType) {
		failInfoUpdate(errorMap, planOrderIdQtyMap, dropLogMap,dataEntityType);
		pushOrderResult.setErrorMap(errorMap);
	}

	/**
	 * Gives every order the same message, formatted with its bill number, and marks it failed like
	 * the reload variant; it also sets an empty target list on the result. With a null error no
	 * order is changed, but the save, the empty log write and the result updates still run.
	 */
	public static void failInfoUpdate(String error, DynamicObject[] orders, PushOrderResult pushOrderResult,Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap) {
		
		Map<Long, Map<String, Object>> dropFailLogMap=new HashMap<Long, Map<String,Object>>(errorMap.size());
		
		for (DynamicObject planorder : orders) {
			String errorStr = error;
			if (error==null) {
				continue;
			}
			if (error.split("%s").length==2) {
				errorStr = String.format(error, planorder.getString("billno"));
			}
			
			Long orderId = planorder.getLong("id");
			if (errorStr.length()>450) {
				errorStr = errorStr.substring(0,450);
			}
			errorMap.put(orderId,errorStr);
			// 更改单据状态
			planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.E.name());
			planorder.set("schedule", errorStr);
			planorder.set("dropqty",planorder.getBigDecimal("dropqty").subtract(planOrderIdQtyMap.get(orderId)));
			
			Map<String, Object> dropLog = dropLogMap.get(orderId);
			dropLog.put("schedule", errorStr);
			dropLog.put("failtype", DropPlanOrderConst.DropFailTypeEnum.B.name());
			updateDropLogInfo(dropLog, planorder);
			
			dropLogMap.put(orderId, dropLog);
			
			dropFailLogMap.put(orderId, dropLog);
		}
		SaveServiceHelper.update(orders);
		recordDropPlanorderLog(dropFailLogMap,DropPlanOrderConst.DropStatusEnum.E.name(),DropPlanOrderConst.DropFailTypeEnum.B.name());
		pushOrderResult.setErrorMap(errorMap);
		pushOrderResult.setTargetOrders(new ArrayList<DynamicObject>());
	}

	/**
	 * Copies the order's header fields under the same keys that recordDropPlanorderLog reads back.
	 */
	public static void updateDropLogInfo(Map<String, Object> dropLog, DynamicObject planorder) {
		dropLog.put("billtype", planorder.get("billtype"));
		dropLog.put("proorpurorg", planorder.get("proorpurorg"));
		dropLog.put("billstatus", planorder.get("billstatus"));
		dropLog.put("org", planorder.get("org"));
		dropLog.put("planscope", planorder.get("planscope"));
		dropLog.put("material", planorder.get("material"));
		dropLog.put("unit", planorder.get("unit"));
		dropLog.put("configuredcode", planorder.get("configuredcode"));
		dropLog.put("orderqty", planorder.get("orderqty"));
		dropLog.put("supplier", planorder.get("supplier"));
		dropLog.put("planoperatenum", planorder.get("planoperatenum"));

		dropLog.put("tracknumber", planorder.get("tracknumber"));
		dropLog.put("ordertype", planorder.get("ordertype"));
	}

	/**
	 * Runs the checks in order, and each failing check overwrites the message, so the last failure
	 * wins: over-quantity beats already dropped, which beats status not "C", which beats the cache
	 * flag. An empty string means the order passed. The quantity check runs only with an explicit
	 * request: dropped 30 plus a request of 80 exceeds an order of 100.
	 */
	public static String checkPlanorderData(DynamicObject order, Map<Long, BigDecimal> planOrderIdQtyMap) {
		String error = "";
		boolean planOrderDropStatus = PLanOrderCache.getPlanOrderDropStatus(order.getString("id"));
		if (planOrderDropStatus) {
			error = String.format(ResManager.loadKDString("计划订单“%s”已被其他用户投放，无法再次投放。", "PlanOrderHelper_0", "mpscmm-msplan-business",new Object[0]), order.getString("billno"));
		}
		if ( !StringUtils.equalsIgnoreCase(BillStatus.C.name() , order.getString("billstatus")) ) {
			error = String.format(ResManager.loadKDString("所选计划订单编码“%s”，单据状态不为已审核。", "PlanOrderHelper_6", "mpscmm-msplan-business",new Object[0]), order.getString("billno"));
		}
		if ( order.getString("billstatus").equals("D") || order.getString("dropstatus").equals(PlanOrderConst.DropStatusEnum.D.name()) ) {
			error = String.format(ResManager.loadKDString("计划订单“%s”已投放，不可重复投放。", "PlanOrderHelper_7", "mpscmm-msplan-business",new Object[0]), order.getString("billno"));
		}

		Long orderId = order.getLong("id");
		if (planOrderIdQtyMap.get(orderId)!=null) {
			BigDecimal dropqty = order.getBigDecimal("dropqty");
			BigDecimal orderqty =order.getBigDecimal("orderqty");
			BigDecimal qty=planOrderIdQtyMap.get(orderId);
			if (qty.add(dropqty).compareTo(orderqty) > 0) {
				error = String.format(ResManager.loadKDString("所选计划订单编码“%s”，本次投放数量加已投放数量超过了订单数量。", "PlanOrderHelper_8", "mpscmm-msplan-business",new Object[0]), order.getString("billno"));
			}
		}
		
		return error;
	}

	/**
	 * 获取投放配置信息
	 * @param orgId
	 * @return
	 */
	public static Map<Object,DynamicObject> getDropConfigures(Long orgId) {
		// All enabled drop configurations with status "C" visible to the org; null for org 0.
		if (orgId==0) {
    		return null;
		}
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("msplan_dropconfigure", orgId);
    	Map<Object,DynamicObject> data = BusinessDataServiceHelper.loadFromCache("msplan_dropconfigure",
				new QFilter[] { qFilterStatus,qFilterOrg,qFilterEnable });
    	return data;
	}
	
	/**
	 * 获取投放配置信息
	 * @param orgId
	 * @return
	 */
	public static DynamicObject getDropConfigure(Long orgId,IPageCache page) {
		// Page-cached like getMaterialInfo, under "msplan_dropconfigure" plus the org id;
		// otherwise picks the configuration created by the org, else the one with the smallest
		// primary key.
		if (orgId==0) {
    		return null;
		}
		DynamicObject dropConfigure = null;
    	long starttime = System.currentTimeMillis();
		if (page != null) {
			String dropconfigureStr = page.get("msplan_dropconfigure"+orgId.toString());
			if (dropconfigureStr != null && !dropconfigureStr.isEmpty()) {
				try {
					Object[] o= DynamicObjectSerializeUtil.deserialize(dropconfigureStr,
							MetadataServiceHelper.getDataEntityType("msplan_dropconfigure"));
					dropConfigure =  (DynamicObject) o[0];
					long endtime = System.currentTimeMillis();
					log.info("planorder-insert-getDropConfigure,获取投放配置信息，耗时" + (endtime - starttime) + "ms");
					return dropConfigure;
				}catch (Exception e) {
					log.error("planorder-insert-getDropConfigure,获取投放配置信息报错", e);
				}
			}
		}
    	
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter("msplan_dropconfigure", orgId);
    	Map<Object,DynamicObject> data = BusinessDataServiceHelper.loadFromCache("msplan_dropconfigure",
				new QFilter[] { qFilterStatus,qFilterOrg,qFilterEnable });
    	
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(data);
		dropConfigure = createOrgMaterialInfoMap.get(orgId);
		if (dropConfigure == null) {
			dropConfigure = getDataByIdMin(data);
		}
		if (page != null && dropConfigure != null) {
			page.put("msplan_dropconfigure"+orgId.toString(),  DynamicObjectSerializeUtil.serialize(new Object[] {dropConfigure},
					MetadataServiceHelper.getDataEntityType("msplan_dropconfigure")));
		}
		long endtime=System.currentTimeMillis();
		log.info("planorder-insert-getDropConfigure,获取投放配置信息，耗时"+(endtime-starttime)+"ms");
    	return dropConfigure;
	}

	
	
	
	
	/**
	 * Runs customOperation on the target objects, then reloads the targets by id. Each target
	 * found in the database counts as saved, and its source plan orders get success log data with
	 * the target id and bill number. If the operation reports failure, orders are reverted or
	 * marked failed depending on what the result contains; an exception marks all orders failed.
	 */
	public static PushOrderResult saveTargetOrder(DynamicObject[] orders, String targetEntity,
			DynamicObject[] dynamicObjects, Map<Object, DynamicObject> targetOrderMap,
			Map<Long, BigDecimal> planOrderIdQtyMap, Map<Long, Map<String, Object>> dropLogMap, Date nowdate,String sourceLoadField,MainEntityType dataEntityType,String customOperation) {

		PushOrderResult orderResult = new PushOrderResult();
		Map<Long, String> errorMap = new HashMap<Long, String>(orders.length);
		// Collectors.toMap throws IllegalStateException on a duplicate id, so the orders must be
		// distinct.
		Map<Long,DynamicObject> orderMap = Arrays.stream(orders).collect(Collectors.toMap(v->v.getLong("id"), v->v));
		
		long starttime = System.currentTimeMillis();
		
		OperateOption option = OperateOption.create();
		OperationResult result = null;
		long endtime = System.currentTimeMillis();
		
		// 已成功生成下游单据的计划订单ID
		Set<Object> successIds = new HashSet<Object>(200);
		
		
		try {
			starttime = System.currentTimeMillis();
			option.setVariableValue("planInvokeOrderSave", "planInvokeOrderSave");
			option.setVariableValue("needlog", "true");

			result = OperationServiceHelper.executeOperate(customOperation, targetEntity, dynamicObjects, option);
			endtime = System.currentTimeMillis();
			log.info("计划订单下推单据保存"+targetEntity+"耗时"+(endtime - starttime)+"ms");
			// 收集投放成功日志
			Map<Long, Map<String, Object>> dropSuccessLogMap = new HashMap<Long, Map<String,Object>>(200);
			// Saved targets are detected by reloading their ids, so in a partly failed batch the
			// saved ones still count as successes.
			DynamicObject[] targetOrders = BusinessDataServiceHelper.load(targetEntity, "id,billno", new QFilter("id", QCP.in,targetOrderMap.keySet()).toArray());
			List<Object> successPkIds=new ArrayList<Object>(targetOrders.length);
			for (DynamicObject targetorder : targetOrders) {
				Object successPkId = targetorder.getLong("id");
				DynamicObject targetOrder = targetOrderMap.get(successPkId);
				if (targetOrder != null) {
					successPkIds.add(successPkId);
					List<Long> sourceBillIds = getSourceBillId(targetOrder,targetEntity,sourceLoadField);
					successIds.addAll(sourceBillIds);
					for (Long planId : sourceBillIds) {
						Map<String, Object> map = dropLogMap.get(planId);
						// Each source plan id needs a dropLogMap entry, as filled by
						// updatePlanOrderStatus.
						map.put("targetorderid", successPkId);
						map.put("targetorder", targetEntity);
						map.put("targetbillno",targetorder.getString("billno"));
						updateDropLogInfo(map, orderMap.get(planId));
						log.info("计划订单下推单据保存下游单据编码为"+targetorder.getString("billno"));
						dropSuccessLogMap.put(planId,map);
					}
				}
			}
			orderResult.setDropLogMap(dropSuccessLogMap);
			orderResult.setSuccessPkIds(successPkIds);
			if (!result.isSuccess()) {
				
				Map<Long, String> errorMessageMaps = new HashMap<Long, String>(result.getAllErrorOrValidateInfo().size());
				
				StringBuilder error = new StringBuilder();
				error.append(ResManager.loadKDString("计划订单投放下游单据时保存失败：", "PlanOrderHelper_9", "mpscmm-msplan-business",new Object[0]));
				error.append(ResManager.loadKDString("计划订单编码：%s。", "PlanOrderHelper_10", "mpscmm-msplan-business",new Object[0]));
				if (StringUtils.isNotBlank(result.getMessage()) ) {
					error.append(result.getMessage());
				}
				
				List<IOperateInfo> allErrors = result.getAllErrorOrValidateInfo();
				// 这里可能只有全局异常信息，必须把所有订单都回退，提示结果
				if ( allErrors == null || allErrors.size()==0 ) {
					String errorStr = result.getMessage();
					// Orders already in successIds keep their drop; the rest are reverted and get
					// the operation message.
					rollbackPlanOrder(errorStr,orders,successIds,errorMap, planOrderIdQtyMap);
					orderResult.setErrorMap(errorMap);
					return orderResult;
				}

				// 分情况，跟单据独立操作
				for (IOperateInfo info : allErrors) {
					Object pkValue = info.getPkValue();
					// Targets that were saved are skipped even if the result lists a message for
					// them.
					if (successPkIds.contains(pkValue)) {
						continue;
					}
					DynamicObject targetOrder = targetOrderMap.get(pkValue);
					if (targetOrder==null) {
						continue;
					}
					List<Long> sourceBillIds = getSourceBillId(targetOrder,targetEntity,sourceLoadField);
					for (Long sourceBillId : sourceBillIds) {
						StringBuilder infoerror = new StringBuilder();
						String errorMessage = errorMessageMaps.get(sourceBillId);
						if (StringUtils.isNotBlank(errorMessage)) {
							// Messages for the same plan order accumulate: the first starts with
							// the general header, later ones are appended, each followed by a line
							// break.
							errorMessageMaps.put(sourceBillId,infoerror.append(errorMessage).append(info.getMessage()).append("\n\r").toString());
						}else{
							errorMessageMaps.put(sourceBillId,infoerror.append(error).append(info.getMessage()).append("\n\r").toString());
						}
					}
				}
				failInfoUpdate(orderResult,errorMessageMaps,planOrderIdQtyMap,dropLogMap,dataEntityType);
			}
		} catch (Exception e) {
			
			log.error("计划订单投放下游单据时保存失败，"+e.getMessage(), e);
			String errorStr = ResManager.loadKDString("计划订单投放下游单据时保存失败：计划订单编码“%s”投放系统繁忙，异常信息为", "PlanOrderHelper_11", "mpscmm-msplan-business",new Object[0]);
			StringBuilder error = new StringBuilder();
			error.append(errorStr);
			
			error.append(String.format(ResManager.loadKDString("%s，请稍后再试。", "PlanOrderHelper_5", "mpscmm-msplan-business",new Object[0]),e.getMessage()));
			// 更新单据状态为系统异常
			failInfoUpdate(error.toString(), orders, orderResult, errorMap, planOrderIdQtyMap, dropLogMap);
		}finally{
			log.info("计划订单下推单据保存"+targetEntity+"-finally");
		}

		return orderResult;
	}
	
	@Deprecated
	public static List<Long> getsourceBillId(DynamicObject bill,String targetEntity) {
		return null;
	}
	
	/**
	 * Splits the dotted path into segments and walks it from the target bill.
	 */
	public static List<Long> getSourceBillId(DynamicObject bill,String targetEntity,String sourceLoadField) {
		
		String[] sourceLoadFields = sourceLoadField.split("\\.");
		return getSourceBills(bill, sourceLoadFields, 0, null);
	}
	
	/**
	 * Collects source bill ids from every link entry of the target bill type, reading the field
	 * named after the link entry key plus "_sbillid". Link entries under an entry are read per
	 * entry row, and link entries directly under the bill are read from the bill. Duplicates are
	 * kept.
	 */
	public static List<Long> getAllSourceBillIds(DynamicObject targetBill){
		BillEntityType targetBillType = (BillEntityType) targetBill.getDataEntityType();
		Map<String, EntityType> allEntities = targetBillType.getAllEntities();
		List<Long> sourceBillIds = new ArrayList<Long>(16);
		for (Entry<String, EntityType> allEntity : allEntities.entrySet()) {
			String key = allEntity.getKey();
			EntityType entityType = allEntity.getValue();
			if (!(entityType instanceof LinkEntryType)) {
				continue;
			}
			LinkEntryType linkEntryType = (LinkEntryType) entityType;
			IDataEntityType parent = linkEntryType.getParent();
			if ( parent instanceof EntryType ) {
				DynamicObjectCollection targetBillEntrys = 
						targetBill.getDynamicObjectCollection(parent.getName());
				for (DynamicObject targetBillEntry : targetBillEntrys) {
					DynamicObjectCollection linkDatas = targetBillEntry.getDynamicObjectCollection(key);
					linkDatas.stream().forEach(a->sourceBillIds.add(a.getLong(key+"_sbillid")));
				}
			}else if (parent instanceof BillEntityType) {
				DynamicObjectCollection linkDatas = targetBill.getDynamicObjectCollection(key);
				linkDatas.stream().forEach(a->sourceBillIds.add(a.getLong(key+"_sbillid")));
			}
		}
		return sourceBillIds;
	}
	
	/**
	 * 计划订单投放，按投放数量计算分录的投放需求数量
	 * @param planorder
	 */
	public static void dealDropRequireqty(DynamicObject planorder,BigDecimal dropQty) {
		// Spreads the drop over the entries in proportion: a requirement of 50 on an order of 100
		// with a drop of 30 gives 15.00, rounded half up to the unit precision (default 2). A zero
		// order quantity gives 0 instead of dividing.
		DynamicObjectCollection entrys = planorder.getDynamicObjectCollection("entryentity");
		BigDecimal orderQty = planorder.getBigDecimal("orderqty");
		for (DynamicObject entry : entrys) {
			BigDecimal entryRequireqQty = entry.getBigDecimal("entryrequireqty");
			DynamicObject entryUnit = entry.getDynamicObject("entryunit");
			
			int precision = 2;
			if (entryUnit != null) {
				precision = entryUnit.get("precision") == null ? 2 : entryUnit.getInt("precision");
			}
			
			BigDecimal entryDropRequireQty =  BigDecimal.ZERO;
			if (orderQty.compareTo(BigDecimal.ZERO) !=0) {
				//四舍五入
				entryDropRequireQty = 
						dropQty.multiply(entryRequireqQty).divide(orderQty, precision, RoundingMode.HALF_UP);
			}
			
			entry.set("entrydroprequireqty"
					, entryDropRequireQty);
		}
	}
	

	/**
	 * Recursive walk of a path such as a.b.c. At segment i, a Long or String value is read as a
	 * long and collected; a collection recurses into each non-null row with the next segment; any
	 * other value, null included, is ignored. All results go into the one list created on the
	 * first call.
	 */
	private static List<Long> getSourceBills(DynamicObject bill, String[] sourceLoadFields, int i,
			List<Long> sourceBills) {
		Long sourceBill = 0L;
		if (sourceBills==null) {
			sourceBills = new ArrayList<Long>(16);
		}
		if (sourceLoadFields[i] == null) {
			
		}else if ( bill.get(sourceLoadFields[i]) instanceof Long ||  bill.get(sourceLoadFields[i]) instanceof String) {
			sourceBill = bill.getLong(sourceLoadFields[i]);
			sourceBills.add(sourceBill);
			log.info("计划订单投放，从下游单找源单id，源单id字段[{}]，字段值[{}]",sourceLoadFields[i],bill.get(sourceLoadFields[i]));
		}else if (bill.get(sourceLoadFields[i]) instanceof DynamicObjectCollection) {
			DynamicObjectCollection entityentrys = bill.getDynamicObjectCollection(sourceLoadFields[i]);
			// Incremented once before the loop, so every row of this collection continues with the
			// same next segment.
			i++;
			for (DynamicObject entry : entityentrys) {
				if (entry==null) {
					continue;
				}
				getSourceBills(entry, sourceLoadFields, i,sourceBills);
			}
		}else{
			// 其他类型不处理
		}
		return sourceBills;
	}
	
	/**
	 * 获取从下游到上游单据下推的源单id字段
	 * @param loadRule
	 * @return
	 */
	public static String getSourceLoadField(ConvertRuleElement loadRule,String entry) {
		// Looks for the mapping of the source id field.
		return getSourceLoadField(loadRule, entry, "id");
	}
	
	/**
	 * Finds the target field whose mapping formula is exactly idKey, prefixed with the entry name
	 * when one is given (entry "x" makes it "x.id"); the last matching mapping wins. The result is
	 * then qualified by its containers: a field in an entry whose parent is a sub-entry gives
	 * parent.entry.field, a field in an entry gives entry.field, and any other field stays bare. A
	 * null rule gives an empty string.
	 */
	public static String getSourceLoadField(ConvertRuleElement loadRule,String entry,String idKey) {
		StringBuilder extendfieldName=new StringBuilder();
		String sourceLoad="";
		if(StringUtils.isNotBlank(entry)){
			StringBuilder entryBuilder = new StringBuilder(entry);
			idKey = entryBuilder.append('.').append(idKey).toString();
		}
		if(loadRule!=null){
			String targetEntity = loadRule.getTargetEntityNumber();
			FieldMapPolicy fieldMapPolicy = loadRule.getFieldMapPolicy();
			List<FieldMapItem> fieldMaps = fieldMapPolicy.getFieldMaps();
			for (FieldMapItem fieldMap : fieldMaps) {
				CRFormula formula = fieldMap.getFormula();
				if (formula == null) {
					continue;
				}
				String expression = formula.getExpression();
				if (idKey.equals(expression)) {
					sourceLoad = fieldMap.getTargetFieldKey();
				}
			}
			MainEntityType dataEntityType = EntityMetadataCache.getDataEntityType(targetEntity);
			Map<String, IDataEntityProperty> allFields = dataEntityType.getAllFields();
			IDataEntityProperty iDataEntityProperty = allFields.get(sourceLoad);
			if ( iDataEntityProperty !=null && iDataEntityProperty.getParent() !=null && iDataEntityProperty.getParent() instanceof EntryType ) {
				IDataEntityType parent = iDataEntityProperty.getParent();
				if ( parent.getParent()!=null && parent.getParent() instanceof SubEntryType ) {
					extendfieldName.append(parent.getParent().getName())
					.append('.')
					.append(parent.getName())
					.append('.')
					.append(sourceLoad);
					return extendfieldName.toString();
				}
				extendfieldName.append(parent.getName())
				.append('.')
				.append(sourceLoad);
			}else{
				extendfieldName.append(sourceLoad);
			}
		}
		return extendfieldName.toString();
	}
	
	public static String getSourceLoadField(ConvertRuleElement loadRule) {
		// Same as passing no entry, so the formula must match the plain id key.
		return getSourceLoadField(loadRule, null);
	}


	/**
	 * Reverts every order not in successIds and records errorStr for it: dropped quantity minus
	 * this drop's quantity, status "C" when some remains and "A" otherwise, and the schedule
	 * cleared. Unlike the private overload, only the reverted orders are saved.
	 */
	public static void rollbackPlanOrder(String errorStr,DynamicObject[] orders, Set<Object> successIds,Map<Long, String> errorMap, Map<Long, BigDecimal> planOrderIdQtyMap) {
		List<DynamicObject> planOrders = new ArrayList<DynamicObject>(orders.length);
		for (DynamicObject planorder : orders) {
			Long orderId = planorder.getLong("id");
			if (successIds.contains(orderId)) {
				continue;
			}
			errorMap.put(orderId, errorStr);
			BigDecimal lastDropQty = planorder.getBigDecimal("dropqty").subtract(planOrderIdQtyMap.get(orderId));
			if (lastDropQty.compareTo(BigDecimal.ZERO)>0) {
				planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.C.name());
			}else{
				planorder.set("dropstatus", PlanOrderConst.DropStatusEnum.A.name());
			}
			planorder.set("schedule", " ");
			planorder.set("dropqty", lastDropQty);
			planOrders.add(planorder);
		}
		SaveServiceHelper.update(planOrders.toArray(new DynamicObject[0]));
	}

	@Deprecated
	public static String getTargetEntityByorderType(String orderType) {
		// Always returns null.
		return null;
	}

	/**
	 * Like getMaterialInfo but with two tiers only: the record created by the org, else the
	 * smallest primary key. It uses the same page-cache key form.
	 */
	public static DynamicObject getMaterialMftInfo(Long matrialId, Long orgId, String entityKey, String selectFields,
			IPageCache page) {
		if (matrialId == 0 || orgId == 0 || StringUtils.isBlank(entityKey)) {
    		return null;
		}
		long starttime = System.currentTimeMillis();
		if (page != null) {
			String materialPlanStr = page.get(entityKey+matrialId+orgId);
			if (materialPlanStr != null && !materialPlanStr.isEmpty()) {
				DynamicObject materialPlan = null;
				try {
					Object[] o= DynamicObjectSerializeUtil.deserialize(materialPlanStr,
							MetadataServiceHelper.getDataEntityType(entityKey));
					materialPlan =  (DynamicObject) o[0];
					long endtime = System.currentTimeMillis();
					log.info("planorder-insert-getMaterialInfo,获取物料生产信息，耗时" + (endtime - starttime) + "ms");
					return materialPlan;
				}catch (Exception e) {
					log.error("planorder-insert-getMaterialInfo,获取物料生产信息报错", e);
				}
			}
		}
    	QFilter qFilterMater = new QFilter("masterid", QCP.equals, matrialId);
    	QFilter qFilterStatus = new QFilter("status", QCP.equals, "C");
        QFilter qFilterEnable = new QFilter("enable", QCP.equals, "1");
    	QFilter qFilterOrg = BaseDataServiceHelper.getBaseDataFilter(entityKey, orgId);
    	QFilter qFilterAttr = null;
    	DynamicObject[] data = BusinessDataServiceHelper.load(entityKey,selectFields,
				new QFilter[] { qFilterMater, qFilterStatus,qFilterOrg,qFilterEnable,qFilterAttr });
		DynamicObject mftinfo=null;
		Map<Object,DynamicObject> datas=new HashMap<Object,DynamicObject>(data.length);
		for (DynamicObject dobj : data) {
			datas.put(dobj.getPkValue(), dobj);
		}
		Map<Long, DynamicObject> createOrgMaterialInfoMap = getDataByCreateOrg(datas);
		mftinfo = createOrgMaterialInfoMap.get(orgId);
		if (mftinfo==null) {
			mftinfo = getDataByIdMin(datas);
		}
		if (page != null && mftinfo != null) {
			page.put(entityKey+matrialId+orgId, DynamicObjectSerializeUtil.serialize(new Object[] {mftinfo},
					MetadataServiceHelper.getDataEntityType(entityKey)));
		}
		long endtime=System.currentTimeMillis();
		log.info("planorder-insert-getMaterialInfo,获取物料生产信息，耗时"+(endtime-starttime)+"ms");
    	return mftinfo;
	}
	
	/**
	 *获取投放配置中设置的批量保存条数
	 * @param targetEntity 目标单据
	 * @param dropConfigure 投放配置信息
	 * @return
	 */
	public static int getBatchSaveQty(String targetEntity,DynamicObject dropConfigure) {
		// Batch size from the configuration row whose target bill number equals targetEntity; with
		// several matches the last one wins, and 0 means no configuration or no match. Every row
		// must have a target bill.
		int batchSaveQty = 0;
		if (dropConfigure == null) {
			return batchSaveQty;
		}
		DynamicObjectCollection entrys =
				dropConfigure.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
        	String targetbill = entry.getDynamicObject("targetbill").getString("number");
			if (targetEntity.equals(targetbill)) {
				batchSaveQty = entry.getInt("batchsaveqty");
			}
        }
		return batchSaveQty;
	}

	/**
	 * 获取投放配置中设置的默认的目标单据类型
	 * @param orderType 订单类型
	 * @param dropConfigure 投放配置信息
	 * @return
	 */
	public static String getTargetEntityByorderType(String orderType,DynamicObject dropConfigure) {
		// Target bill number of the default row for the order type; the last such row wins, and
		// null means there is none.
		String targetEntity = null;
		if (dropConfigure == null) {
			return targetEntity;
		}
		DynamicObjectCollection entrys =
				dropConfigure.getDynamicObjectCollection("entryentity");
        for (DynamicObject entry : entrys) {
        	String dataorderType = entry.getString("ordertype");
        	boolean isDefault = entry.getBoolean("isdefault");
			if (isDefault && dataorderType.equals(orderType)) {
				targetEntity = entry.getDynamicObject("targetbill").getString("number");
			}
        }
		return targetEntity;
	}
	
	/**
	 * 重算配套数量复制信息
	 * @param copentrys 重算配套数量复制信息集合
	 * @param orderQty 更改后的订单数量
	 */
	public static void recalCulationCopentrysQty(DynamicObjectCollection copentrys,
			BigDecimal orderQty) {
		// The all-in quantity of each co-product row is its per-unit quantity times the order
		// quantity, unrounded: 2.5 × 4 = 10.0.
		for (int i=0;i < copentrys.size();i++) {
			DynamicObject copentry = copentrys.get(i);
			BigDecimal copentryqty = copentry.getBigDecimal("copentryqty");
			BigDecimal copentryallqty = copentryqty.multiply(orderQty);
			copentry.set("copentryallqty", copentryallqty);
		}
	}
	
	/**
	 * Fields read from material plan records, including createorg and masterid, which the org and
	 * material keys of the lookups need.
	 */
	public static String getMaterialPlanSelectFields() {
		StringBuilder selectFields = new StringBuilder("id,createorg,masterid,wastagerateformula,"
				+ "yield,plangroup,materialattr,operator,plantags,wastagerate,leadtimetype,"
				+ "materialattr,fixedleadtime,changeleadtime,changebatch,preprocessingtime,"
				+ "inspectionleadtime,postprocessingtime");
		return selectFields.toString();
	}
	
	/**
	 * Header, entry and co-product entry fields for loading plan orders.
	 */
	public static String getPlanOrderSelectFields() {
		StringBuilder selectFields = new StringBuilder("id,billno,billtype,isautoaudit,isautodrop,"
				+ "orderdate,ordertype,org,seq,entryentity,billstatus,bom,"
				+ "unfoldbomdate,proorpurorg,orderqty,yield,tracknumber,endproqty,startdate,enddate,"
				+ "availabledate,material,unit,materialplanid,materiallock,materialspread,configuredcode,auxproperty,"
				+ "entryentity.entrymaterial,entryentity.entryversion,entryentity.entrymode,"
				+ "entryentity.seq,copentry.seq," + "entryentity.entryrequiredate,"
				+ "entryentity.entryunit,copentry.copentryunit,entryentity.entryreplaceplan,"
				+ "entryentity.entryrequireqty,entryentity.entrystandqty,entryentity.entryscraprate,"
				+ "entryentity.entryconfiguredcode,copentry,copentry.id,modifytime,"
				+ "entryentity.entrymaterialplanid,"
				+ "entryentity.entryleadtime,entryentity.entryauxproperty,"
				+ "inwarehouse,supplyrule,planscope");
		return selectFields.toString();
	}
}
