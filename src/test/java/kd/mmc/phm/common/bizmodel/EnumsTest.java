/*
 * Pins the stored value and display name of every constant of two enums, in declaration order, by
 * joining value=name pairs into one string per enum.
 */
package kd.mmc.phm.common.bizmodel;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;

class EnumsTest {

    @Test
    void storedValuesAndDisplayNames() {
        // Adding, reordering or renaming a constant changes the joined string and fails the test.
        assertEquals("txt=文本, f7=F7, eigen=特征值, cal=计算, query=查询", Arrays.stream(ValueTypeEnums.values())
                .map(v -> v.getValue() + "=" + v.getName()).collect(Collectors.joining(", ")));
        assertEquals("gt=大于, lt=小于, equ=等于, neq=不等于, le=不大于, ge=不小于, null=为空, notnull=不为空, like=模糊匹配",
                Arrays.stream(TermEnums.values()).map(t -> t.getValue() + "=" + t.getName()).collect(Collectors.joining(", ")));
    }
}
