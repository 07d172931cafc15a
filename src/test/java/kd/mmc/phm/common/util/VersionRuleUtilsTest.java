/*
 * Tests how VersionRuleUtils builds numbers from a phm_versionrule: a fixed "V", an optional
 * periodic constant and a three-digit sequence after "-". Counters live in bos_coderule rows
 * numbered "phm_" + rule id + "_" + constant key, with a separate counter per key, and the tests
 * query those rows to check that they are created once, reused and rebuilt after the rule changes.
 * For periodic constants the period bounds passed in choose the key, and bounds that match no key
 * raise KDBizException. computePeriod returns the plan's fire times around validated_time, with a
 * null start once the last fire lies outside the repeat mode's look-back window.
 */
package kd.mmc.phm.common.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.Date;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

class VersionRuleUtilsTest {

    /**
     * Each key names the window between firing on day 5 at 08:00 and day 20 at 08:00, one in each
     * direction; A and B are the values put into the number.
     */
    private static final String MONTH_CONSTS = "{\"05日08时-20日08时\":\"A\",\"20日08时-05日08时\":\"B\"}";

    @Test
    void numbersWithOneBarePrefixRule() {
        DynamicObject rule = rule("0 0 8 * * ?", null);
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        // The constant entry is changed to type "2" with format yyyyMM, so the middle part becomes
        // the current month, as the expected numbers show.
        entries.get(1).set("codetype", "2");
        entries.get(1).set("dateformat", "yyyyMM");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        rule = BusinessDataServiceHelper.loadSingle(rule.getPkValue(), "phm_versionrule");

        String month = new SimpleDateFormat("yyyyMM").format(new Date());
        assertEquals("V" + month + "-001", VersionRuleUtils.getNumber(rule));
        assertEquals("V" + month + "-002", VersionRuleUtils.getNumber(rule));
        DynamicObjectCollection codeRules = codeRules(rule);
        assertEquals(1, codeRules.size());
        // Without constants there is a single counter row, whose key part after the last
        // underscore is empty.
        assertEquals("phm_" + rule.getPkValue() + "_", codeRules.get(0).getString("number"));
    }

    @Test
    void monthAndWeekPlansNumberByTheCurrentPeriodConstant() {
        DynamicObject rule = rule("0 0 8 5,20 * ?", MONTH_CONSTS, "ckdate_05", "ckdate_20");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // From the 5th at 08:00 to the 20th at 08:00 selects A, and from the 20th to February 5
        // (at(36, 8)) selects B. A and B keep separate counters, so A reaches 002 while B is still
        // at 001.
        assertEquals("VA-001", VersionRuleUtils.getNumber(rule, at(5, 8), at(20, 8)));
        assertEquals("VB-001", VersionRuleUtils.getNumber(rule, at(20, 8), at(36, 8)));
        assertEquals("VA-002", VersionRuleUtils.getNumber(rule, at(5, 8), at(20, 8)));
        // A null start still resolves, because the end at 05日08时 alone fits the B window.
        assertEquals("VB-002", VersionRuleUtils.getNumber(rule, null, at(5, 8)));
        String prefix = "phm_" + rule.getPkValue() + "_";
        assertEquals(Set.of(prefix + "05日08时-20日08时", prefix + "20日08时-05日08时"),
                codeRules(rule).stream().map(r -> r.getString("number")).collect(Collectors.toSet()));
        // The 6th is not a fire day of the plan, so no key matches.
        KDBizException e = assertThrows(KDBizException.class, () -> VersionRuleUtils.getNumber(rule, at(6, 8), at(20, 8)));
        assertEquals("获取编码失败, 请联系管理员查看", e.getMessage());

        DynamicObject hours = rule("0 0 8,20 * * ?", "{\"08时-20时\":\"D\",\"20时-08时\":\"N\"}");
        SaveServiceHelper.save(new DynamicObject[] {hours});
        // From 20:00 on the 5th to 08:00 on the 6th matches the overnight key, so N is used.
        assertEquals("VN-001", VersionRuleUtils.getNumber(hours, at(5, 20), at(6, 8)));

        // 2024-01-01 is a Monday, 2024-01-05 a Friday
        DynamicObject week = rule("0 0 9 ? * 2,6", "{\"周一09时-周五09时\":\"W1\",\"周五09时-周一09时\":\"W5\"}");
        SaveServiceHelper.save(new DynamicObject[] {week});
        // From Friday January 5 at 09:00 to Monday January 8 at 09:00 matches the Friday-to-Monday
        // key W5.
        assertEquals("VW5-001", VersionRuleUtils.getNumber(week, at(5, 9), at(8, 9)));
        assertEquals("VW1-001", VersionRuleUtils.getNumber(week, at(1, 9), at(5, 9)));
    }

