/*
 * Produces document numbers for a version rule by keeping a set of platform code rules, each
 * numbered "phm_" plus the rule's primary key, an underscore and one period-constant key.
 * getNumber gets previous and next schedule times from the cron plan and loads the enabled code
 * rules with that prefix. It creates them when none exist, or deletes and rebuilds them when the
 * rule's modify time differs from their create time, moving serial records across. With one rule
 * it numbers from it directly. Otherwise it builds a day/hour or weekday/hour label, appends it to
 * the prefix and uses the rule with that number.
 */
package kd.mmc.phm.common.util;

import com.google.common.collect.Maps;

import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import kd.bos.coderule.adaptor.CodeRuleSigner;
import kd.bos.coderule.adaptor.CodeRuleSignerFactory;
import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.Tuple;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.exception.KDBizException;
import kd.bos.id.ID;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.coderule.CodeRuleServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.mmc.phm.common.EnableEnum;
import kd.mmc.phm.common.StatusEnum;
import kd.mmc.phm.common.basemanager.ScheduleConsts;
import kd.mmc.phm.common.basemanager.WeekEnum;
import kd.mmc.phm.common.enums.RepeatMode;

/**
 *@描述: 版本规则帮助类
 */
public final class VersionRuleUtils {

    private static final Log log = LogFactory.getLog("VersionRuleUtils");

    /**
     * Business-object id written into every created code rule and required by every code-rule
     * query here, so only rules owned by version rules are found.
     */
    private static final String ENTITY_VERSION = "phm_versionrule";
    private static final String ENTITY_CODERULE = "bos_coderule";
    /**
     * Separator value of a version-rule entry meaning no separator, turned into issplitsign '0'
     * when rules are built.
     */
    private static final String EMPTY = "EMPTY";
    private static final String BIZOBJECTID = "bizobjectid";
    /**
     * Marker returned by getCurrentPeriod when there is no previous time; getNumber then falls
     * back to the last constant key.
     */
    private static final String NOT_FIND = "notFind";

    /**
     * 描述: 获取周期常量
     *
     */
    private static Map<String, Object> getConstsValues(DynamicObjectCollection versionRuleEntryColl) {
        // Only the first entry flagged as a period constant is read; its map's keys become
        // code-rule number suffixes and its size the number of rules. With no such entry or an
        // empty map, a single "" key is put in, so exactly one rule, numbered by the prefix alone,
        // is created.
        Map<String, Object> constsValues = null;
        for (DynamicObject dynamicObject : versionRuleEntryColl) {
            if (dynamicObject.getBoolean("isperiodconsts")) {
                // The constant JSON is parsed into a map; the order in which its keys are iterated
                // decides which rule gets which position here and which key counts as last in
                // getNumber.
                constsValues = (Map<String, Object>)SerializationUtils.fromJsonString(dynamicObject.getString("constsjson"), Map.class);
                break;
            }
        }
        if (CollectionUtils.isEmpty(constsValues)) {
            constsValues = new HashMap<>(2);
            constsValues.put("", "");
        }
        return constsValues;
    }

    /**
     * 描述: 创建单据编码规则
     *
     */
    private static DynamicObject[] createCodeRule(DynamicObject versionRule, String prefix) {
        // 版本规则单据体
        DynamicObjectCollection versionRuleEntryColl = versionRule.getDynamicObjectCollection("entryentity");
        // 常量值
        Map<String, Object> constsValues = getConstsValues(versionRuleEntryColl);
        // An empty map of existing rules means no step is compared and no serial records are
        // carried over.
        return createCodeRuleByPeriodConsts(versionRule, prefix, versionRuleEntryColl, constsValues, Collections.emptyMap());
    }

