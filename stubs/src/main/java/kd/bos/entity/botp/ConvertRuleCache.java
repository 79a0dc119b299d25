// Stand-in for the platform: conversion rules read from the JSON resources botp/<source entity>.json
// (every such file on the class path, in file order). A rule: id, source, target, enabled, an optional
// run condition (rows of field, compare, values, logic) and field maps (target field key, expression).
package kd.bos.entity.botp;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.parser.Feature;

import kd.bos.entity.filter.FilterCondition;
import kd.bos.entity.filter.FilterValue;
import kd.bos.entity.filter.SimpleFilterRow;

public class ConvertRuleCache {

    /** All rules from the source entity, in file order. */
    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        try {
            Enumeration<URL> files = ConvertRuleCache.class.getClassLoader()
                    .getResources("botp/" + sourceEntityNumber + ".json");
            while (files.hasMoreElements()) {
                try (InputStream in = files.nextElement().openStream()) {
                    JSONArray array = JSON.parseObject(in, StandardCharsets.UTF_8, JSONArray.class, Feature.OrderedField);
                    for (int i = 0; i < array.size(); i++) {
                        rules.add(rule(array.getJSONObject(i)));
                    }
                }
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return rules;
    }

    public static List<ConvertRuleElement> loadRules(String sourceEntityNumber, String targetEntityNumber) {
        List<ConvertRuleElement> rules = new ArrayList<>();
        for (ConvertRuleElement rule : loadRules(sourceEntityNumber)) {
            if (rule.getTargetEntityNumber().equals(targetEntityNumber)) {
                rules.add(rule);
            }
        }
        return rules;
    }

    private static ConvertRuleElement rule(JSONObject json) {
        CRCondition condition = null;
        JSONArray rows = json.getJSONArray("condition");
        if (rows != null) {
            List<SimpleFilterRow> filterRows = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                JSONObject row = rows.getJSONObject(i);
                List<FilterValue> values = new ArrayList<>();
                for (Object value : row.getJSONArray("values")) {
                    values.add(new FilterValue(value));
                }
                filterRows.add(new SimpleFilterRow(row.getString("field"), row.getString("compare"), values,
                        row.getString("logic")));
            }
            condition = new CRCondition(new FilterCondition(filterRows));
        }
        List<FieldMapItem> maps = new ArrayList<>();
        JSONArray fieldMaps = json.getJSONArray("maps");
        for (int i = 0; fieldMaps != null && i < fieldMaps.size(); i++) {
            JSONObject map = fieldMaps.getJSONObject(i);
            maps.add(new FieldMapItem(map.getString("target"), new CRFormula(map.getString("expression"))));
        }
        return new ConvertRuleElement(json.getString("id"), json.getString("source"), json.getString("target"),
                json.getBooleanValue("enabled"), condition, new FieldMapPolicy(maps));
    }
}
