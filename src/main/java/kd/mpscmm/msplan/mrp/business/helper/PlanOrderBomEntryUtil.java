/*
 * Expands one BOM level for a plan order into BomBaseData rows. It loads the given BOM or the
 * order's own, keeps each entry valid on the order's expansion date, and takes ladder usage for
 * quantity type C. For every kept entry it also computes a standard and a demand quantity through
 * PlanOrderHelper. The caller supplies the id set and both quantity maps, which are filled in
 * place and must not be null; only the list is returned.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.mpscmm.common.entity.planorder.BomBaseData;

/**
 * 计划订单的 BOM 子项展开
 */
public class PlanOrderBomEntryUtil {

	private static final String BOM_KEY = "pdm_mftbom";

	/**
	 * 展开 BOM（为空时取计划订单的 BOM）在计划订单展开日期生效的子项，阶梯用量按订单数量取值；
	 * 子项ID放入 bomEntryIdSet，其基本单位数量与需求数量分别放入 standQtyMap、requireQtyMap
	 */
	public static List<BomBaseData> getBomChildEntryInfos(DynamicObject bom, DynamicObject planOrder,
			Set<Long> bomEntryIdSet, Map<Long, BigDecimal> standQtyMap, Map<Long, BigDecimal> requireQtyMap) {
		List<BomBaseData> basedatas = new ArrayList<>(16);
		// A given bom wins over the order's bom_id. When both are absent, or the cache load
		// returns nothing, an empty list comes back and the caller's collections stay untouched.
		Object bomId = bom != null ? bom.getPkValue() : planOrder.get("bom_id");
		DynamicObject bomInfo = bomId == null ? null : BusinessDataServiceHelper.loadSingleFromCache(bomId, BOM_KEY);
		if (bomInfo == null) {
			return basedatas;
		}
		Date unfoldDate = planOrder.getDate("unfoldbomdate");
		BigDecimal orderQty = planOrder.getBigDecimal("orderqty");
		Long orgId = planOrder.getLong("org_id");
		Object configuredCodeId = planOrder.get("configuredcode_id");
		for (DynamicObject entry : bomInfo.getDynamicObjectCollection("entry")) {
			Date validDate = entry.getDate("entryvaliddate");
			Date invalidDate = entry.getDate("entryinvaliddate");
			// An entry is kept only if the order has an expansion date, the entry's valid-from
			// date is at or before it, and any valid-to date is at or after it; a null valid-to is
			// open-ended. With expansion on 2026-06-01, an entry valid through June is kept and
			// one that ended in 2025 is skipped.
			if (unfoldDate == null || validDate == null || unfoldDate.compareTo(validDate) < 0
					|| invalidDate != null && unfoldDate.compareTo(invalidDate) > 0) {
				continue;
			}
			BigDecimal numerator = entry.getBigDecimal("entryqtynumerator");
			BigDecimal denominator = entry.getBigDecimal("entryqtydenominator");
			BigDecimal fixScrap = entry.getBigDecimal("entryfixscrap");
			String qtyType = entry.getString("entryqtytype");
			// The first ladder row whose start and end both enclose the order quantity replaces
			// the numerator, denominator and fixed scrap. With ranges 0-10 and 11-100, a quantity
			// of 10 takes the first row and 11 the second. A quantity of 101 matches neither, so
			// the entry's own values stay.
			if (StringUtils.equals(qtyType, "C")) {
				for (DynamicObject qtyentry : entry.getDynamicObjectCollection("qtyentry")) {
					if (orderQty.compareTo(qtyentry.getBigDecimal("qtyentrybatchstartqty")) >= 0
							&& orderQty.compareTo(qtyentry.getBigDecimal("qtyentrybatchendqty")) <= 0) {
						numerator = qtyentry.getBigDecimal("qtyentryqtynumerator");
						denominator = qtyentry.getBigDecimal("qtyentryqtydenominator");
						fixScrap = qtyentry.getBigDecimal("qtyentryfixscrap");
						break;
					}
				}
			}
			Long entryId = entry.getLong("id");
			Long materialId = entry.getLong("entrymaterial_id");
			BomBaseData basedata = new BomBaseData();
			basedata.setBomId(bomInfo.getLong("id"));
			basedata.setPMaterialid(bomInfo.getLong("material_id"));
			basedata.setBomEntryId(entryId);
			basedata.setMaterilID(materialId);
			// The configured code is turned into text and parsed, so any value that prints as a
			// decimal long works.
			basedata.setConfigedCodeId(configuredCodeId == null ? null : Long.valueOf(configuredCodeId.toString()));
			basedata.setQtynumerator(numerator);
			basedata.setQtydenominator(denominator);
			basedatas.add(basedata);
			// The id set is filled alongside the list, so both hold exactly the kept entries.
			bomEntryIdSet.add(entryId);

			DynamicObject unit = entry.getDynamicObject("entryunit");
			// Precision falls back to 2 when the entry has no unit or the unit has no precision.
			int precision = unit == null || unit.get("precision") == null ? 2 : unit.getInt("precision");
			BigDecimal standQty = PlanOrderHelper.calculateStandQty(precision, qtyType, BigDecimal.ONE, orderQty, numerator, denominator);
			DynamicObject materialPlan = PlanOrderHelper.getMaterialInfo(materialId, orgId, "mpdm_materialplan",
					PlanOrderHelper.getMaterialPlanSelectFields(), null);
			// Materials without a plan record pass a null formula on to the demand calculation.
			String wastagerateformula = materialPlan == null ? null : materialPlan.getString("wastagerateformula");
			// As the tests show, formula A with standard 100, scrap rate 0.2 and fixed scrap 2
			// gives 127.00, and formula B gives 122.00. Passing false where true stands here
			// leaves 100.00.
			BigDecimal requireQty = PlanOrderHelper.calculateDemadQty(wastagerateformula, precision, true, standQty,
					entry.getBigDecimal("entryscraprate"), fixScrap);
			// Both maps are keyed by entry id, so a repeated id overwrites the earlier quantities.
			standQtyMap.put(entryId, standQty);
			requireQtyMap.put(entryId, requireQty);
		}
		return basedatas;
	}
}
