/*
 * Maps property classes of entity fields to localized display names. Each constant pairs a
 * MultiLangEnumBridge (default text, resource key and project) with a field property class and a
 * default value. getName scans the constants for an exact class match and returns that constant's
 * localized text.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import java.math.BigDecimal;

import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BigIntProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.CreaterProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FlexProp;
import kd.bos.entity.property.GroupProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LargeTextProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.MaterielProp;
import kd.bos.entity.property.ModifierProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.PriceProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TextAreaProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.property.TimeProp;
import kd.bos.entity.property.UnitProp;
import kd.bos.entity.property.UserProp;
import kd.mpscmm.common.enums.MultiLangEnumBridge;

/**
 * 实体字段类型
 */
public enum EntityFieldTypeEnum{
   
	/**
	 * Each property class appears in exactly one constant, so getName can find at most one match
	 * for a class.
	 */
	TIMEPROP(new MultiLangEnumBridge("日期型", "EntityFieldTypeEnum_0", "mpscmm-msplan-business"), TimeProp.class, null), 
	TEXTPROP(new MultiLangEnumBridge("文本型", "EntityFieldTypeEnum_1", "mpscmm-msplan-business"), TextProp.class,""),
	LARGETEXTPROP(new MultiLangEnumBridge("大文本型", "EntityFieldTypeEnum_2", "mpscmm-msplan-business"), LargeTextProp.class, null),
	MULILANGTEXTPROP(new MultiLangEnumBridge("多语言文本型", "EntityFieldTypeEnum_3", "mpscmm-msplan-business"), MuliLangTextProp.class, ""),
	TEXTAREAPROP(new MultiLangEnumBridge("多行文本型", "EntityFieldTypeEnum_4", "mpscmm-msplan-business"), TextAreaProp.class, ""),
	BIGINTPROP(new MultiLangEnumBridge("长整数", "EntityFieldTypeEnum_5", "mpscmm-msplan-business"), BigIntProp.class, 0L), 
	INTEGERPROP(new MultiLangEnumBridge("整数", "EntityFieldTypeEnum_6", "mpscmm-msplan-business"), IntegerProp.class, 0), 	
	PRICEPROP(new MultiLangEnumBridge("金额型", "EntityFieldTypeEnum_7", "mpscmm-msplan-business"), PriceProp.class, new BigDecimal("0")),
	/**
	 * Reuses the resource key and default text of TIMEPROP, so TimeProp and DateTimeProp resolve
	 * to the same display name.
	 */
	DATETIMEPROP(new MultiLangEnumBridge("日期型", "EntityFieldTypeEnum_0", "mpscmm-msplan-business"), DateTimeProp.class, null),
	UNITPROP(new MultiLangEnumBridge("计量单位", "EntityFieldTypeEnum_8", "mpscmm-msplan-business"), UnitProp.class,0L),
    QTYPROP(new MultiLangEnumBridge("数量型", "EntityFieldTypeEnum_9", "mpscmm-msplan-business"), QtyProp.class, new BigDecimal("0")),
    BOOLEANPROP(new MultiLangEnumBridge("布尔型", "EntityFieldTypeEnum_10", "mpscmm-msplan-business"), BooleanProp.class, Boolean.FALSE), 
    CREATERPROP(new MultiLangEnumBridge("创建人", "EntityFieldTypeEnum_11", "mpscmm-msplan-business"), CreaterProp.class, 0L), 
    MODIFIERPROP(new MultiLangEnumBridge("修改人", "EntityFieldTypeEnum_12", "mpscmm-msplan-business"), ModifierProp.class, 0L), 
    ORGPROP(new MultiLangEnumBridge("组织", "EntityFieldTypeEnum_13", "mpscmm-msplan-business"), OrgProp.class, 0L),
    MAINORGPROP(new MultiLangEnumBridge("主业务组织", "EntityFieldTypeEnum_14", "mpscmm-msplan-business"), MainOrgProp.class, 0L), 
	MATERIELPROP(new MultiLangEnumBridge("物料", "EntityFieldTypeEnum_15", "mpscmm-msplan-business"), MaterielProp.class, 0L),
	GROUPPROP(new MultiLangEnumBridge("分组", "EntityFieldTypeEnum_16", "mpscmm-msplan-business"), GroupProp.class, 0L), 
	BASEDATAPROP(new MultiLangEnumBridge("基础资料", "EntityFieldTypeEnum_17", "mpscmm-msplan-business"), BasedataProp.class, 0L), 
	USERPROP(new MultiLangEnumBridge("用户", "EntityFieldTypeEnum_18", "mpscmm-msplan-business"), UserProp.class, 0L), 
	FLEXPROP(new MultiLangEnumBridge("弹性域", "EntityFieldTypeEnum_19", "mpscmm-msplan-business"), FlexProp.class, 0L), 
	MULBASEDATAPROP(new MultiLangEnumBridge("多类别基础资料类型", "EntityFieldTypeEnum_20", "mpscmm-msplan-business"), ItemClassTypeProp.class, ""), 
	MULBASEDATA(new MultiLangEnumBridge("多类别基础资料", "EntityFieldTypeEnum_21", "mpscmm-msplan-business"), ItemClassProp.class, 0L), 
	COMBOPROP(new MultiLangEnumBridge("下拉列表", "EntityFieldTypeEnum_22", "mpscmm-msplan-business"), ComboProp.class, ""),
	DECIMALPROP(new MultiLangEnumBridge("数值", "EntityFieldTypeEnum_23", "mpscmm-msplan-business"), DecimalProp.class, new BigDecimal("0"));
	
	/**
	 * Holds the key and default text, not a resolved string. The text is produced only when
	 * getName calls loadKDString.
	 */
	private MultiLangEnumBridge name;

	/**
	 * The property class that getName compares against; it acts as the lookup key.
	 */
	private Class<?> value;
	
	private EntityFieldTypeEnum(MultiLangEnumBridge name, Class<?> value, Object defaultValue)
	{
		this.name = name;
		this.value = value;
	}

	/**
	 * Scans all constants in declaration order using Class.equals, which is identity. A subclass
	 * finds a constant only if it has its own entry: MainOrgProp finds MAINORGPROP directly, but
	 * an unlisted subclass of OrgProp returns null. A null argument also returns null, because
	 * equals(null) is false.
	 */
	public static String getName(Class<?> value)
	{
		String name = null;
		for (EntityFieldTypeEnum type : EntityFieldTypeEnum.values())
		{
			if (type.getValue().equals(value))
			{
				// Resolved at call time through loadKDString rather than stored as text in the
				// constant.
				name = type.name.loadKDString();
				break;
			}
		}
		// Null when no constant matches, so callers must handle a missing name.
		return name;
	}

	/**
	 * Exposes the property class, the same key getName matches on.
	 */
	public Class<?> getValue()
	{
		return this.value;
	}
}
