/*
 * Checks the display name EntityFieldTypeEnum gives for a property class: each listed class maps
 * to a name, and TimeProp and DateTimeProp share one.
 */
package kd.mpscmm.msplan.mrp.business.helper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.MainOrgProp;
import kd.bos.entity.property.QtyProp;
import kd.bos.entity.property.TimeProp;

class EntityFieldTypeEnumTest {

    @Test
    void nameOfAListedClassOnlyByExactClass() {
        assertEquals("数量型", EntityFieldTypeEnum.getName(QtyProp.class));
        assertEquals("日期型", EntityFieldTypeEnum.getName(TimeProp.class));
        assertEquals("日期型", EntityFieldTypeEnum.getName(DateTimeProp.class));
        assertEquals("主业务组织", EntityFieldTypeEnum.getName(MainOrgProp.class));
        // A class that is not listed, whether a platform property type or String, yields null.
        assertNull(EntityFieldTypeEnum.getName(FieldProp.class));
        assertNull(EntityFieldTypeEnum.getName(String.class));
    }
}
