// Stand-in for the host platform: numbering by the stored code rules (bos_coderule) and their
// serial counters (bos_coderule_maxserial).
package kd.bos.servicehelper.coderule;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.lang3.StringUtils;

import kd.bos.coderule.api.CodeRuleInfo;
import kd.bos.coderule.enums.CodeRuleEntryTypeEnum;
import kd.bos.coderule.util.CodeRuleInfoBuilder;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class CodeRuleServiceHelper {

    private static final Object SERIAL_LOCK = new Object();

    /** Next number of the enabled rule of the entity; null when the entity has none. */
    public static String getNumber(String entityName, DynamicObject bill, String orgId) {
        DynamicObject codeRule = BusinessDataServiceHelper.loadSingle("bos_coderule", "id", new QFilter[] {
                new QFilter("bizobjectid", "=", entityName), new QFilter("enable", "=", "1")});
        return codeRule == null ? null : getNumber(CodeRuleInfoBuilder.buildCodeRuleInfo(codeRule), bill);
    }

    /**
     * Next number of the rule: its entries in order, each preceded by its own separator when
     * issplitsign is "1". The serial is counted per rule and per sort-item value (the text of the
     * entries marked issortitem, "" when none is).
     */
    public static String getNumber(CodeRuleInfo info, DynamicObject bill) {
        Date now = new Date();
        StringBuilder sortItemValue = new StringBuilder();
        for (DynamicObject entry : info.getRuleEntries()) {
            if ("1".equals(entry.getString("issortitem"))) {
                sortItemValue.append(entryText(entry, now));
            }
        }
        StringBuilder number = new StringBuilder();
        for (DynamicObject entry : info.getRuleEntries()) {
            if ("1".equals(entry.getString("issplitsign"))) {
                number.append(entry.getString("splitsignentry"));
            }
            if (CodeRuleEntryTypeEnum.TYPE_SEQ.getTypeStr().equals(entry.getString("attributetype"))) {
                long serial = nextSerial(info.getId(), sortItemValue.toString(), entry.getInt("initial"), entry.getInt("step"));
                number.append(StringUtils.leftPad(String.valueOf(serial), entry.getInt("length"), '0'));
            } else {
                number.append(entryText(entry, now));
            }
        }
        return number.toString();
    }

    /** Fixed text as given, the date formatted by the entry's format. */
    private static String entryText(DynamicObject entry, Date now) {
        String type = entry.getString("attributetype");
        if (CodeRuleEntryTypeEnum.TYPE_FIX_TEXT.getTypeStr().equals(type)) {
            return entry.getString("format");
        }
        if (CodeRuleEntryTypeEnum.TYPE_SYSTEM_TIME_FIELD.getTypeStr().equals(type)) {
            return new SimpleDateFormat(entry.getString("format")).format(now);
        }
        return "";
    }

    /**
     * The rule's next serial for the sort item: the counter keeps the serial the next number takes
     * (initial at first) and the step it was advanced by.
     */
    private static long nextSerial(String codeRuleId, String sortItemValue, int initial, int step) {
        synchronized (SERIAL_LOCK) {
            DynamicObject counter = BusinessDataServiceHelper.loadSingle("bos_coderule_maxserial", "nextserial", new QFilter[] {
                    new QFilter("coderuleid", "=", codeRuleId), new QFilter("sortitemvalue", "=", sortItemValue)});
            if (counter == null) {
                counter = BusinessDataServiceHelper.newDynamicObject("bos_coderule_maxserial");
                counter.set("coderuleid", codeRuleId);
                counter.set("sortitemvalue", sortItemValue);
                counter.set("nextserial", initial);
            }
            long serial = counter.getLong("nextserial");
            counter.set("nextserial", serial + step);
            counter.set("step", step);
            SaveServiceHelper.save(new DynamicObject[] {counter});
            return serial;
        }
    }
}