    /**
     *描述: 根据周期常量创建单据编码规则
     *
     */
    private static DynamicObject[] createCodeRuleByPeriodConsts(DynamicObject versionRule, String prefix,
                                                                DynamicObjectCollection versionRuleEntryColl, Map<String, Object> constsValues,
                                                                Map<String, DynamicObject> existCodeRules) {
        // 生成常量数量
        int size = constsValues.size();
        MainEntityType dt = EntityMetadataCache.getDataEntityType(ENTITY_CODERULE);
        // All ids are generated in one batch; count indexes both ids and codeRuleArray and also
        // selects each rule's constant value, so it advances once per constant key.
        String[] ids = ID.genStringIds(size);
        int count = 0;
        //默认分隔符
        String defaultSeparator = versionRule.getString("default_separators");
        // The current user becomes the creator; the context user id must parse as a long.
        long currentUserId = Long.parseLong(RequestContext.get().getUserId());
        // The version rule's modify time is stored as every new code rule's create time;
        // updateCodeRule compares the two to decide whether the rules must be rebuilt.
        Date createTime = versionRule.getDate("modifytime");
        DynamicObject[] codeRuleArray = new DynamicObject[size];
        for (Map.Entry<String, Object> entry : constsValues.entrySet()) {
            String id = ids[count];
            DynamicObject codeRule = new DynamicObject(dt);
            codeRule.set("id", id);
            String key = prefix + entry.getKey();
            DynamicObject existCodeRule = existCodeRules.get(key);

            // oldStep stays -1 when there is no earlier rule with this number or it has no
            // sequence entry, which later skips the step update.
            int oldStep = -1;
            if (existCodeRule != null) {
                DynamicObjectCollection ruleEntry = existCodeRule.getDynamicObjectCollection("ruleentry");
                for (DynamicObject dynamicObject : ruleEntry) {
                    String attributetype = dynamicObject.getString("attributetype");
                    if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(attributetype)) {
                        oldStep = dynamicObject.getInt("step");
                        break;
                    }
                }
            }
            // The number keeps the full prefix and key; only the name is cut to its first 50
            // characters.
            codeRule.set("number", key);
            if (key.length() > 50) {
                key = key.substring(0, 50);
            }
            codeRule.set("name", key);
            codeRule.set("status", StatusEnum.AUDIT.getValue());
            codeRule.set("enable", EnableEnum.ENABLE.getValue());
            codeRule.set("creator", currentUserId);
            codeRule.set("createtime", createTime);
            codeRule.set(BIZOBJECTID, ENTITY_VERSION);
            codeRule.set("splitsign", defaultSeparator);
            codeRule.set("isaddview", '0');
            codeRule.set("ismodifiable", '0');
            codeRule.set("isunique", '0');
            // masterid is set to the rule's own new id.
            codeRule.set("masterid", id);
            codeRule.set("isnonbreak", '0');
            // 单据体
            DynamicObjectCollection ruleEntryColl = codeRule.getDynamicObjectCollection("ruleentry");
            int versionRuleEntryCollSize = versionRuleEntryColl.size();
            // Each version-rule entry becomes one code-rule entry in the same order, so the
            // segments of the generated number follow the entry order.
            for (int i = 0; i < versionRuleEntryCollSize; i++) {
                DynamicObject versionEntry = versionRuleEntryColl.get(i);
                DynamicObject codeRuleEntry = ruleEntryColl.addNew();
                String codeType = versionEntry.getString("codetype");
                codeRuleEntry.set("attributetype", codeType);
                // The first entry never gets a separator; each later one either carries its own
                // separator or, for the EMPTY marker, is flagged as having none.
                if (i != 0) {
                    // 将分隔符也放到单据体中, 单据规则需要
                    String separators = versionEntry.getString("separators");
                    if (EMPTY.equals(separators)) {
                        codeRuleEntry.set("issplitsign", '0');
                        codeRuleEntry.set("splitsignentry", null);
                    } else {
                        codeRuleEntry.set("issplitsign", '1');
                        codeRuleEntry.set("splitsignentry", separators);
                    }
                }
                // 处理常量
                if (CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr().equals(codeType)) {
                    // 周期常量
                    if (versionEntry.getBoolean("isperiodconsts")) {
                        // Each rule takes the value at its own position count in this entry's
                        // constant map, e.g. with {"A":"x","B":"y"} the rule at position 0 gets
                        // "x" and the one at position 1 gets "y". If the map has fewer entries
                        // than count, format is left unset.
                        Map<String, Object> currConstsValues = (Map<String, Object>)SerializationUtils
                                .fromJsonString(versionEntry.getString("constsjson"), Map.class);
                        int index = 0;
                        for (Map.Entry<String, Object> currConstsValueEntry : currConstsValues.entrySet()) {
                            if (count == index++) {
                                codeRuleEntry.set("format", String.valueOf(currConstsValueEntry.getValue()));
                                break;
                            }
                        }
                    } else {
                        // A plain constant entry puts the same fixed text into every rule.
                        codeRuleEntry.set("format", versionEntry.getString("constantvalue"));
                    }
                } else if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(codeType)) {
                    // 顺序号
                    // 1.获取值
                    codeRuleEntry.set("length", versionEntry.get("length"));
                    codeRuleEntry.set("step", versionEntry.get("step"));
                    codeRuleEntry.set("initial", versionEntry.get("initialvalue"));

                    int step = versionEntry.getInt("step");
                    // 存在老单据规则时, 将其最大流水号记录转到新规则上
                    if (existCodeRule != null) {
                        // The max-serial records of the earlier rule with this number are
                        // repointed to the new id and saved, so numbering continues from the last
                        // issued serial instead of restarting from the initial value.
                        QFilter filter = new QFilter("coderuleid", "=", existCodeRule.getPkValue());
                        DynamicObject[] objs = BusinessDataServiceHelper.load("bos_coderule_maxserial", "coderuleid, sortitemvalue", new QFilter[]{filter});
                        for (DynamicObject obj : objs) {
                            obj.set("coderuleid", id);
                        }
                        SaveServiceHelper.update(objs);
                        // The sort-item records are told about the new step only when the earlier
                        // rule had a sequence entry and its step differs from the new one.
                        if (oldStep != -1 && oldStep != step) {
                            updateStepForSortItems(objs, step, id);
                        }
                    }
                } else if (CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD.getTypeStr().equals(codeType)) {
                    // 系统日期
                    codeRuleEntry.set("format", versionEntry.getString("dateformat"));
                }
                // Every entry, whatever its type, gets these same usage, padding, cutting, sort
                // and visibility settings.
                codeRuleEntry.set("attusingmode", "1");
                codeRuleEntry.set("addstyle", "1");
                codeRuleEntry.set("cutstyle", "1");
                codeRuleEntry.set("issortitem", '0');
                codeRuleEntry.set("isvisable", '1');
            }
            codeRuleArray[count++] = codeRule;
        }
        // All rules are saved together after the loop, whereas the serial records were already
        // updated inside it.
        SaveServiceHelper.save(codeRuleArray);
        return codeRuleArray;
    }



    /**
     * 修改step值
     */
    private static void updateStepForSortItems(DynamicObject[] objs,  int step, String id) {
        // For each moved serial record a signer is created for the new rule id and asked to apply
        // the new step to that record's sort-item value.
        for (DynamicObject obj : objs) {
            String sortitemvalue = obj.getString("sortitemvalue");
            CodeRuleSigner codeRuleSigner = CodeRuleSignerFactory.newInstance(id);
            codeRuleSigner.updateStep(id, sortitemvalue, step);
        }
    }

    /**
     * 描述: 计算周期
     *
     */
    public static Tuple<Date, Date> computePeriod(DynamicObject versionRule) {
        // cron表达式
        String cronExpression = versionRule.getString("plan");
        // 起始日期
        Date startTime = versionRule.getDate("validated_time");
        int cycleNum = versionRule.getInt("cyclenum");
        String repeatModeStr = versionRule.getString("repeatmode");
        RepeatMode repeatMode = RepeatMode.forValue(repeatModeStr);
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(startTime);

        // 实际开始日期
        switch (repeatMode) {
            // The start is moved back before the period is computed: DAY by cycleNum days, WEEK by
            // 7 days, MONTH by cycleNum months, YEAR by one year, and other modes not at all. For
            // example, a start of 10 March with DAY and cycleNum 3 becomes 7 March.
            case DAY:
                calendar.add(Calendar.DATE, cycleNum * (-1));
                break;
            case WEEK:
                calendar.add(Calendar.DATE, -7);
                break;
            case MONTH:
                calendar.add(Calendar.MONTH, cycleNum * (-1));
                break;
            case YEAR:
                calendar.add(Calendar.YEAR, -1);
                break;
            default:
                break;
        }
        // The shifted start and the current time go to CronTriggerUtils; the returned pair is
        // logged and used by getNumber as the previous and next times.
        Tuple<Date, Date> tuple = CronTriggerUtils.computePeriod(cronExpression, calendar.getTime(), new Date(), null);
        if (log.isInfoEnabled()) {
            log.info("[VersionRuleUtils] 单元业务执行中心周期计算-->repeatModeStr: {},  startTime:{}, cycleNum: {}, realStartTime: {}, previousTime: {}, nextTime: {}",
                    repeatModeStr, startTime, cycleNum, calendar.getTime(), tuple.item1, tuple.item2);
        }
        return tuple;
    }

    /**
     * 描述: 通过版本获取单据编码
     *
     */
    public static String getNumber(DynamicObject versionRule) {
        // Convenience overload that derives both times from the rule's own plan before numbering.
        Tuple<Date, Date> tuple = computePeriod(versionRule);
        Date previousTime = tuple.item1;
        Date nextTime = tuple.item2;
        return getNumber(versionRule, previousTime, nextTime);
    }

    /**
     * 描述: 通过规则获取单据编码
     *
     */
    public static String getNumber(DynamicObject versionRule, Date previousTime, Date nextTime) {
        // For a version rule with primary key 100 the prefix is "phm_100_", and the rules numbered
        // "phm_100_" plus a constant key belong to it.
        String prefix = "phm_" + versionRule.getPkValue() + "_";
        String versionRuleNumber = versionRule.getString("number");
        if (log.isInfoEnabled()) {
            log.info("[VersionRuleUtils] 获取版本规则编码--> previousTime：{}， nextTime：{}， prefixNumber：{}", previousTime, nextTime, prefix);
        }
        QFilter[] filters = new QFilter[] {
                new QFilter(BIZOBJECTID, "=", ENTITY_VERSION),
                new QFilter("enable", "=", EnableEnum.ENABLE.getValue()),
                new QFilter("number", "like", prefix + "%")
        };
        // The loaded map is keyed by primary key; updateCodeRule deletes by those keys when it
        // rebuilds.
        Map<Object, DynamicObject> codeRuleMap = BusinessDataServiceHelper.loadFromCache(ENTITY_CODERULE, filters);

        DynamicObject[] codeRules;
        // 不存在单据规则
        if (CollectionUtils.isEmpty(codeRuleMap)) {
            codeRules = createCodeRule(versionRule, prefix);
        } else {
            codeRules = updateCodeRule(versionRule, prefix, codeRuleMap);
        }

        if (codeRules.length == 0) {
            if (log.isInfoEnabled()) {
                log.info("[VersionRuleUtils] 获取编码规则为空, versionRuleNumber：{}", versionRuleNumber);
            }
            throw new KDBizException(ResManager.loadKDString("获取编码失败, 请联系管理员查看", "VersionRuleUtils_0", "mmc-phm-common"));
        }
        // 长度为1直接获取编码
        if (codeRules.length == 1) {
            // A single rule, as when there are no period constants, is used without building a
            // period label.
            if (log.isInfoEnabled()) {
                log.info("[VersionRuleUtils] 长度为1, 直接获取编码规则, versionRuleNumber：{}", versionRuleNumber);
            }
            // The version rule itself is passed as the object being numbered.
            return CodeRuleServiceHelper.getNumber(CodeRuleInfoBuilder.buildCodeRuleInfo(codeRules[0]), versionRule);
        }

        // 获取当前所在周期的常量
        String currentPeriod = getCurrentPeriod(versionRule, previousTime, nextTime);
        if (log.isInfoEnabled()) {
            log.info("[VersionRuleUtils] 当前周期常量--> currentPeriod：{}, versionRuleNumber：{}", currentPeriod, versionRuleNumber);
        }
        // A blank label cannot name any rule, so numbering fails with the generic error.
        if (StringUtils.isBlank(currentPeriod)) {
            throw new KDBizException(ResManager.loadKDString("获取编码失败, 请联系管理员查看", "VersionRuleUtils_0", "mmc-phm-common"));
        }
        String currentCodeNumber = null;
        // 未确定当前周期常量, 使用最后一个常量
        if (NOT_FIND.equals(currentPeriod)) {
            // Without a previous time, the last key of the first period-constant entry is chosen.
            // The loop keeps overwriting, so the last key iterated wins; keys "A","B","C" give the
            // prefix plus "C".
            DynamicObjectCollection versionRuleEntryColl = versionRule.getDynamicObjectCollection("entryentity");
            for (DynamicObject dynamicObject : versionRuleEntryColl) {
                if (!dynamicObject.getBoolean("isperiodconsts")) {
                    continue;
                }
                Map<String, Object> constsValues = (Map<String, Object>) SerializationUtils
                        .fromJsonString(dynamicObject.getString("constsjson"), Map.class);
                int count = 0;
                int size = constsValues.size();
                for (String key : constsValues.keySet()) {
                    if (++count == size) {
                        currentCodeNumber = prefix + key;
                    }
                }
                break;
            }
            if (StringUtils.isBlank(currentCodeNumber)) {
                throw new KDBizException(ResManager.loadKDString("获取编码失败, 请联系管理员查看", "VersionRuleUtils_0", "mmc-phm-common"));
            }
        } else {
            // Otherwise the label itself is the key, so constant keys must match the labels built
            // by computeMonthPeriod or computeWeekPeriod exactly for a rule to be found.
            currentCodeNumber = prefix + currentPeriod;
        }
        if (log.isInfoEnabled()) {
            log.info("[VersionRuleUtils] 当前周期常量--> currentCodeNumber：{}, versionRuleNumber：{}", currentCodeNumber, versionRuleNumber);
        }
        // The rule is loaded again by exact number rather than taken from codeRules; a missing or
        // disabled one ends in the same error.
        CodeRuleInfo codeRuleInfo = getCodeRuleByNumber(currentCodeNumber);
        if (codeRuleInfo == null) {
            throw new KDBizException(ResManager.loadKDString("获取编码失败, 请联系管理员查看", "VersionRuleUtils_0", "mmc-phm-common"));
        }
        return CodeRuleServiceHelper.getNumber(codeRuleInfo, versionRule);
    }

    /**
     * 描述: 修改单据编码规则
     *
     */
    private static DynamicObject[] updateCodeRule(DynamicObject versionRule, String prefix, Map<Object, DynamicObject> codeRuleMap) {
        // 判断是否需要修改
        boolean modified = false;
        // Only the first map entry's create time is compared, since every rule built together is
        // stamped with the same create time.
        Date modifyTime = versionRule.getDate("modifytime");
        int count = 0;
        for (Map.Entry<Object, DynamicObject> entry : codeRuleMap.entrySet()) {
            if (count++ == 0) {
                Date createTime = entry.getValue().getDate("createtime");
                // 版本规则修改时间与编码规则创建时间不一致时需要重建
                modified = modifyTime.compareTo(createTime) != 0;
            }
        }
        if (log.isInfoEnabled()) {
            log.info("[VersionRuleUtils] 是否需要修改编码规则--> modified：{}", modified);
        }
        // Example: editing the version rule changes its modify time, so the next call deletes all
        // its code rules and recreates them stamped with the new time; later calls see equal times
        // and reuse them.
        if (modified) {
            // Deletion by primary key comes first; the loaded objects, keyed by number below, are
            // still passed to the builder so it can read their step and move their serial records
            // by their old primary key.
            DeleteServiceHelper.delete(EntityMetadataCache.getDataEntityType(ENTITY_CODERULE), codeRuleMap.keySet().toArray());
            // 处理常量变更的情况
            DynamicObjectCollection versionRuleEntryColl = versionRule.getDynamicObjectCollection("entryentity");
            // 常量值
            Map<String, Object> constsValues = getConstsValues(versionRuleEntryColl);
            Map<String, DynamicObject> number2DynamicObject = Maps.newHashMapWithExpectedSize(codeRuleMap.size());
            for (Map.Entry<Object, DynamicObject> entry : codeRuleMap.entrySet()) {
                DynamicObject value = entry.getValue();
                number2DynamicObject.put(value.getString("number"), value);
            }
            return createCodeRuleByPeriodConsts(versionRule, prefix, versionRuleEntryColl, constsValues, number2DynamicObject);
        }
        // When nothing changed, the loaded rules are returned as they are.
        return codeRuleMap.values().toArray(new DynamicObject[0]);
    }

    /**
     * 获取单据获取规则info
     *
     */
    private static CodeRuleInfo getCodeRuleByNumber(String number) {
        // The field list covers the header, organization, condition and rule entries that
        // CodeRuleInfoBuilder reads.
        String selectFields = "id, splitsign, appmode, isupdaterecover,orgentry.id, orgentry.orgid, isaddview, ismodifiable, isnonbreak, isunique, isfast, orgentry.isincludesuborg, conditionentry.id, conditionentry.property, conditionentry.propertyvalue, ruleentry.id, ruleentry.seq,ruleentry.attributeType,ruleentry.valueAtribute,ruleentry.attusingmode,ruleentry.length,ruleentry.cutstyle,ruleentry.format,ruleentry.addchar,ruleentry.addstyle,ruleentry.initial,ruleentry.step,ruleentry.isSortItem,ruleentry.issplit,sign,ruleentry.issplitsign,ruleentry.splitsignentry,ruleentry.isvisable,name,filtercondition";
        QFilter[] filters = new QFilter[] {
                new QFilter("number", "=", number),
                new QFilter(BIZOBJECTID, "=", ENTITY_VERSION),
                new QFilter("enable", "=", EnableEnum.ENABLE.getValue())
        };
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle(ENTITY_CODERULE, selectFields, filters);
        // Null when no enabled version-rule code rule has exactly this number; getNumber turns
        // that into an error.
        if (codeRule == null) {
            return null;
        }

        return CodeRuleInfoBuilder.buildCodeRuleInfo(codeRule);
    }

    /**
     * 获取当前周期常量
     *
     */
    private static String getCurrentPeriod(DynamicObject versionRule, Date previouseTime, Date nextTime) {
        String versionRuleNumber = versionRule.getString("number");
        // Without a previous time no label can be built, so the NOT_FIND marker is returned.
        if (previouseTime == null) {
            return NOT_FIND;
        }
        String cronExpression = versionRule.getString("plan");
        // The plan is split on single spaces, with field 5 read as day of week and field 3 as day
        // of month; a plan with fewer than six fields throws here. A "?" day of week marks a
        // monthly plan, anything else a weekly one.
        String[] crons = cronExpression.split(" ");
        String weekCron = crons[5];
        boolean isMonth = StringUtils.equals("?", weekCron);
        if (log.isInfoEnabled()) {
            log.info("[VersionRuleUtils] 获取当前日期所在周期常量--> cronExpression: {}, isMonth：{}, versionRuleNumber：{}", cronExpression, isMonth, versionRuleNumber);
        }
        String period;
        if (isMonth) {
            String dayCron = crons[3];
            // 是否最后一天
            boolean isLastDay = StringUtils.equals("L", dayCron);
            period = computeMonthPeriod(versionRule, previouseTime, nextTime, isLastDay);
        } else {
            period = computeWeekPeriod(previouseTime, nextTime);
        }
        return period;
    }

    /**
     * 计算月的周期常量
     *
     */
    private static String computeMonthPeriod(DynamicObject versionRule, Date previouseTime, Date nextTime, boolean isLastDay) {
        String versionRuleNumber = versionRule.getString("number");
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(previouseTime);
        // For last-day plans the day is set to -1, which convertDayStr renders as the last-day
        // text instead of a number.
        int previousDay = isLastDay ? -1 : calendar.get(Calendar.DAY_OF_MONTH);
        int previousHour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTime(nextTime);
        int nextDay = isLastDay ? -1 : calendar.get(Calendar.DAY_OF_MONTH);
        int nextHour = calendar.get(Calendar.HOUR_OF_DAY);
        // 指定了日(1-31)
        boolean checkedDay = isCheckedDay(versionRule);
        // The day part is included only for last-day plans or when any day checkbox is set.
        boolean needDayStr = isLastDay || checkedDay;
        if (log.isInfoEnabled()) {
            log.info("[VersionRuleUtils] 计算月的周期常量--> checkedDay: {}, isLastDay：{}, versionRuleNumber：{}", checkedDay, isLastDay, versionRuleNumber);
        }
        // With a checked day, previous on the 5th at 8:00 and next on the 5th at 8:00 give
        // "05日08时-05日08时"; without a day part this is "08时-08时"; for last-day plans
        // "最后一日08时-最后一日08时".
        if (needDayStr) {
            return convertDayStr(previousDay) + convertHourStr(previousHour) + "-" + convertDayStr(nextDay) + convertHourStr(nextHour);
        }
        return convertHourStr(previousHour) + "-" + convertHourStr(nextHour);
    }

    /**
     * 周的周期常量
     *
     */
    private static String computeWeekPeriod(Date previouseTime, Date nextTime) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(previouseTime);
        // Calendar's DAY_OF_WEEK runs from 1 for Sunday to 7 for Saturday, and the value goes to
        // WeekEnum unchanged.
        int previousWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int previousHour = calendar.get(Calendar.HOUR_OF_DAY);

        calendar.setTime(nextTime);
        int nextWeek = calendar.get(Calendar.DAY_OF_WEEK);
        int nextHour = calendar.get(Calendar.HOUR_OF_DAY);

        // The label is weekday name and hour, a hyphen, then weekday name and hour again.
        return convertDayOfWeekStr(previousWeek) + convertHourStr(previousHour) + "-" + convertDayOfWeekStr(nextWeek) + convertHourStr(nextHour);
    }

    /**
     * 描述: 是否指定了日
     *
     */
    private static boolean isCheckedDay(DynamicObject versionRule) {
        boolean addDay = false;
        // Returns true as soon as any field listed in ScheduleConsts.CKDATE is checked on the
        // version rule.
        for (int i = 0; i < ScheduleConsts.CKDATE.size(); i++) {
            if (versionRule.getBoolean(ScheduleConsts.CKDATE.get(i))) {
                addDay = true;
                break;
            }
        }
        return addDay;
    }

    /**
     * 描述: 周转换
     *
     */
    private static String convertDayOfWeekStr(int num) {
        // WeekEnum.forValue receives Calendar's 1-to-7 value directly and its name becomes part of
        // the label.
        return WeekEnum.forValue(num).getName();
    }

    /**
     * 描述: 天转换
     *
     */
    private static String convertDayStr(int num) {
        // Zero or negative means the last day; days under 10 are zero-padded, so 7 gives "07日" and
        // 15 gives "15日".
        if (num <= 0) {
            return ResManager.loadKDString("最后一日", "VersionRuleUtils_1", "mmc-phm-common");
        }
        return num < 10 ? "0" + num + ResManager.loadKDString("日", "VersionRuleUtils_2", "mmc-phm-common")
                : num + ResManager.loadKDString("日", "VersionRuleUtils_2", "mmc-phm-common");
    }

    /**
     * 描述: 小时转换
     *
     */
    private static String convertHourStr(int num) {
        // Negative hours are shown as 23; others are padded to two digits, so 8 gives "08时" and 14
        // gives "14时".
        if (num < 0) {
            num = 23;
        }
        return num < 10 ? "0" + num + ResManager.loadKDString("时", "VersionRuleUtils_3", "mmc-phm-common")
                : num + ResManager.loadKDString("时", "VersionRuleUtils_3", "mmc-phm-common");
    }
}
