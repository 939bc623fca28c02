package io.github.garmerio.rtp.common.action;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class GateExpressionParserTest {

    @Test
    void comparisonsNumbersAndRangesParseAndHold() {
        assertTrue(GateExpressionParser.parse(">3").test(4));
        assertFalse(GateExpressionParser.parse(">= 2.5").test(2));
        assertTrue(GateExpressionParser.parse("5").test(5));
        assertTrue(GateExpressionParser.parse("1..10").test(10));
        assertFalse(GateExpressionParser.parse("1..10").test(11));
        for (String invalid : new String[] {"", "abc", ">", "10..1", "1..", "=>3"}) {
            assertFalse(GateExpressionParser.isValid(invalid), invalid);
        }
    }
}