    @Test
    void changedRuleRebuildsItsCodeRulesAndKeepsCounting() {
        DynamicObject rule = rule("0 0 8 5,20 * ?", MONTH_CONSTS, "ckdate_05", "ckdate_20");
        SaveServiceHelper.save(new DynamicObject[] {rule});
        VersionRuleUtils.getNumber(rule, at(5, 8), at(20, 8));
        Set<Object> oldIds = ids(rule);
        assertEquals("VA-002", VersionRuleUtils.getNumber(rule, at(5, 8), at(20, 8)));
        assertEquals("VB-001", VersionRuleUtils.getNumber(rule, at(20, 8), at(36, 8)));
        // While the rule is unchanged, the same code-rule rows are reused and keep their ids.
        assertEquals(oldIds, ids(rule));

        Date modified = new Date(rule.getDate("modifytime").getTime() + 60_000);
        rule.set("modifytime", modified);
        // Entry 2 is the sequence entry, so its step changes from 1 to 5.
        rule.getDynamicObjectCollection("entryentity").get(2).set("step", 5);
        SaveServiceHelper.save(new DynamicObject[] {rule});
        // the counters go on from the last numbers issued with the new step
        assertEquals("VA-007", VersionRuleUtils.getNumber(rule, at(5, 8), at(20, 8)));
        assertEquals("VB-006", VersionRuleUtils.getNumber(rule, at(20, 8), at(36, 8)));
        DynamicObjectCollection codeRules = codeRules(rule);
        assertEquals(2, codeRules.size());
        for (DynamicObject codeRule : codeRules) {
            // The rebuilt rows take the rule's new modifytime as their createtime and get new ids.
            assertEquals(modified, codeRule.getDate("createtime"));
            assertFalse(oldIds.contains(codeRule.get("id")));
        }
    }

    @Test
    void periodStartsBackByTheRepeatMode() {
        // fires at 2020-03-10 00:00 and 2099-03-10 00:00 only
        String plan = "0 0 0 10 3 ? 2020,2099";
        LocalDateTime fire = LocalDateTime.of(2020, 3, 10, 0, 0);
        // Each look-back edge sits after the 2020 fire: 2 days for "d", 7 days for "w", 2 months
        // for "m" and 1 year for "y", all with cyclenum 2.
        LocalDateTime[] backs = {fire.plusDays(2), fire.plusDays(7), fire.plusMonths(2), fire.plusYears(1)};
        String[] modes = {"d", "w", "m", "y"};
        for (int i = 0; i < modes.length; i++) {
            DynamicObject rule = rule(plan, null);
            rule.set("repeatmode", modes[i]);
            rule.set("cyclenum", 2);
            rule.set("validated_time", date(backs[i].minusHours(1)));
            Tuple<Date, Date> period = VersionRuleUtils.computePeriod(rule);
            assertEquals(date(fire), period.item1, modes[i]);
            assertEquals(date(LocalDateTime.of(2099, 3, 10, 0, 0)), period.item2, modes[i]);
            rule.set("validated_time", date(backs[i].plusHours(1)));
            // One hour past the edge, the 2020 fire falls outside the window and the start is
            // null.
            assertNull(VersionRuleUtils.computePeriod(rule).item1, modes[i]);
        }
    }

    /** Entries: fixed "V", fixed periodic constant (no separator), sequence of 3 after "-". */
    private static DynamicObject rule(String plan, String consts, String... days) {
        DynamicObject rule = BusinessDataServiceHelper.newDynamicObject("phm_versionrule");
        // The number comes from the plan's hash, so rules with different plans get different
        // numbers.
        rule.set("number", "VR" + plan.hashCode());
        rule.set("plan", plan);
        rule.set("validated_time", new Date());
        rule.set("repeatmode", "d");
        rule.set("cyclenum", 1);
        rule.set("modifytime", new Date());
        for (String day : days) {
            rule.set(day, true);
        }
        DynamicObjectCollection entries = rule.getDynamicObjectCollection("entryentity");
        entry(entries, "1", "").set("constantvalue", "V");
        DynamicObject constant = entry(entries, "1", "EMPTY");
        // The constant counts as periodic only when a JSON map is given; with null it stays a
        // plain entry.
        constant.set("isperiodconsts", consts != null);
        constant.set("constsjson", consts);
        DynamicObject seq = entry(entries, "3", "-");
        seq.set("length", 3);
        seq.set("step", 1);
        seq.set("initialvalue", 1);
        return rule;
    }

    private static DynamicObject entry(DynamicObjectCollection entries, String type, String separators) {
        DynamicObject entry = entries.addNew();
        entry.set("codetype", type);
        entry.set("separators", separators);
        return entry;
    }

    private static Set<Object> ids(DynamicObject rule) {
        return codeRules(rule).stream().map(r -> r.get("id")).collect(Collectors.toSet());
    }

    private static DynamicObjectCollection codeRules(DynamicObject rule) {
        // The pattern matches only the code rules whose number starts with this rule's id.
        return QueryServiceHelper.query("bos_coderule", "id, number, createtime", new QFilter[] {
                new QFilter("number", "like", "phm_" + rule.getPkValue() + "_%")});
    }

    /** Day of 2024 counted from January 1, at the hour. */
    private static Date at(int day, int hour) {
        // at(1, h) is January 1; higher counts roll into later months, for example at(36, 8) is
        // February 5 at 08:00.
        return date(LocalDateTime.of(2024, 1, 1, hour, 0).plusDays(day - 1));
    }

    private static Date date(LocalDateTime time) {
        return Date.from(time.atZone(ZoneId.systemDefault()).toInstant());
    }
}
